package net.calrelor.wifiangels.analysis;

import java.util.Comparator;

public class NetworkStrengthComparator implements Comparator< Network > {
	/**
	 * Returns 0 when lhs is stronger and 1 otherwise, never a negative value.
	 */
	public int compare(Network lhs, Network rhs) {
		return ( (lhs.getStrength() > rhs.getStrength()) ? 0 : 1 );
	}
}
