package com.torvifen.shagomer.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvifen.shagomer.R;

import java.util.ArrayList;

/**
 * Pager adapter that reuses an inflated layout through a ViewHolder kept in the view's tag.
 */
public class TestAdapter extends PagerAdapter {

	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 48);
	private ArrayList<Bitmap> images;
	private Activity activity;

	public TestAdapter(Context context, ArrayList<Bitmap> bitmaps) {
		activity = (Activity) context;
		images = bitmaps;
	}

	private ViewHolder holder = null;

	@Override
	public Object instantiateItem(View collection, int position) {

		Log.v("TestAdapter", "collection" + collection);

		// The collection passed in is the pager itself, so a non-null collection takes its holder
		// from the pager's tag.
		if (collection == null) {
			collection = activity.getLayoutInflater().inflate(
					R.layout.image_view, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) collection.findViewById(R.id.image);
			collection.setTag(holder);
		} else {
			holder = (ViewHolder) collection.getTag();
		}

		Log.v("TestAdapter", "collection.getTag()" + collection.getTag());
		Log.v("TestAdapter", "holder" + holder);
		Log.v("TestAdapter", "holder.images" + holder + "  " + holder.imageView);

		holder.imageView.setImageBitmap(images.get(position));
		holder.imageView.setLayoutParams(layoutParams);

		return collection;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This compares against an ImageView, but instantiateItem returns the collection. The two
		// match only when the collection is the ImageView itself.
		return view == ((ImageView) object);
	}

	static class ViewHolder {
		ImageView imageView;
	}

}
