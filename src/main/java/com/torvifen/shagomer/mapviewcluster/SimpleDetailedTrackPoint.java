/*
 * Mutable holder for a single photo id string, set at construction and replaceable through its
 * setter.
 */
package com.torvifen.shagomer.mapviewcluster;

public class SimpleDetailedTrackPoint {
    private String photoId;


    public SimpleDetailedTrackPoint(String photoId) {
        this.photoId = photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }
    public String getPhotoId() {
        return photoId;
    }

}
