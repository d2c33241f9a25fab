package com.torvifen.shagomer.model;

import java.util.ArrayList;

public class DetailedTrackConstructor {

	public DetailedTrackConstructor() {

	}

	/**
	 * Builds one map point per non-null photo, in input order; null entries are skipped. A photo
	 * whose coordinates were absent or unparsable has null coords, so reading them throws
	 * NullPointerException.
	 */
	public static ArrayList<DetailedTrackPoint> constructDetailedTrackPoint(
			ArrayList<DetailedTrackInfo.DetailedSmallPhoto> detailedSmallPhotos) {
		ArrayList<DetailedTrackPoint> detailedTrackPoints = new ArrayList<DetailedTrackPoint>();
		for (DetailedTrackInfo.DetailedSmallPhoto trackPhotos : detailedSmallPhotos) {
			if (trackPhotos != null) {
				DetailedTrackPoint dtp = new DetailedTrackPoint(
						trackPhotos.getCoords()[0], trackPhotos.getCoords()[1]);
				dtp.setPhotoId(trackPhotos.getPhotoId());
				dtp.setPhotoNumber(trackPhotos.getPhotoNumber());
				dtp.setPhotoPreviewURL(trackPhotos.getPhotoURL());
				// The track id is filled from the photo id.
				dtp.setTrackId(trackPhotos.getPhotoId());
				detailedTrackPoints.add(dtp);
			}
		}
		return detailedTrackPoints;
	}
}
