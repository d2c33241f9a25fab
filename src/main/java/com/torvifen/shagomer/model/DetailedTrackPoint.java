/*
 * Map point for one track photo, used by the clustering layer: a single point carries its own
 * photo fields, and a cluster point copies them from its representative point.
 */
package com.torvifen.shagomer.model;

import android.graphics.Bitmap;

import com.torvifen.shagomer.mapviewcluster.ClusteredGeoPoint;

import java.util.List;

public class DetailedTrackPoint extends ClusteredGeoPoint {
	private DetailedTrackPoint mainPoint;
	private List<String> simpleDetailedTrackPoint;
	private int photoNumber;
	private String photoPreviewURL;
	private String photoId;
	private String trackId;
	/**
	 * Preview image, null until setPreviewBmp is called.
	 */
	private Bitmap previewBitmap;


	public DetailedTrackPoint(int latitude, int longitude) {
		super(latitude, longitude);
	}

	/**
	 * mainPoint must be non-null because its photo and track fields are copied at once; the list
	 * is stored as given, and the local mainPoint field returned by getMainPoint is set only by
	 * setMainPoint.
	 */
	public DetailedTrackPoint(int latitude, int longitude, int weight, DetailedTrackPoint mainPoint,
			List<String> simpleDetailedTrackPoint) {
		super(latitude, longitude, weight,mainPoint);
		this.photoId = mainPoint.getPhotoId();
		this.photoNumber = mainPoint.getPhotoNumber();
		this.photoPreviewURL = mainPoint.getPhotoPreviewURL();
		this.trackId = mainPoint.getTrackId();
		this.simpleDetailedTrackPoint = simpleDetailedTrackPoint;
	}

	public void setPhotoId(String id) {
		this.photoId = id;
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoNumber(int number) {
		this.photoNumber = number;
	}

	public int getPhotoNumber() {
		return photoNumber;
	}

	public void setPhotoPreviewURL(String url) {
		this.photoPreviewURL = url;
	}

	public String getPhotoPreviewURL() {
		return photoPreviewURL;
	}
	
	public void setTrackId(String id){
		this.trackId = id;
	}
	
	public String getTrackId(){
		return trackId;
	}

	public void setMainPoint(DetailedTrackPoint mainPoint) {
		this.mainPoint = mainPoint;
	}

	@Override
	public DetailedTrackPoint getMainPoint() {
		return mainPoint;
	}

	public void setSimple(List<String> sdtp) {
		this.simpleDetailedTrackPoint = sdtp;
	}

	public List<String> getSimple() {
		return simpleDetailedTrackPoint;
	}
	
	public void setPreviewBmp(Bitmap bmp){
		this.previewBitmap = bmp;
	}

	public Bitmap getPreviewBmp() {
		return previewBitmap;
	}
}
