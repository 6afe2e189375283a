/*
 * Orders RankingObject items by ascending ranking by subtraction, e.g. rankings 2 and 5 give -3.
 */
package at.gibraltar.webadmin.base.system;

import java.util.Comparator;

public class RankingComparator implements Comparator {
	public int compare(Object a, Object b) {
		RankingObject ra = (RankingObject) a;
		RankingObject rb = (RankingObject) b;

		return ra.ranking - rb.ranking;
	}
}
