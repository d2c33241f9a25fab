// Stand-in for the "MGvm" variant of Tom Gibara's GVM clusterer (not served): a Euclidean vector space.
package com.tomgibara.cluster.gvm.space;

public class MGvmVectorSpace {
	private final int dimensions;

	public MGvmVectorSpace(int dimensions) {
		this.dimensions = dimensions;
	}

	public double[] newOrigin() {
		return new double[dimensions];
	}

	public double distance(double[] a, double[] b) {
		double sum = 0;
		for (int i = 0; i < dimensions; i++)
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		return Math.sqrt(sum);
	}
}
