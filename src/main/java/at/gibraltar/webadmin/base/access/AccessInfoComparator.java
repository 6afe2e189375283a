/*
 * Orders AccessInfo objects alphabetically by name, using String.compareTo.
 */
package at.gibraltar.webadmin.base.access;

import java.util.Comparator;

public class AccessInfoComparator implements Comparator {
	
	
	public int compare(Object el1, Object el2) {
		// Arguments that are not AccessInfo fail with ClassCastException.
		return ((AccessInfo)el1).getName().compareTo(((AccessInfo)el2).getName());
			
	}
}
