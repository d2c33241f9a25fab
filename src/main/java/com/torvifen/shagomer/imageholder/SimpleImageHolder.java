/*
 * Small-image cache keyed by URL whose misses load asynchronously. getBitmapByPoint answers from
 * the map, then from ImageProvider, and otherwise queues the URL on an AsyncDownloader and returns
 * null. When the download is done, the inner listener stores the bitmap in the map and in
 * ImageProvider, then passes it on to the caller's listener.
 */
package com.torvifen.shagomer.imageholder;

import android.app.Activity;
import android.graphics.Bitmap;

import com.torvifen.shagomer.data.ImageProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleImageHolder {
	private static final String TAG = "SimpleImageHolder";
	/**
	 * 1024*512 = 524,288 bytes, the total at which the map is trimmed.
	 */
	private long maxSize = 1024*512;// bytes
	private boolean isProcess = false;
	
	private AsyncDownloader asyncDownloader;
	/**
	 * Map with URI (String) and Bitmap images.
	 */
	private HashMap<String, Bitmap> bitmapHolder = new HashMap<String, Bitmap>();
	private ArrayList<String> urlsByUse = new ArrayList<String>();
	
	private IPinLoadListener pinLoadListener;
	private ImageProvider imageProvider;
	
	public SimpleImageHolder(Activity activity, IPinLoadListener l){
		pinLoadListener = l;
		imageProvider = new ImageProvider(activity, "simple", maxSize);
		asyncDownloader = new AsyncDownloader(activity, new IPinLoadListener() {
			
			@Override
			public void onPinLoad(String surl, Bitmap image) {
				
					// Locks on the holder, as getBitmapByPoint does, because this runs on the
					// downloader's thread.
					synchronized (SimpleImageHolder.this) {
					if (!bitmapHolder.containsKey(surl)){
						calculateAndRemoveOldBytes(bitmapHolder);
						bitmapHolder.put(surl, image);
						urlsByUse.add(surl);
						imageProvider.save(surl, image);
					}
					}

					// Called outside the lock on the downloader's thread, not the UI thread.
					pinLoadListener.onPinLoad(surl, image);
			}
		});
	}	
	
	public synchronized Bitmap getBitmapByPoint(String url) {

		Bitmap bmp = null;
		if (bitmapHolder.containsKey(url) && bitmapHolder.get(url) != null) {
		
				urlsByUse.remove(url);
				urlsByUse.add(url);		
				bmp = bitmapHolder.get(url);
			
		} else {
			
			if (imageProvider.load(url) != null) {
				
				
				Bitmap bmp_ = imageProvider.load(url);
				calculateAndRemoveOldBytes(bitmapHolder);
				if(!bitmapHolder.containsKey(url)){
					bitmapHolder.put(url, bmp_);
					urlsByUse.add(url);
				}
				
				bmp = bitmapHolder.get(url);
					
			} else {
				// Null here means the image is pending. It arrives later through the listener
				// given to the constructor.
				asyncDownloader.add(url);
				bmp = null;
			}
			
		}
		
		return bmp;
	}
	
	
	public void closeTable(){
		asyncDownloader.stop();
	}
	
	private long calculateTotalBytes(HashMap<String, Bitmap> map) {
		long totalBytes = 0;
		for (String s : map.keySet()) {
			
			Bitmap b = map.get(s);
			long tb = b.getRowBytes()*b.getHeight();
			totalBytes += tb;
		}
			return totalBytes;
	}
	
	

	private void removeOldBitmaps(HashMap<String, Bitmap> map, ArrayList<String> urls) {
		isProcess = true;
		
		// drops the older half of the entries, oldest first
		int length = urls.size() / 2;
		for (int i = 0; i < length; i++) {
			map.remove(urls.get(0));
			urls.remove(0);
		}

		
		isProcess = false;
	}

	private void calculateAndRemoveOldBytes(
			HashMap<String, Bitmap> bitmapContainer) {


		if(isProcess)
			return;
		
		if( calculateTotalBytes(bitmapContainer) >= maxSize)
			removeOldBitmaps(bitmapContainer, urlsByUse);

	}

	

}
