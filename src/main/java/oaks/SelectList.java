/*
 * Runs as a thread that reads a ResultSet in the background, turns each row into a new View filled
 * by SelectGroup.set and appends it to a Record while callers wait. start must be called once with
 * the template view and the open result set: it records each field's group setting, clears end_f
 * and launches the daemon thread. get, size, the iterator and serialization wait on list's monitor
 * until enough rows exist or end_f is true, and run notifies after each row. A read failure is
 * kept in ex and rethrown by later calls.
 */
package oaks;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * {@link View}のselect発行後の結果を管理するリストクラスです。<br>
 * 結果は別スレッドで読み込まれ、get(Index)等は必要な件数が揃うまで待ち合わせます。<br>
 */
public class SelectList<E extends View> extends Thread implements 
Iterable<E>, Serializable, DB.Resource {
	private static final long serialVersionUID = 1L;

	/**
	 * Passed to Record at construction, so a new limit affects only lists made afterwards.
	 */
	private static int LIMIT = 1000;
	/**
	 * 1度にメモリーに持つ件数を設定する。<br>
	 */
	public static void setOnMemoryLimit( int limit) {
		if( limit < 5)limit = 5; // 5件未満にはしない。
		LIMIT = limit;
	}
	public static int getOnMemoryLimit() { return LIMIT; }
	
	private Record<E> list = null;
	private transient View view = null;
	private transient SelectGroup sg = null;
	private transient ResultSet rs = null;
	
	private transient DB mydb;
	
	/**
	 * Written by the reader thread and read by callers, so it is volatile for visibility.
	 */
	private transient volatile DB.DBException ex = null;
	/**
	 * Starts true, so a list that was never started reads as closed and every wait returns at
	 * once.
	 */
	private volatile boolean end_f = true;
	private volatile int size = 0;
	private SelectList(){;}
	
	SelectList( DB db, SelectGroup sel) {
		mydb = db;
		mydb.addResource(this);
		sg = sel;
		list = new Record<E>( LIMIT);
	}
	
	/**
	 * Blocks until the reader thread ends so the serialized list is complete, and a copy reads as
	 * closed. Transient fields are not written.
	 */
	private void writeObject( ObjectOutputStream stream) throws IOException {
		// 読み込みが終了するまで待つ。
		synchronized( list) {
			while( !end_f) {
				try {
					list.wait(1000);
				} catch ( Exception e){;}				
			}
		}
		stream.defaultWriteObject();
	}
	
	/**
	 * DB側とのselectリストの連携がcloseした場合は、{@Code isClosed()}となる。<br>
	 * get(Index)は必ずそのインデックス分の結果を待つことを意味しているため、<br>
	 * 注意が必要です。<br>
	 * 待ちすぎにならない程度に間隔をとりnullが返って来た場合は、{@Code isClosed()}を
	 * チェックすることを推奨します。<br>
	 * 
	 * @param index
	 * @return
	 * @throws DB.DBException
	 *
	 */
	public E get( int index) throws DB.DBException {
		if( index < 0)return null;		
		// Waits for index + 1 rows; for example get(0) waits until one row exists or reading ends.
		waitClose( index + 1);
		synchronized( list) {
			if( ex != null) throw ex;
			// If reading ended with index or fewer rows, null is returned.
			if( size > index)return list.get( index);
		}
		return null;
	}

	/**
	 * selectの連携が終了しているか否かを返す<br>
	 * @return boolean
	 * @throws DB.DBException
	 *
	 */
	public boolean isClosed() throws DB.DBException {
		if( ex != null) throw ex;
		return end_f;
	}
	
	/**
	 * 全ての連携が終了するまで待合わせをする<br>
	 * 
	 * @throws DB.DBException
	 *
	 */
	@Override
	public void waitClose() throws DB.DBException {
		waitClose(0);
	}
		
	/**
	 * s件目、もしくは全ての連携が終了するまで待合わせをする<br>
	 * 
	 * @param s : 0の場合は全件の連携の待合せ
	 * @throws DB.DBException
	 *
	 */
	public void waitClose( int s) throws DB.DBException {
		int ms = 1;
		// s <= 0 waits for the end. The poll interval doubles 1, 2, 4 … 64 ms and then stays at
		// 64.
		while( !end_f && (s > size || s <= 0)) {
			synchronized( list) {
				try {
					list.wait(ms);
				} catch ( Exception e){;}				
			}
			if( ms < 50)ms <<= 1;
		}
		if( ex != null) throw ex;
	}
	
	private class Next implements Iterator<E> {
		private SelectList<E> list;
		private int count = 0;
		
		private Next( SelectList<E> sl) { list = sl; }
		
		public void remove() throws UnsupportedOperationException, IllegalStateException {
			throw new UnsupportedOperationException();
		}
		
		public E next() throws NoSuchElementException {		
			if( !hasNext()) throw new NoSuchElementException();
			try {
				count++;
				return list.get( count - 1);
			} catch ( DB.DBException e) {
				throw new NoSuchElementException( e.getMessage());
			}
		}
		
		public boolean hasNext() {
			try {
				// On an error hasNext returns true, so next calls get, which rethrows it wrapped
				// in NoSuchElementException.
				list.waitClose( count + 1);
				// size() waits for the whole read, so hasNext returns only after every row is
				// loaded.
				return ( list.size() > count);
			} catch ( DB.DBException e) { return true;}
		}
	}

	public Iterator<E> iterator() { return new Next( this); }
	
	/**
	 * DB側とのselectリストの連携がcloseした場合は、{@Code isClosed()}となる。<br>
	 * size()は必ず全ての連携の結果を待つことを意味しているため、<br>
	 * 注意が必要です。<br>
	 * 
	 * @return
	 * @throws DB.DBException
	 *
	 */
	public int size() throws DB.DBException {
		if( ex != null)throw ex;
		waitClose();
		return size;
	}

	// 各フィールドのgroup指定を保持しておき、新しいインスタンスに戻す
	private transient ArrayList<Field.GRP[]> org_grp = new ArrayList<Field.GRP[]>();
	
	void start( View v, ResultSet r) {
		view = v;
		// Group arrays are kept by field index and put back on each row's instance in run, so
		// every row uses the column layout that SelectGroup built.
		for( Field f : v.getFields()) org_grp.add( f.getGroup());
		rs = r;
		end_f = false;
		setDaemon(true);
		super.start();
	}
	
	@SuppressWarnings("unchecked")
	public void run() {		
		// Returns at once if start never supplied a view and result set.
		if( view == null || rs == null)return;
		try {	
			while( rs.next()) {
				E v = (E)View.newInstance( view.getClass());
				Field[] fld = v.getFields();
				for( int i = 0; i < fld.length; i++)fld[i].setGroup( org_grp.get( i));
				sg.set( v, rs);			
				synchronized( list) {
					list.add( v);
					size++;
					// Wakes the callers blocked in get, waitClose and writeObject.
					list.notifyAll();
				}
			}
		} catch ( DB.DBException dbe) {
			ex = dbe;
			return;
		} catch ( SQLException e) {
			ex = new DB.SQLExecException( mydb, e);
			return;
		} finally {
			try {
				rs.close();
				synchronized( rs) { rs.notify();}
			} catch ( Exception e) {;}
			// References are dropped after closing. end_f is set last, after any ex, so a caller
			// that sees the list closed also sees the error.
			view = null; mydb = null; rs = null; sg = null;
			end_f = true;
		}
	}
}
