/*
 * Compares Network objects by their strength field alone, with arguments swapped in Float.compare
 * to reverse the order.
 */
package net.calrelor.wifiangels.analysis;

import java.util.Comparator;

public class NetworkStrengthComparator implements Comparator< Network > {
	/**
	 * Sorts the strongest network first.
	 */
	public int compare(Network lhs, Network rhs) {
		return Float.compare(rhs.getStrength(), lhs.getStrength());
	}
}
