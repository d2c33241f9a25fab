package com.torvifen.shagomer.imageholder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A single background thread downloads the queued URLs in FIFO order and reports each decoded
 * bitmap to the listener. URLs that are already queued are ignored.
 */
public class AsyncDownloader {
	private IPinLoadListener loadListener;
	private List<String> urlQueue;
	private volatile boolean running = false;
	private final Object syncObject = new Object();
	private Object lock = new Object();
	private Activity activity;

	public AsyncDownloader(Activity activity,IPinLoadListener l)
	{
		this.activity = activity;
		urlQueue = Collections.synchronizedList(new ArrayList<String>());
		loadListener = l;
		running = true;
		start();
	}
	
	public void add(String url){
		
		if(!urlQueue.contains(url))	{
			running = true;
			synchronized (lock) {			
				urlQueue.add(url);
			}
		}else
			return;
		
		synchronized (syncObject) {
			syncObject.notify();
		}
		
	}
	
	/**
	 * Lets the worker thread end once its current download is done, so it no longer holds the
	 * activity.
	 */
	public void stop(){
		synchronized (syncObject) {
			running = false;
			syncObject.notify();
		}
	}
	
	private void start(){
		Thread t = new Thread(new Runnable() {
		
			
			@Override
			public void run() {

					while(running)
					{					
						// The head of the queue is removed whether it loads or not, so a URL that
						// fails does not hold up the rest; it is queued again when next asked for.
						while(urlQueue.size()>0 && running){
							String surl = urlQueue.get(0);
							try {
								final URL url = new URL(surl);
	
								InputStream in = url.openConnection().getInputStream();
								Bitmap pic = BitmapFactory.decodeStream(in);		
								in.close();
								
								if (pic != null) {
	
									loadListener.onPinLoad(surl, pic);
									
								}	
							
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								del();
							}
						}					
						
						try {
							synchronized (syncObject) {
								// Sleeps until add() notifies that a new URL has been queued; the
								// check under the same lock keeps a notify from being missed.
								if(urlQueue.size()==0 && running)
								syncObject.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
			}
		});
		t.start();
	}
	

	private String del(){
		synchronized (lock){
		return urlQueue.remove(0);
		}
	}
}
