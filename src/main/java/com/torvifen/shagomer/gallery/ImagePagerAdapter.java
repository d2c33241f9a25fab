/*
 * PagerAdapter that shows each entry of a list owned by its caller as one ImageView. The list is
 * held by reference, so changes the caller makes appear after notifyDataSetChanged, and a null
 * entry gives an empty ImageView.
 */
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

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 48);
	
	private Context context;
	private Activity activity;
	 /**
	  * The same list ImageGallery writes into, so getCount follows its size.
	  */
	 private ArrayList<Bitmap> bitmaps;
	
	public ImagePagerAdapter(Context context, ArrayList<Bitmap> bitmaps)
	{
		this.context = context;
		activity = (Activity)context;
		this.bitmaps = bitmaps;
	}

	@Override
	public int getCount() {
		return bitmaps.size();
	}

	@Override
	public Object instantiateItem(View collection, int position) {

		ImageView imageView = new ImageView(context);
		
		imageView.setImageBitmap(bitmaps.get(position));
		
		imageView.invalidate();
		imageView.setLayoutParams(layoutParams);
		
		ViewPager pager = (ViewPager) collection;

		pager.addView(imageView, 0);
		Log.v("ImagePagerAdapter", "iamge " + bitmaps.get(position)+" pos " + position);
		
		// The returned ImageView is the object that isViewFromObject later matches against the
		// pager's child.
		return imageView;
	}

	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((ViewPager) arg0).removeView((ImageView) arg2);

	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		boolean t = arg0 == ((ImageView) arg1);
		Log.v("ImagePagerAdapter", "t "+ t);
		return arg0 == ((ImageView) arg1);
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every item as gone makes each notifyDataSetChanged destroy and recreate all
		// pages. That is how a bitmap placed into an existing slot gets displayed.
		return POSITION_NONE;
	}

}
