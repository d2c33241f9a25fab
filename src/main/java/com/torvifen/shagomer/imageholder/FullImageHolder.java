/*
 * getBitmap looks a URL up in three places: the in-memory map, then ImageProvider, then a direct
 * download that is also saved to ImageProvider. A bitmap from either of the last two is put in the
 * map after calculateAndRemoveOldBytes has trimmed it, and its URL is appended to urlsByUse.
 * Trimming sums row bytes times height over all entries and, at maxSize or more, drops the older
 * half of the URLs in use order.
 */
package com.torvifen.shagomer.imageholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torvifen.shagomer.data.ImageProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Memory cache of full-size bitmaps keyed by URL, backed by ImageProvider and then by the network.
 * urlsByUse keeps the URLs from least to most recently used.
 */
public class FullImageHolder {


	private ImageProvider imageProvider;
	/**
	 * 2*1024*1024 = 2,097,152 bytes; the same value is also passed to the ImageProvider
	 * constructor.
	 */
	private int maxSize = 2*1024*1024;// 2 MB in bytes
	/**
	 * Set while removeOldBitmaps runs, so that calculateAndRemoveOldBytes returns early instead of
	 * starting a second trim.
	 */
	private boolean isProcess = false;
	private HashMap<String, Bitmap> bitmapHolder = new HashMap<String, Bitmap>();
	private ArrayList<String> urlsByUse = new ArrayList<String>();
	public FullImageHolder(Context context){
		imageProvider = new ImageProvider(context, "full", maxSize);
	}

	/**
	 * photoId and trackId are not used, so the URL alone is the cache key. Returns null when every
	 * source fails, including on a malformed URL or an I/O error.
	 */
	public Bitmap getBitmap(String photoId, String trackId, String url) {
		
		Bitmap picBitmap = null;
		
		if (bitmapHolder.containsKey(url)) {

			picBitmap = bitmapHolder.get(url);
			// Removing and re-adding moves the URL to the most recently used end.
			urlsByUse.remove(url);
			urlsByUse.add(url);
			
		} else {
			
			picBitmap = imageProvider.load(url);
			
			if(picBitmap != null){
				// The trim runs before the put, so the map can end above maxSize by the new
				// bitmap's size. For example, four 600 KB entries (2.4 MB) lose two, and adding
				// the new one leaves three.
				calculateAndRemoveOldBytes(bitmapHolder);
				bitmapHolder.put(url, picBitmap);
				urlsByUse.add(url);
			}else{
				
				Log.v("FullImageHolder", "create bitmap");
					try {
						final URL picURL = new URL(url);
						InputStream in = picURL.openConnection().getInputStream();
						picBitmap = BitmapFactory.decodeStream(in);
						in.close();
						
						Log.v("FullImageHolder", "bitmap is getted "+ picBitmap);
						
						if(picBitmap!=null){
							calculateAndRemoveOldBytes(bitmapHolder);
							bitmapHolder.put(url, picBitmap);
							urlsByUse.add(url);
							// Only network fetches are saved to ImageProvider, so the next memory
							// miss for this URL is served from there.
							imageProvider.save(url, picBitmap);
						}
									
					} catch (MalformedURLException e) {
						Log.v("FullImageHolder", "exception 1");
						e.printStackTrace();
					} catch (IOException e) {
						Log.v("FullImageHolder", "exception 2");
						e.printStackTrace();
						Log.v("FullImageHolder", "return "+ picBitmap);
					}	
					
					return picBitmap;
			}
			
		
		}
		return picBitmap;
	}
	
	

	
	private long calculateTotalBytes(HashMap<String, Bitmap> map) {
		long totalBytes = 0;
		for (String s : map.keySet()) {
			
			Bitmap b = map.get(s);
			// Bytes per row times rows gives the pixel buffer size. A 1000x800 ARGB_8888 bitmap
			// has 4000 row bytes, so 3,200,000 bytes, which alone is over maxSize.
			long tb = b.getRowBytes()*b.getHeight();
			totalBytes += tb;
		}
			return totalBytes;
	}
	
	

	private void removeOldBitmaps(HashMap<String, Bitmap> map, ArrayList<String> urls) {
		isProcess = true;
		Log.v("FullImageHolder", "removeOldBitmaps pre size is kb " + calculateTotalBytes(bitmapHolder)/1024);
		
		// drops the older half of the entries, oldest first
		int length = urls.size() / 2;
		// With 5 entries, 5/2 = 2 are removed; with 1 entry none are, so a single bitmap larger
		// than maxSize stays in the map.
		for (int i = 0; i < length; i++) {
			map.remove(urls.get(0));
			urls.remove(0);
		}
			
		Log.v("FullImageHolder", "removeOldBitmaps post size is kb " + calculateTotalBytes(bitmapHolder)/1024);
		
		isProcess = false;
	}

	private void calculateAndRemoveOldBytes(
			HashMap<String, Bitmap> bitmapContainer) {

		Log.v("FullImageHolder", "calculateAndRemoveOldBytes, isProcess = " + isProcess);
		
		if(isProcess)
			return;
		
		if( calculateTotalBytes(bitmapContainer) >= maxSize){
			removeOldBitmaps(bitmapContainer, urlsByUse);
			Log.v("FullImageHolder", "calculateAndRemoveOldBytes, isProcess = " + isProcess);
		}

	}

}
