/*
 * Full-screen pager of photos with a "current of total" counter. showBitmapsByInfo fills a list
 * with one null slot per photo id and binds that list to a new ImagePagerAdapter. It then starts
 * one thread per id that asks JSONAgent for the photo URL and fetches the bitmap through the
 * shared FullImageHolder. Each bitmap that arrives is written into its slot on the UI thread, and
 * the pages are rebuilt. The back button calls the listener, then prepareToClose empties the list
 * and sets stopThreads so the threads still running give up.
 */
package com.torvifen.shagomer.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvifen.shagomer.R;
import com.torvifen.shagomer.imageholder.FullImageHolder;
import com.torvifen.shagomer.model.interfaces.IBackClickListener;
import com.torvifen.shagomer.utils.JSONAgent;

import java.util.ArrayList;
import java.util.List;

public class ImageGallery extends LinearLayout{

	private ImagePagerAdapter adapter;	
	private ViewPager imagePager;
	private TextView photoNumber;
	
	
	private IBackClickListener backClickListener;

	/**
	 * Shared by the loader threads of every opening, so a photo fetched once can come back from
	 * its memory cache when the gallery is reopened.
	 */
	private FullImageHolder imageHolder = null;
	private ArrayList<Bitmap> images = new ArrayList<Bitmap>();
	private Context context;
	private Activity activity;
	/**
	 * curPosition is the 1-based index of the shown page and topPosition the page count; both are
	 * 0 when there are no photos.
	 */
	private int curPosition;
	private int topPosition;
	/**
	 * Read by the loader threads and by their UI callbacks; prepareToClose raises it and each
	 * showBitmapsByInfo lowers it.
	 */
	private boolean stopThreads;
	public ImageGallery(Context context) {
		super(context);
		this.context = context;
		activity = (Activity) context;
		
		if(imageHolder==null)
			imageHolder = new FullImageHolder(context);
		
		RelativeLayout v = (RelativeLayout) ( activity )
				.getLayoutInflater().inflate(R.layout.gallery_layout, null);  
		imagePager = (ViewPager)v.findViewById(R.id.viewPager);

		addView(v);
		
		photoNumber = (TextView) v.findViewById(R.id.textViewPhotoNumber);

		Button buttonBack  = (Button) v.findViewById(R.id.backButton);
		if(buttonBack != null)
				buttonBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The listener must have been set through setOnBackClickListener before
						// the button is pressed, since it is called without a null check.
						backClickListener.backClicked();
						prepareToClose();

					}
				});
		
		// Runs once at construction, so the counter is shown with both values at 0 before any
		// photos are given.
		updateImageNum();
		
		imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// ViewPager positions are 0-based, so selecting the third page gives arg0 = 2 and
				// curPosition = 3.
				curPosition = arg0+1;
				updateImageNum();
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
				
			}
		});
		
		
		
	}
	
	public void setOnBackClickListener(IBackClickListener l)
	{
		backClickListener = l;
	}
	

	public void setBitmaps(ArrayList<Bitmap> bitmaps) {
		
	}

	
	private void updateImageNum()
	{
		String numbering = String.format( context.getResources().getString(R.string.photo_gallery_numbering), curPosition, topPosition);
		photoNumber.setText(numbering);
		Log.v("ImageGallery", "curPos="+curPosition+"/all="+topPosition );
	}
	
	public void showBitmapsByInfo(final List<String> ids, final String trackId) {
		images.clear();
		stopThreads = false;
		// A new adapter on each call lets the UI callbacks below tell a stale opening from the
		// current one by reference.
		adapter = new ImagePagerAdapter(context, images);
		imagePager.setAdapter(adapter);
		topPosition = 0;
		curPosition = 0;
		adapter.notifyDataSetChanged();
		
		Log.v("ImageGallery", "images size " + images.size()+"");
		
		// The null slots make the page count equal the number of ids at once, and each page stays
		// empty until its bitmap arrives. For example, 3 ids give 3 pages and the counter shows 1
		// of 3.
		for(int i = 0; i<ids.size(); i++)
			images.add(null);
		
		topPosition = images.size();
		if(topPosition>0)
			curPosition = 1;
		
		updateImageNum();
		
		
		final ImagePagerAdapter shown = adapter;
		for (int i = 0; i < ids.size(); i++) {

			// Each thread keeps its own index, so its bitmap lands in the slot that matches its
			// place in ids, whatever order the threads finish in.
			final Integer ind = i;
			final String id = ids.get(ind);
			
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					String picUrl = JSONAgent.GetPhoto(trackId, id);
					// stopThreads is checked after each slow step, the URL lookup and then the
					// bitmap fetch, so a closed gallery does as little further work as the code
					// allows.
					if(stopThreads){
						System.gc();
						return;
					}
					// A null or blank URL leaves that page's slot null, so the page stays empty.
					if(picUrl==null || picUrl.trim().length() == 0)
						return ;
					
					Log.v("ImageGallery", "url!=null " + picUrl);
					
					if(stopThreads){
						System.gc();
						return;
					}
					final Bitmap bmp = imageHolder.getBitmap(id, trackId, picUrl);
										
					if (bmp != null) {
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								Log.v("ImageGallery", "set image into  position "
										+ bmp + " pos "+ind);
								
								// The list is cleared on close and refilled on reopen, so a bitmap
								// that arrives after close or for an earlier opening is dropped.
								if(stopThreads || adapter != shown)
								return;
								else{
									images.set(ind, bmp);
								}
								// Because getItemPosition returns POSITION_NONE, this rebuilds
								// every page, and the newly filled slot shows its image.
								adapter.notifyDataSetChanged();
								if(topPosition == 1)
									curPosition = 1;
							}
						});
					}
				}

			});
			
			t.start();
		}
	}
	
	private void prepareToClose() {

		images.clear();
		adapter.notifyDataSetChanged();
		imagePager.invalidate();
		// The flag is raised only after the list is emptied, so a callback that runs later finds
		// stopThreads set and does not refill the cleared list.
		stopThreads = true;
		System.gc();

	}

}
