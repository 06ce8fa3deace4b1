/*
 * Builds the column list and the ORDER BY of a select from a view's fields, giving each column a
 * 1-based position, then copies one result row back into a View by those positions. The
 * constructor must run first: it fills select (column order), no (item to position) and
 * order/order_no, which getSelect, getOrderBy and set then read. In group mode a field adds one
 * column per group function, and its plain column only if the GroupBy hits it.
 */
package oaks;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * select 発行後のResultSetにあるデータと指定しているViewフィールドのマッピングを行う。<br>
 */
class SelectGroup {
	private ArrayList<SelectItem> select = new ArrayList<SelectItem>();
	private HashMap<SelectItem, Integer> no = new HashMap<SelectItem, Integer>();
	
	private ArrayList<OrderBy> order = new ArrayList<OrderBy>();
	private ArrayList<Integer> order_no = new ArrayList<Integer>();
	
	/**
	 * viewに結果(rs)のデータをフィールドにセットする。<br>
	 * 
	 * @param v
	 * @param rs
	 * @throws SQLException
	 */
	void set( View v, ResultSet rs) throws SQLException {
		// The map gives no fixed order, so fields are set in any order; each value is read by its
		// stored position.
		for( SelectItem si : no.keySet()) {
			Object obj = rs.getObject( no.get(si));
			// 可能な限りすべてをTIMEZONEに合わせる
			if( obj instanceof Date)obj = rs.getDate( no.get(si), DB.TIMEZONE);
			else
			if( obj instanceof Time)obj = rs.getTime( no.get(si), DB.TIMEZONE);
			else
			if( obj instanceof Timestamp)obj = rs.getTimestamp( no.get(si), DB.TIMEZONE);
			si.set( v, obj);
		}
	}
	
	SelectGroup( Field[] f, GroupBy gb, OrderBy[] od) throws DB.DBException {
		if(od == null)od = new OrderBy[0];
		// JDBC columns start at 1, and cnt is always the next free position.
		int cnt = 1;
		for( int i = 0; i < f.length; i++) {
			if( gb != null) {
				Field.GRP g[] = f[i].getGroup();
				if(g != null && g.length != 0) {
					for( int j = 0; j < g.length; j++) {
						SelectItem item = new SelectItem( f[i].getClass(), g[j]);
						select.add(item);
						no.put( item, cnt);
						cnt++;
					}
				}
				// A field the GroupBy does not hit keeps only its group columns.
				if( !gb.isHit( f[i]))continue;				
			}
			SelectItem item = new SelectItem( f[i].getClass(), null);
			select.add(item);
			no.put( item, cnt);
			cnt++;
		}		
		for( int i = 0; i < od.length; i++) {
			order.add( od[i]);
			SelectItem item = od[i].toSelectItem();
			Integer seq = no.get( item);
			// Ordering reuses an existing position. Example: with 3 columns, an unselected group
			// item is appended as column 4 and sorted as "order by 4".
			if( seq == null) {// selectに含まれていない
				// group指定なら追加、そうでなければエラー
				if( !od[i].isGroup())
					throw new DB.DBException( 
							String.format( "[order by]%s \u306f group by \u5bfe\u8c61\u5916\u306a\u306e\u3067\u6307\u5b9a\u3067\u304d\u307e\u305b\u3093\u3002", item));
				select.add(item);
				no.put( item, cnt);
				seq = cnt;
				cnt++;
			}
			order_no.add( seq);
		}		
	}
	
	String getSelect() {
		int cnt = select.size();
		// Needs at least one select item, or get(0) throws IndexOutOfBoundsException.
		StringBuilder buf = new StringBuilder( select.get(0).toString());
		for( int i = 1; i < cnt; i++) {
			buf = buf.append(",").append( select.get(i).toString());
		}
		return buf.toString();
	}
	
	String getOrderBy() {
		int cnt = order.size();
		if( cnt == 0)return "";
		StringBuilder buf = new StringBuilder();
		for( int i = 0; i < cnt; i++) {
			if( i == 0)buf = buf.append(" order by ");
			else buf = buf.append(",");		
			// Sorting is by column position, giving for example " order by 2,4 desc".
			buf = buf.append( order_no.get(i).toString());
			if( order.get(i).isDesc())buf = buf.append( " desc");
		}
		return buf.toString();
	}
}
