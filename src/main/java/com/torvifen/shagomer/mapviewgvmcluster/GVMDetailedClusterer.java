package com.torvifen.shagomer.mapviewgvmcluster;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.torvifen.shagomer.mapviewcluster.ClusteredGeoPoint;
import com.torvifen.shagomer.model.DetailedTrackPoint;
import com.tomgibara.cluster.gvm.MGvmClusters;
import com.tomgibara.cluster.gvm.MGvmResult;
import com.tomgibara.cluster.gvm.space.MGvmVectorSpace;

import java.util.ArrayList;
import java.util.List;

/**
 * Same clustering as GVMClusterer, but each result keeps its full list of track ids instead of one
 * resolved track.
 */
public class GVMDetailedClusterer {
	//Make a thing describing geo-space
    private static final MGvmVectorSpace space = new MGvmVectorSpace(2); // дистанция в 2-мерном пространстве
    
    /**
     * Выполняет кластеризацию геоданных.
     * 
     * @param geoPoints точки для кластеризации.
     * @param maxClusters целевое количество кластеров.
     * @param height высота области, передаётся в кластеризатор.
     * @param doFolding передаётся в кластеризатор.
     * 
     * @return кластерезованный набор точек.
     */
    public static List<ClusteredGeoPoint> getClusteredPoints(List<DetailedTrackPoint> geoPoints, final int maxClusters, final int height, final boolean doFolding) {
    	//Create clusters liked to the space and with passed maxClusters
         MGvmClusters<MGvmVectorSpace, DetailedTrackPoint> clusters = new MGvmClusters<MGvmVectorSpace, DetailedTrackPoint>(space, maxClusters);
         //Make a vector in the form of 2D double array
         double[] vector = clusters.getSpace().newOrigin();
         //Add every geopoint
         for(DetailedTrackPoint point : geoPoints) {
             //create a vector from GPS coords
             vector[0] = point.getLongitudeE6();
             // The vector array is reused for each point, so add must read its values before the
             // next assignment.
             vector[1] = point.getLatitudeE6();
             //add vector with all parameters to the cluster
             //first 1.0 is the weight to multiply to cluster's mass
             //the point is the key, its track id goes to the result id list
             clusters.add(1.0, vector, point, point.getTrackId(), height, doFolding);
	     }
	     //read and render the clusters (here we're only interested in the cluster's mass)
         List<ClusteredGeoPoint> clusteredPoints = new ArrayList<ClusteredGeoPoint>();
         // Each result becomes one DetailedTrackPoint at its key's position and carries the
         // cluster's whole id list.
         List<MGvmResult<DetailedTrackPoint>> results = clusters.results();
         // The constructor takes latitude first, while the vector above holds longitude first.
         for (MGvmResult<DetailedTrackPoint> clusteredPoint : results) {
        	 // The mass is truncated to int to give the point count; the last argument is null,
        	 // and the ids are attached through setSimple below.
        	 DetailedTrackPoint detailedTrackPoint = new DetailedTrackPoint(clusteredPoint.getKey().getLatitudeE6(), clusteredPoint.getKey().getLongitudeE6(), (int)clusteredPoint.getMass(), clusteredPoint.getKey(), null);
        	 // All ids of the result are attached here, whereas GVMClusterer keeps only the first
        	 // one.
        	 detailedTrackPoint.setSimple(clusteredPoint.getResultIdList());
        	 clusteredPoints.add(
        			 detailedTrackPoint
    		 );
         }
         	
         // Holds one entry per cluster result, in the order results() gave them. Unlike
         // GVMClusterer, nothing here counts isMine points.
         return clusteredPoints;
    }
    
	/**
     * Заглушка: видимые pinpoints не вычисляются.
     * 
     * @param mapView MapView карты.
     * @return пустой список.
     */
    private static List<GeoPoint> getVisiblePoints(final MapView mapView) {
    	List<GeoPoint> visibleGeoPoints = new ArrayList<GeoPoint>();

        return visibleGeoPoints;
    }

	/**
	 * Not called in this class. It matches ids by reference, like the copy in GVMClusterer.
	 */
	private static DetailedTrackPoint getPointById(List<DetailedTrackPoint> geoPoints,
			String trackId) {
		DetailedTrackPoint trackIdPoint = null;
   	 	if (geoPoints.size()>0) {
   	 		for(DetailedTrackPoint point:geoPoints) {
   	 			// Compares references. The loop never breaks, so with several matches the last one
   	 			// wins.
   	 			if (point.getTrackId()==trackId) {
   	 				trackIdPoint = point;
   	 			}
   	 			else {
   	 				//fixing for last elem.
   	 				if ((trackIdPoint == null) &&
   	 					(point.getTrackId() == geoPoints.get(geoPoints.size()-1).getTrackId())
   	 				   ) {
   	 					// With no match seen yet, a point whose id reference equals the last
   	 					// point's makes the first point the fallback. The last point always meets
   	 					// this, so a non-empty list never yields null.
   	 					trackIdPoint = geoPoints.get(0);
   	 				}
   	 			}
   	 		}
   	 		
   	 	}
		return trackIdPoint;
	}
}
