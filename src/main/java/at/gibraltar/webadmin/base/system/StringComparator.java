/*
 * Orders any two objects by comparing their toString() values lexicographically.
 */
package at.gibraltar.webadmin.base.system;

import java.util.Comparator;

public class StringComparator implements Comparator {
	public int compare(Object a, Object b) {
		return a.toString().compareTo(b.toString());
	}
}
