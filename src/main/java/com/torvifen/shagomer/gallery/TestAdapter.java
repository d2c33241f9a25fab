package com.torvifen.shagomer.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvifen.shagomer.R;

import java.util.ArrayList;

/**
 * Pager adapter that inflates a layout for each page and keeps a ViewHolder in the page's tag.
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

		// The collection passed in is the pager itself, so every page inflates its own view and
		// is added to the pager.
		View page = activity.getLayoutInflater().inflate(
				R.layout.image_view, null);
		holder = new ViewHolder();
		holder.imageView = (ImageView) page.findViewById(R.id.image);
		page.setTag(holder);

		Log.v("TestAdapter", "page.getTag()" + page.getTag());
		Log.v("TestAdapter", "holder" + holder);
		Log.v("TestAdapter", "holder.images" + holder + "  " + holder.imageView);

		holder.imageView.setImageBitmap(images.get(position));
		holder.imageView.setLayoutParams(layoutParams);

		((ViewPager) collection).addView(page, 0);
		return page;
	}

	@Override
	public void destroyItem(View collection, int position, Object object) {
		((ViewPager) collection).removeView((View) object);
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated page, whose root is the ImageView itself.
		return view == ((ImageView) object);
	}

	static class ViewHolder {
		ImageView imageView;
	}

}
