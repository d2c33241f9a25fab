/*
 * Simplifies a track of geographic points by recursive Ramer-Douglas-Peucker splitting.
 * calculateDouglasPeucker finds the interior point farthest from the line through a segment's end
 * points. If that distance reaches the tolerance, it recurses on both halves and joins their
 * results; otherwise it keeps only the two end points. The tolerance is computed once per
 * instance, on the first call, as the average step length between consecutive points times a
 * coefficient, and all later calls reuse it. A second routine applies the same splitting to
 * integers treated as values over their indices, and helpers build pre-sized lists and fill them
 * by position.
 */
package com.external.ramerdouglaspeucker;

import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.torvifen.shagomer.model.DetailedTrackInfo;

import java.util.ArrayList;

public class DouglasPeucker
{

    /**
     * Distance greater than which points are considered.
     */
    private double epsilon;
    
    /**
     * Counts calls to calculateDouglasPeucker on this instance, recursive ones included; it is
     * never reset, so the tolerance is computed only on the very first call and every later call
     * reuses it.
     */
    private int count = 0;
    
    /**
     * Multiplies the average step length to give the tolerance; with a step average of 40 and a
     * coefficient of 1.5 the tolerance is 60.
     */
    private double epsilonCoef;
    
    //array of points to return
    private ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> rres = new ArrayList<DetailedTrackInfo.DetailedTrackLinePoint>();

    /**
     * Creates a DouglasPeucker instance with a coefficient applied to the precalculated tolerance.
     * 
     * @param epsilonCoef
     */
    public DouglasPeucker(double epsilonCoef)
    {
    	//no default epsilon, it is now will be precalculated automatically
    	this.epsilonCoef = epsilonCoef;
    }

    /**
     * Returns 0 until calculateDouglasPeucker or setEpsilon has set the tolerance.
     */
    public double getEpsilon()
    {
        return epsilon;
    }

    /**
     * Simplifies the given list of points by the Ramer-Douglas-Peucker
     * algorithm.
     * 
     * @param pointsList
     *            the list of points that should be simplified
     * @param startIndex
     *            index of the first point of the segment
     * @param endIndex
     *            index of the last point of the segment
     * @return a simplified list of the points within the original list
     */
    public ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> calculateDouglasPeucker(ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> pointsList, int startIndex, int endIndex)
    {
    	int mediumEpsilan = 0;

    	// epsilon is derived from the average step length on the first call only
    	if(count == 0)
    	{
    		mediumEpsilan = precalculateMediumEpsilon(pointsList);
    		// The product must be above zero or setEpsilon throws, so a list whose steps average
    		// below one E6 unit, or a coefficient of zero or less, fails here.
    		setEpsilon(mediumEpsilan * epsilonCoef);
    	}
    	
    	Log.v("DouglasPeucker", "precalculateMediumEpsilon  is equal to " + getEpsilon() + " coef " + epsilonCoef);
    	    	
        int dmax = 0;
        int index = 0;
        count++;
                 
        // Both indices must be valid positions in the list.
        long deltaX = pointsList.get(endIndex).getLongitudeE6() - pointsList.get(startIndex).getLongitudeE6();
        long deltaY = pointsList.get(endIndex).getLatitudeE6() - pointsList.get(startIndex).getLatitudeE6();
        
        // The end point is the reference (x, y) used to place the line through both end points.
        long x = pointsList.get(endIndex).getLongitudeE6();
		long y = pointsList.get(endIndex).getLatitudeE6();        
                        
        // Equal longitudes at both ends give an infinite slope, so this case measures plain
        // longitude offset instead of using the line formula.
        if(deltaX == 0)
        {
            // vertical segment: distance is the longitude offset
            for (int i = (startIndex + 1); i < endIndex; i++)
            {
                int curPointX = pointsList.get(i).getLongitudeE6();
                int curPointY = pointsList.get(i).getLatitudeE6();
                
                // Example: an end point at longitude 500 and a point at 470 give d = 30.
                int d = (int) Math.abs(x - curPointX);
                                
                if (d > (dmax))
                {
                    index = i;
                    dmax = d;
                }
            }
        }
        else
        {
            // line through the end points as y = k * x + m
            double k = (double) deltaY / (double) deltaX;
            
            // m is the intercept; for end points (0,0) and (10,10), k is 1 and m is 10 - 10 = 0.
            long m = y - (long)(x * k);

            Log.v("DouglasPeucker", "params k " + k);
            
            // Only the whole-number part of sqrt(k² + 1) is kept; k = 0 gives 1, and the value is
            // at least 1 for any k, so the division below never divides by zero.
            double denominator = (int)(Math.sqrt(Math.pow(k, 2) + 1));
            
            for (int i = (startIndex + 1); i < endIndex; i++)
            {
                int curPointX = pointsList.get(i).getLongitudeE6();
                int curPointY = pointsList.get(i).getLatitudeE6();
                
                // For the line with k = 1 and m = 0, a point (5, 0) gives a numerator of |5 - 0 +
                // 0| = 5.
                int numerator = (int) Math.abs((long)(curPointX * k) - curPointY + m);
                
                int d = (int)(numerator / denominator);
                
                Log.v("DouglasPeucker", "num, denom " + numerator + " " + denominator + " k " + k + " m " + m + " d " + d);
                
                
                // Strict comparison keeps the first of several equally distant points as the split
                // index.
                if (d > (dmax))
                {
                    index = i;
                    dmax = d;
                }
            }
        }
        
        Log.v("DouglasPeucker ", "distance " + dmax);
        
        ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> recursiveResult1;
        ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> recursiveResult2;

        
        // With no interior points dmax stays 0, and because epsilon is above zero such a segment
        // always ends the recursion; otherwise index is interior, so both halves are shorter than
        // the segment.
        if ((dmax) >= epsilon)
        {
            ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> sres;

            recursiveResult1 = calculateDouglasPeucker(pointsList, startIndex, index);

            recursiveResult2 = calculateDouglasPeucker(pointsList, index, endIndex);

            Log.v("DouglasPeucker ", "recursive 1 " + recursiveResult1);
            Log.v("DouglasPeucker ", "recursive 2 " + recursiveResult2);
            
            // The split point is the last point of the first half and the first of the second, and
            // both copies are kept, so the combined size is the sum of both sizes.
            sres = createList(recursiveResult1.size() + recursiveResult2.size());
            Log.v("DouglasPeucker", "sizes pre s1 " + recursiveResult1.size() + " s2 " + recursiveResult2.size() + " sres " + sres.size());
            
            arraycopy(recursiveResult1, 0, sres, 0, recursiveResult1.size());
            arraycopy(recursiveResult2, 0, sres, recursiveResult1.size(), recursiveResult2.size());
            
            Log.v("DouglasPeucker", "sizes post s1 " + recursiveResult1.size() + " s2 " + recursiveResult2.size() + " sres " + sres.size());

            return sres;

        }
        else
        {
        	// A new list is made for each leaf, so results returned earlier are not changed by
        	// later leaves.
        	rres = new ArrayList<DetailedTrackInfo.DetailedTrackLinePoint>();
        	
            rres.add(pointsList.get(startIndex));
            rres.add(pointsList.get(endIndex));

            return rres;
        }
    }
    
    /**
     * Treats each integer as a value at x equal to its index and returns the kept values, not
     * their indices, comparing against the same epsilon field as the point version.
     */
    public int[] ramerDouglasPeuckerFunction(ArrayList<Integer> points, int startIndex, int endIndex)
    {
        int dmax = 0;
        int index = 0;
        
        for(int i = startIndex + 1; i < endIndex; i++)
        {
            int deltaX = endIndex - startIndex;
            int deltaY = points.get(endIndex) - points.get(startIndex);
            // c places the line through (startIndex, value at startIndex) and (endIndex, value at
            // endIndex) so that the expression below is zero on that line.
            int c = -(deltaY * startIndex - points.get(startIndex) * deltaX);
            // This is the whole-number segment length; the loop only runs when endIndex exceeds
            // startIndex, so it is at least 1.
            int d = (int)(Math.sqrt(Math.pow(deltaX,2) + Math.pow(deltaY,2)));
            // Example: values 0 at index 0 and 4 at index 4 give deltaX 4, deltaY 4, c 0 and d 5,
            // and value 0 at index 2 gives |8 - 0 + 0| / 5 = 1.
            int distance = Math.abs(deltaY * i - points.get(i) * deltaX + c) / d;
            
            if(distance > dmax)
            {
                dmax = distance;
                index = i;
            }
        }
        
        if(dmax >= epsilon)
        {
            int[] recursiveResult1 = ramerDouglasPeuckerFunction(points, startIndex, index);
            
            int[] recursiveResult2 = ramerDouglasPeuckerFunction(points, index, endIndex);
            
            // Concatene the two results
            int[] out = new int[(recursiveResult1.length - 1) +
                                (recursiveResult2.length)];
            
            // The last value of the first result is the split value, which also starts the second
            // result, so it is skipped here and appears once.
            System.arraycopy(recursiveResult1, 0, out, 0, recursiveResult1.length - 1);
            System.arraycopy(recursiveResult2, 0, out, recursiveResult1.length - 1,
                             recursiveResult2.length);
            
            return out;
        }
        else
        {   
            int[] result = new int[2];
            result[0] = points.get(startIndex);
            result[1] = points.get(endIndex);
            return result;
        }
    }

    /**
     * Sets the distance that determines which points are conserved.
     * 
     * @param epsilon
     */
    public void setEpsilon(double epsilon)
    {
        if (epsilon <= 0)
        {
            throw new IllegalArgumentException("Epsilon must be > 0");
        }
        
        this.epsilon = epsilon;
    }
    
    //gets a medium epsilon value
    private int precalculateMediumEpsilon(ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> points) 
    {
    	long ep = 0;
    	int currentEps = 0;
    	
    	for(int i = 1; i < points.size(); i++)
    	{
    		currentEps = getDistance(points.get(i - 1), points.get(i));
    		ep += currentEps;
    	}    	
    	
    	// The sum of steps is divided by the number of points, not of steps: steps of 5 and 5
    	// across three points give 10 / 3 = 3. An empty list divides by zero and throws
    	// ArithmeticException; a single point gives 0.
    	int res = (int)(ep/points.size());
    	    	
    	return res;
    }
    
    /**
     * This returns the plain distance in E6 units, rounded down. For example,
     * differences of 3 and 4 give 5.
     */
    private int getDistance(GeoPoint point1, GeoPoint point2)
    {
    	int latDiff = point2.getLatitudeE6() - point1.getLatitudeE6();
    	int lonDiff = point2.getLongitudeE6() - point1.getLongitudeE6();
    	
    	// Squares are computed in double and summed as long, so large E6 differences are not
    	// squared in int.
    	int distance = (int) Math.sqrt((long) Math.pow(latDiff, 2) + (long) Math.pow(lonDiff, 2));
    			
    	return distance;
    }
    
    /**
     * Returns the latitude and longitude differences from point1 to point2 packed into a GeoPoint.
     */
    private GeoPoint getLinearDistance(GeoPoint point1, GeoPoint point2)
    {
    	int lat = point2.getLatitudeE6() - point1.getLatitudeE6();
    	int lon = point2.getLongitudeE6() - point1.getLongitudeE6();
    	
    	GeoPoint result = new GeoPoint(lat, lon);
    	    			
    	return result;
    }
    
    
    /**
     * Returns the truncated length of the vector point1 scaled by idx1 minus point2 scaled by
     * idx2.
     */
    private long calculateLongC(GeoPoint point1, int idx1, GeoPoint point2, int idx2)
	{
		long longB = (long)(point1.getLatitudeE6() * idx1) - (point2.getLatitudeE6() * idx2);
		long longA = (long)(point1.getLongitudeE6() * idx1) - (point2.getLongitudeE6() * idx2);
		
		long longC = (long)Math.sqrt( (long) Math.pow(longB , 2) + (long) Math.pow(longA , 2) );
		
		return longC;
	}
    
    private void arraycopy(ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> src, int srcPos,
            ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> dest, int destPos,
            int length)
    {
        DetailedTrackInfo.DetailedTrackLinePoint curTp;
        int curPos;

        // dest.set only replaces existing slots, so dest must already hold at least destPos +
        // length elements, which createList provides.
        for (int i = 0; i < length; i++)
        {
           curTp = src.get(srcPos + i);
           curPos = destPos + i;
           dest.set(curPos, curTp);
           
           Log.v("DouglasPeucker", "curPos " + curPos + " curTp " + curTp);
        }
    }

    private ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> createList(int size)
    {
        ArrayList<DetailedTrackInfo.DetailedTrackLinePoint> arr = new ArrayList<DetailedTrackInfo.DetailedTrackLinePoint>();
        
        for (int i = 0; i < size; i++)
        {
            // Null placeholders give the list its size, so arraycopy can fill it by position with
            // set.
            arr.add(null);
        }

        return arr;
    }
}
