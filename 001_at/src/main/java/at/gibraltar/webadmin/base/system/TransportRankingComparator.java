package at.gibraltar.webadmin.base.system;

import at.gibraltar.webadmin.modules.postfix.TransportObject;

import com.sun.java.util.collections.Comparator;

public class TransportRankingComparator implements Comparator {
	public int compare(Object a, Object b) {
		TransportObject ra = (TransportObject) a;
		TransportObject rb = (TransportObject) b;

		return ra.lineNumber - rb.lineNumber;
	}
}
