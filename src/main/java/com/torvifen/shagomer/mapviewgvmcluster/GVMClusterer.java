package com.torvifen.shagomer.mapviewgvmcluster;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.torvifen.shagomer.mapviewcluster.ClusteredGeoPoint;
import com.torvifen.shagomer.mapviewcluster.SimpleTrackPoint;
import com.torvifen.shagomer.model.TrackPoint;
import com.tomgibara.cluster.gvm.MGvmClusters;
import com.tomgibara.cluster.gvm.MGvmResult;
import com.tomgibara.cluster.gvm.space.MGvmVectorSpace;

import java.util.ArrayList;
import java.util.List;

/**
 * Clusters track points in 2-D space with longitude as x and latitude as y, both in microdegrees.
 */
public class GVMClusterer {
	//Make a thing describing geo-space
    private static final MGvmVectorSpace space = new MGvmVectorSpace(2); // дистанция в 2-мерном пространстве
    /**
     * Static and reset on every call, so it is shared by all callers and holds the count from the
     * most recent run only.
     */
    private static int mineCount=0;
    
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
    public static List<ClusteredGeoPoint> getClusteredPoints(List<TrackPoint> geoPoints, final int maxClusters, final int height, final boolean doFolding) {
    	//Create clusters liked to the space and with passed maxClusters
         MGvmClusters<MGvmVectorSpace, TrackPoint> clusters = new MGvmClusters<MGvmVectorSpace, TrackPoint>(space, maxClusters);
         // Must be reset here, because the field outlives each call and would otherwise add up
         // across runs.
         mineCount=0;
         //Make a vector in the form of 2D double array
         double[] vector = clusters.getSpace().newOrigin();
         //Add every geopoint
         for(TrackPoint point : geoPoints) {
        	 if (point.getIsMine())
        		 mineCount++;
        	 //create a vector from GPS coords
             vector[0] = point.getLongitudeE6();
             // The vector array is reused for every point, so clusters.add must take its values
             // before the next iteration overwrites them.
             vector[1] = point.getLatitudeE6();
             //add vector with all parameters to the cluster
             //first 1.0 is the weight to multiply to cluster's mass
             //the point is the key, its track id goes to the result id list
             clusters.add(1.0, vector, point, point.getTrackId(), height, doFolding);
	     }
	     //read and render the clusters (here we're only interested in the cluster's mass)
         List<ClusteredGeoPoint> clusteredPoints = new ArrayList<ClusteredGeoPoint>();
         // The loop both iterates this list and indexes it with i, so both must refer to this same
         // list object.
         List<MGvmResult<TrackPoint>> results = clusters.results();
         int i = 0;
         // Each result becomes one TrackPoint at its key's position. The constructor takes
         // latitude first, while the vector above holds longitude first.
         for (MGvmResult<TrackPoint> clusteredPoint : results) {
        	 // "0" is what a cluster with an empty id list looks up, so the lookup below still
        	 // gets a non-null id.
        	 String mainPointId = "0";
        	 // Only the first id of a cluster is used to choose the track attached to it. The
        	 // other ids are dropped.
        	 if (results.get(i).getResultIdList().size()>0)
        		 mainPointId = results.get(i).getResultIdList().get(0);
        	 // This can return null, and then the cluster is added with a null SimpleTrackPoint.
        	 TrackPoint trackIdPoint = getPointById(geoPoints, mainPointId);
        	 // Stays null only when getPointById returns null, and for that the input list must be
        	 // empty.
        	 SimpleTrackPoint stp = null;
        	 if (trackIdPoint!=null)
        		 stp = new SimpleTrackPoint(trackIdPoint.getTrackId(), trackIdPoint.getUserId());
        	 // The mass becomes the point count after truncation to int; with weight 1.0 per
        	 // point, a cluster of 3 points has mass 3.0 and gives 3.
        	 clusteredPoints.add(
        			 new TrackPoint(clusteredPoint.getKey().getLatitudeE6(), clusteredPoint.getKey().getLongitudeE6(), (int)clusteredPoint.getMass(), clusteredPoint.getKey(), stp)
    		 );
        	 // i follows the for-each position, so results.get(i) and clusteredPoint are the same
        	 // entry.
        	 i++;
         }
         	
         // Holds one entry per cluster result, in the order results() gave them. mineCount now
         // holds the isMine count for this same run.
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
	 * Returns the last point whose track id is the same String reference; it matches by ==, not by
	 * equals. Returns null for an empty list.
	 */
	private static TrackPoint getPointById(List<TrackPoint> geoPoints,
			String trackId) {
		TrackPoint trackIdPoint = null;
   	 	if (geoPoints.size()>0) {
   	 		for(TrackPoint point:geoPoints) {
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
   	 					// this, so a non-empty list never yields null. A later exact match still
   	 					// replaces the fallback.
   	 					trackIdPoint = geoPoints.get(0);
   	 				}
   	 			}
   	 		}
   	 		
   	 	}
		return trackIdPoint;
	}
}
