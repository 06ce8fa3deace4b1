/*
 * Base class for a table or view made of Field objects. It builds select SQL, runs it and returns
 * a SelectList. A static pool backs row creation: init registers a ViewHolder per class seeded
 * with five instances from getInstance, newInstance takes from it, and the ViewMake daemon refills
 * every pool once a second. makeSelect must run before the package-private select, because it
 * builds the SelectGroup kept in sg, which select hands to the list and then clears.
 */
package oaks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * DBのテーブルやViewに対応する{@code Field}の集まりを表し、select系のメソッドを提供する。<br>
 */
public abstract class View<E extends View> implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
		
	protected Field[] fields;
   
	public String toString() { 
		StringBuilder buf = new StringBuilder( name);
		buf = buf.append("{").append( DB.LF);
		for( Field f : fields) buf = buf.append( f.toString()).append( DB.LF);
		buf = buf.append("}");
		return buf.toString();
	}
	
	static volatile int max_view_limit = 200;
	/**
	 * 事前に生成しておくインスタンスの最大数を設定する。<br>
	 * @param count
	 */
	public static void setPreLoadViewLimitCount( int count) { max_view_limit = count; }
	public static int getPreLoadViewLimitCount() { return max_view_limit; }
	
	private static class ViewHolder {
		private View parent;
		private LinkedList<View> list = new LinkedList<View>();
		/**
		 * max_count is the peak number of takes seen in one refill interval; once_count counts
		 * takes since the last refill.
		 */
		private volatile int max_count = 3;
		private volatile int once_count = 0;
		ViewHolder( View p) {
			parent = p;
			for( int i = 0; i < 5; i++)list.add( p.getInstance());
		}
		
		View get() {
			View v = null;
			synchronized( list) {
				once_count++;
				// When the pool is empty, a new instance is built at once while the lock is held.
				if(( v = list.poll()) == null) {
					v = parent.getInstance();
				}
			}
			return v;
		}
		
		void make() {
			// Example: with a peak of 10 and 4 in stock, the pool builds (int)(10 * 1.2) - 4 = 8
			// more. If the result is zero or negative, nothing is built.
			if( once_count > max_count)max_count = once_count;
			int cnt = 0;
			synchronized( list) {
				once_count = 0;
				cnt = list.size();
			}
			// Refilling stops once the stock reaches max_view_limit, although a single pass can go
			// above it.
			if( cnt >= max_view_limit)return;
			cnt = (int)( max_count * 1.2) - cnt;
			for( int i = 0; i < cnt; i++) {
				synchronized( list) {
					list.add( parent.getInstance());
				}
			}
		}
	}
	
	// 独立スレッドで生成を担当する。
	private static class ViewMake extends Thread {
		private HashMap<Class<? extends View>, ViewHolder> map;
		private ViewMake( HashMap<Class<? extends View>, ViewHolder> m) {
			map = m;
			setDaemon( true);
			setPriority( MIN_PRIORITY);
			start();
		}
		
		public void run() {
			while( true) {
				try {
					sleep( 1000);
					ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
					synchronized( map) {
						// Holders are copied under the lock so make runs without holding the map.
						for( Class<?> key : map.keySet()) list.add( map.get( key));
					}
					for( ViewHolder vh : list) {
						try {
							vh.make();
						} catch ( Exception ie) {;}
					}
				} catch ( Exception e) {;}
			}
		}
	}
	
	private static HashMap<Class<? extends View>, ViewHolder> map = new HashMap<Class<? extends View>, ViewHolder>();
	private static ViewMake maker = new ViewMake( View.map);	
	protected static void init( View v){
		synchronized( map) {
			map.put( v.getClass(), new ViewHolder(v));
		}
	}
	
	/**
	 * 新しいインスタンスを返す。<br>
	 * 事前に生成されたインスタンスがあればそれを返し、なければ生成する。<br>
	 * 
	 * @param key
	 * @return View
	 */
	protected static View newInstance( Class<? extends View> key) {
		ViewHolder vh = null;
		synchronized( map) {
			vh = map.get( key);
		}
		// The class must have been registered through init, otherwise vh is null and this throws
		// NullPointerException.
		return vh.get();
	}
	
	View(){}

	protected View(String n){ name = n; }
	
	public String getName() { return name; }
	public void setName( String n) { name = n;}
	public Field[] getFields() {return fields;}
	
	protected abstract View getInstance();

	
	private transient SelectGroup sg;
	
	String makeSelect( Where where, GroupBy group, Where have, OrderBy ... order) throws DB.DBException {
		StringBuilder buf = new StringBuilder( "select ");
		
		sg = new SelectGroup( fields, group, order);
		buf = buf.append( sg.getSelect());
		
		buf = buf.append( " from ").append( getName());
		if( where != null) {
			String str = where.getString( true);
			// getString returns an empty string when the tree yields no condition.
			if( str != null)buf = buf.append( str);
		}
		if( group != null) {
			String str = group.toString();
			if( str != null)buf = buf.append( " ").append( str);
		}
		if( have != null) {
			String str = have.getString( false);
			if( str != null)buf = buf.append( " ").append( str);
		}
		buf = buf.append( sg.getOrderBy());
		return buf.toString();
	}

		
	SelectList<E> select( DB db, String sql, Where where, Where having) throws DB.DBException {
		SelectList<E> list = new SelectList<E>( db, sg);
		// Clearing sg pairs each makeSelect with exactly one select.
		sg = null;
		// Parameters are collected from where first, then having, which matches the order of the ?
		// marks in the SQL.
		ArrayList<Object> ol = new ArrayList<Object>();
		if( where != null) {
			Object[] obj = where.getParam();
			for( Object o : obj) ol.add( o);
		}
		if( having != null) {
			Object[] obj = having.getParam();
			for( Object o : obj) ol.add( o);
		}
		list.start( this, db.executeQuery( sql, ol.toArray( new Object[0])));
		return list;
	}
	
	/**
	 * Where句付きのselectを発行し、結果を返す。<br>
	 * 
	 * @param db
	 * @param where
	 * @param order
	 * @return SelectList<E>
	 * @throws DB.DBException
	 */
	public SelectList<E> select( DB db, Where where, OrderBy ... order) throws DB.DBException {
		// With no GroupBy, every field becomes a plain column.
		return select( db, makeSelect( where, null, null, order), where, null);
	}

	/**
	 * group by及びWhere句付きのselectを発行し、結果を返す。<br>
	 * 
	 * @param db
	 * @param where
	 * @param group (nullの場合は新しい{@code GroupBy}を使用する)
	 * @param having
	 * @param order
	 * @return
	 * @throws DB.DBException
	 */
	public SelectList<E> selectGroup( DB db, Where where, GroupBy group, Where having, OrderBy ... order) throws DB.DBException {
		// A null group still switches to group mode, using a fresh GroupBy.
		if( group == null)group = new GroupBy();
		return select( db, makeSelect( where, group, having, order), where, having);
	}
	

}
