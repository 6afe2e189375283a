/*
 * Pairs any object with the int ranking that RankingComparator sorts by.
 */
package at.gibraltar.webadmin.base.system;

public class RankingObject {
	public int ranking;
	public Object o;

	public RankingObject(int num, Object a) {
		ranking = num;
		o = a;
	}
}
