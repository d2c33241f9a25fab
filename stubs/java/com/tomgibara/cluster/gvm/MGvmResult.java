// Stand-in for the "MGvm" variant of Tom Gibara's GVM clusterer (not served): one cluster, its key (one of
// the points added), its mass and the ids of its points.
package com.tomgibara.cluster.gvm;

import java.util.ArrayList;
import java.util.List;

public class MGvmResult<K> {
	K key;
	double mass;
	double[] centre;
	final List<String> ids = new ArrayList<String>();

	public K getKey() {
		return key;
	}

	public double getMass() {
		return mass;
	}

	public List<String> getResultIdList() {
		return ids;
	}

	/** Adds a point or a cluster: the centre becomes the mass-weighted mean; the heavier part keeps its key. */
	void absorb(double m, double[] c, K k, List<String> newIds) {
		if (m > mass)
			key = k;
		for (int i = 0; i < centre.length; i++)
			centre[i] = (centre[i] * mass + c[i] * m) / (mass + m);
		mass += m;
		ids.addAll(newIds);
	}
}
