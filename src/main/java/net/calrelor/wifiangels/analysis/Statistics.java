/*
 * Computes the population mean, variance and standard deviation of one array. The variance
 * recomputes the mean on each call, and the deviation is the square root of the variance.
 */
package net.calrelor.wifiangels.analysis;

public class Statistics {
	private double[] data;

	public Statistics(double[] data) {
		this.data = data;
	}

	double getMean() {
		double sum = 0;
		for (double value : data) {
			sum += value;
		}
		// An empty array divides 0 by 0 here, so the mean is NaN.
		return sum / data.length;
	}

	/**
	 * The mean of the squared deviations from the mean.
	 */
	public double getVariance() {
		double mean = getMean();
		double sum = 0;
		for (double value : data) {
			sum += (value - mean) * (value - mean);
		}
		return sum / data.length;
	}

	public double getStdDev() {
		return Math.sqrt(getVariance());
	}
}
