/*
 * Sorts TransportObject entries by ascending lineNumber, using the sign of their difference.
 */
package at.gibraltar.webadmin.base.system;

import at.gibraltar.webadmin.modules.postfix.TransportObject;

import java.util.Comparator;

public class TransportRankingComparator implements Comparator {
	public int compare(Object a, Object b) {
		TransportObject ra = (TransportObject) a;
		TransportObject rb = (TransportObject) b;

		// For example, lineNumber 2 sorts before 5 because 2 - 5 is negative.
		return ra.lineNumber - rb.lineNumber;
	}
}
