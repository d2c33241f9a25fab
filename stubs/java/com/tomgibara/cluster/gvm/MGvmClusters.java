// Stand-in for the "MGvm" variant of Tom Gibara's GVM clusterer (not served): at most `capacity` clusters;
// with folding, a point within `height` of a cluster joins it; over capacity, the two nearest clusters merge.
package com.tomgibara.cluster.gvm;

import com.tomgibara.cluster.gvm.space.MGvmVectorSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MGvmClusters<S extends MGvmVectorSpace, K> {
	private final S space;
	private final int capacity;
	private final List<MGvmResult<K>> clusters = new ArrayList<MGvmResult<K>>();

	public MGvmClusters(S space, int capacity) {
		this.space = space;
		this.capacity = capacity;
	}

	public S getSpace() {
		return space;
	}

	public void add(double mass, double[] coords, K key, String id, int height, boolean doFolding) {
		List<String> ids = Collections.singletonList(id);
		if (doFolding) {
			MGvmResult<K> nearest = null;
			double best = height;
			for (MGvmResult<K> c : clusters) {
				double d = space.distance(c.centre, coords);
				if (d <= best) {
					best = d;
					nearest = c;
				}
			}
			if (nearest != null) {
				nearest.absorb(mass, coords, key, ids);
				return;
			}
		}
		MGvmResult<K> c = new MGvmResult<K>();
		c.centre = coords.clone();
		c.absorb(mass, coords, key, ids);
		clusters.add(c);
		while (clusters.size() > capacity && clusters.size() > 1) {
			int a = 0, b = 1;
			double best = Double.MAX_VALUE;
			for (int i = 0; i < clusters.size(); i++)
				for (int j = i + 1; j < clusters.size(); j++) {
					double d = space.distance(clusters.get(i).centre, clusters.get(j).centre);
					if (d < best) {
						best = d;
						a = i;
						b = j;
					}
				}
			MGvmResult<K> gone = clusters.remove(b);
			clusters.get(a).absorb(gone.mass, gone.centre, gone.key, gone.ids);
		}
	}

	public List<MGvmResult<K>> results() {
		return new ArrayList<MGvmResult<K>>(clusters);
	}
}
