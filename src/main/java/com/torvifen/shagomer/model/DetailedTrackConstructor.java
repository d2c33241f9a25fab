/*
 * Turns the photos parsed from a detailed track response into map points, one for each non-null
 * photo, each carrying the photo's coordinates and photo fields.
 */
package com.torvifen.shagomer.model;

import java.util.ArrayList;

public class DetailedTrackConstructor {

	public DetailedTrackConstructor() {

	}

	public static ArrayList<DetailedTrackPoint> constructDetailedTrackPoint(
			ArrayList<DetailedTrackInfo.DetailedSmallPhoto> detailedSmallPhotos) {
		ArrayList<DetailedTrackPoint> detailedTrackPoints = new ArrayList<DetailedTrackPoint>();
		for (DetailedTrackInfo.DetailedSmallPhoto photo : detailedSmallPhotos) {
			// Null entries are skipped, so the result can be shorter than the input list.
			if (photo != null) {
				DetailedTrackPoint dtp = new DetailedTrackPoint(
						photo.getCoords()[0], photo.getCoords()[1]);
				dtp.setPhotoId(photo.getPhotoId());
				dtp.setPhotoNumber(photo.getPhotoNumber());
				dtp.setPhotoPreviewURL(photo.getPhotoURL());
				dtp.setTrackId(photo.getPhotoId());
				detailedTrackPoints.add(dtp);
			}
		}
		return detailedTrackPoints;
	}
}
