package com.torvifen.shagomer.imageholder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A single background thread downloads the queued URLs in FIFO order and reports each decoded
 * bitmap to the listener. URLs that are already queued are ignored.
 */
public class AsyncDownloader {
	private IPinLoadListener loadListener;
	private List<String> partStack;
	private boolean running = false;
	private final Object syncObject = new Object();
	private Object lock = new Object();
	private Activity activity;

	public AsyncDownloader(Activity activity,IPinLoadListener l)
	{
		this.activity = activity;
		partStack = new ArrayList<String>();
		loadListener = l;
		running = true;
		start();
	}
	
	public void add(String point){
		
		if(!partStack.contains(point))	{
			running = true;
			synchronized (lock) {			
				partStack.add(point);
			}
		}else
			return;
		
		synchronized (syncObject) {
			syncObject.notify();
		}
		
	}
	
	private void start(){
		Thread t = new Thread(new Runnable() {
		
			
			@Override
			public void run() {

					while(running)
					{					
						// The head of the queue is removed only on success or on a malformed URL.
						// After an IOException, or when decoding gives null, the same URL is
						// retried straight away.
						while(partStack.size()>0 && running){
							String surl = partStack.get(0);
							try {
								final URL url = new URL(surl);
	
								Bitmap pic = BitmapFactory.decodeStream(url.openConnection().getInputStream());		
								
								if (pic != null) {
	
									loadListener.onPinLoad(surl, pic);
									
									del();
									
								}	
							
							} catch (MalformedURLException e) {
								del();
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}					
						
						try {
							synchronized (syncObject) {
								// Sleeps until add() notifies that a new URL has been queued.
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
		return partStack.remove(0);
		}
	}
}
