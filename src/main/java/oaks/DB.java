/*
 * Pools JDBC connections per ConnectionKey. open takes an idle DB from the key's wait list,
 * checking it with a rollback, or builds a new one; it blocks while the key's lease list holds the
 * maximum, then registers the DB as leased. Each DB caches its prepared and callable statements by
 * SQL text and records the last SQL and parameters for error messages. close only queues the
 * object. A single daemon cleaner thread then closes its resources, removes it from the lease list
 * and rolls back. While the key is under its limit, the cleaner moves the connection and caches
 * into a fresh DB on the wait list.
 */
package oaks;

import java.io.Closeable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * データベースコネクションをプールして管理するクラス。
 *
 * <pre>
 * 本クラスはPreparedStatement・CallableStatementをSQL文ごとにキャッシュし、再利用する。
 * クローズされたコネクションはクリーンナースレッドによってプールへ戻される。
 * </pre>
 */
public class DB extends Thread implements Closeable {
  /**
   * DBで発生する例外の基底クラス。
   */
  static public class DBException extends Exception {
    DBException(final Throwable e) { super(e); }
    DBException(final String s) { super(s); }
  }
  
  /**
   * SQL実行時の例外を処理するクラス。
   */
  static public class SQLExecException extends DBException {
    private volatile DB db;
    private volatile SQLException ex;
    
    SQLExecException(final DB db,final SQLException e) {
      super(e);
      this.db = db;
      ex = e;
    }
    
    /**
     * エラーメッセージの取得。
     * <pre>
     * SQLException等で発生した元の例外に、発行した不正SQL文を付加する。
     * </pre>
     */
    @Override
    public String getLocalizedMessage() {
      StringBuilder buf = new StringBuilder(super.getLocalizedMessage());
      // The SQL is read from the DB when the message is built, so a later statement on the same DB
      // replaces what is shown.
      buf = buf.append(LF).append(db.getLastSQL());
      return buf.toString();
    }
  }
  
  /**
   * クローズ済みのクラス再使用例外。
   */
  static public class DBClosedException extends DBException {
    private DBClosedException() {
      super("DB is already closed and cannot be used.");
    }
  }
  
  /**
   * 接続タイムアウト例外。
   */
  static public class ConnectTimeoutException extends DBException {
    private volatile Date now = new Date();
    private volatile Info[] info;
    public class Info {
      private volatile Date start;
      private volatile StackTraceElement[] locate;
      private Info(final Date date,final StackTraceElement[] stack) {
        start = date ;
        locate = stack;
      }
      public Date getOpenTime() { return start; }
      public StackTraceElement[] getStackTrace() { return locate; }
      @Override
      public String toString() {
        StringBuilder buf = new StringBuilder(start.toString());
        buf = buf.append(LF);
        for (StackTraceElement st : locate) {
          buf = buf.append(st.toString()).append(LF);
        }
        return buf.toString();
      }
    }
    /**
     * Copies each leased DB's open time and stack under the list lock, so the message shows who
     * holds the connections the caller waited for.
     */
    private ConnectTimeoutException(final LinkedList<DB> list) {
      super("connect timeout.");
      synchronized(list) {
        info = new Info[list.size()];
        int i=0;
        for (DB db : list) {
          info[i] = new Info(db.open_time,db.open_locate);
          i++;
        }
      }
    }
    public Date getDate() { return now; }
    public Info[] getInfo() { return info; }
    @Override
    public String getLocalizedMessage() {
      StringBuilder buf = new StringBuilder(super.getLocalizedMessage());
      buf = buf.append(LF);
      buf = buf.append(now.toString());
      buf = buf.append(LF);
      for (Info i : info) {
        buf = buf.append(LF);
        buf = buf.append("-------------------------").append(LF);
        buf = buf.append(i.toString());
        buf = buf.append(LF);
      }
      return buf.toString();
    }
  }
  
  /**
   * コネクション待ち中プール。
   */
  private static volatile HashMap<ConnectionKey,LinkedList<DB>> wait_map = new HashMap<ConnectionKey,LinkedList<DB>>();
  
  /**
   * Leased DBs per key; its size is what new DBs compare against the maximum, and its monitor is
   * where full opens wait.
   */
  private static volatile HashMap<ConnectionKey,LinkedList<DB>> active_map = new HashMap<ConnectionKey,LinkedList<DB>>();
  
  /**
   * 待ちコネクション保持プール。
   */
  private LinkedList<DB> pool;
  
  /**
   * 貸出コネクション保持プール。
   */
  private LinkedList<DB> lease;
  
  private Connection con;
  
  private ConnectionKey con_key;
  
  /**
   * Set by open and cleared by close; checkOpen rejects statement, transaction and metadata calls
   * while it is false.
   */
  private volatile boolean open_f = false;
  
  /**
   * Counts executeUpdate calls since open or the last commit(int) that committed; commit() alone
   * does not reset it.
   */
  private volatile int exe_count = 0;
  
  public interface Resource {
    public void waitClose() throws DBException;
  }
  
  /**
   * 自クラス以外で生成されるリソースを記録する。（自動クローズ機能）
   */
  private volatile ArrayList<Resource> res = null;
  
  /**
   * Valid only between open and the cleaner's pass, because res is null before the first open and
   * after cleanup.
   */
  void addResource(final Resource r) { res.add(r); }
  
  volatile Date open_time = null;
  volatile StackTraceElement[] open_locate = null;
  
  private DB(
    final ConnectionKey key
    ,final LinkedList<DB> plist
    ,final LinkedList<DB> llist
  ) throws DBException {
    this(key);
    synchronized (llist) {
      // Waits at most once, for example 15000 ms with the default timeout. If the list is still
      // full after a notify or the timeout, the check below throws.
      if (llist.size()>=key.getMaxConnect()) {
        try {
          // 接続数に達しているのでタイムアウト(ミリ秒)まで、貸出コネクション数が減る（コネクションが閉じる）まで待つ
          llist.wait(key.getTimeout()*1000);
        }catch(Exception e) { }
      }
      if (llist.size()>=key.getMaxConnect()) {
        throw new ConnectTimeoutException(llist);
      }
      // The place is taken under the same lock as the check, so concurrent opens cannot pass the
      // limit. The open time and stack are set first for a ConnectTimeoutException taken meanwhile.
      open_time = new Date();
      open_locate = currentThread().getStackTrace();
      llist.offer(this);
    }
    // Connecting outside the lock keeps a slow connect from blocking other opens and the cleaner's
    // notify.
    try {
      set(key.getConnection(),plist,llist);
    }catch(Exception e) {
      // On failure the reserved place is given back and one waiter is woken, since this DB will
      // never reach close.
      synchronized (llist) {
        llist.remove(this);
        llist.notify();
      }
      throw new DBException(e);
    }
  }
  
  /**
   * Builds the pool entry that replaces a closed DB, so the closed object a caller may still hold
   * no longer reaches the connection.
   */
  private DB(final DB old) {
    this(old.con_key);
    set(old.con,old.pool,old.lease);
    // コネクションとステートメントのキャッシュを引き継ぎ、旧オブジェクトには空のキャッシュを渡す
    old.con = null;
    HashMap<String,CallableStatement> tmpCas = cas;
    cas = old.cas;
    old.cas = tmpCas;
    HashMap<String,PreparedStatement> tmpPps = pps;
    pps = old.pps;
    old.pps = tmpPps;
  }
  
  private void set(final Connection c,final LinkedList<DB> plist,final LinkedList<DB> llist) {
    con = c;
    pool = plist;
    lease = llist;
  }
  
  private DB(final ConnectionKey k) {
    con_key = k;
  }
  
  /**
   * Used only for the cleaner thread instance, which has no key or connection.
   */
  private DB(){}
  
  /**
   * コネクションオブジェクトを取得する。
   *
   * <pre>
   * プールにコネクションがあればそれを再利用する。
   * コネクション数最大数を超える場合は、コネクションオブジェクトが返却されるかタイムアウトするまでBLOCK状態（wait状態）となる。
   * </pre>
   *
   * @param key 接続タイプキー。
   */
  public static DB open(final ConnectionKey key) throws DBException {
    DB db=null;
    // pool用リスト生成
    LinkedList<DB> plist=null;
    // Lists are created once per key and never removed, so all DBs for equal keys share them.
    synchronized (wait_map) {
      plist = wait_map.get(key);
      if (plist==null) {
        plist=new LinkedList<DB>();
        wait_map.put(key,plist);
      }
    }
    while (true) {
      // poolにコネクションがあれば取り出す。
      synchronized (plist) {
        db=plist.poll();
      }
      if (db==null) { break; }
      try {
        // The rollback both clears any leftover transaction and tests the connection. A failing DB
        // is closed and the next idle one is tried until the list is empty.
        db.con.rollback();
        break;
      }catch(SQLException e) {
        db.allClose();
        db = null;
        // 反復
      }
    }
    // lease用リスト生成
    LinkedList<DB> llist=null;
    synchronized (active_map) {
      llist = active_map.get(key);
      if (llist==null) {
        llist=new LinkedList<DB>();
        active_map.put(key,llist);
      }
    }
    // 無ければ作る。新しいDBは生成時に貸出中リストへ登録される。
    if (db==null) {
      // Only here is the limit checked. A DB from the pool is added below without waiting, the
      // cleaner having pooled it only while lease plus pool stayed under the maximum.
      db = new DB(key,plist,llist);
    }else {
      // 貸出中リストへ登録する。
      synchronized(llist) {
        llist.offer(db);
      }
    }
    // Reset per lease so a reused DB starts with no counted updates, no recorded SQL and an empty
    // resource list.
    db.open_f = true;
    db.exe_count = 0;
    db.last_sql = "";
    db.last_param = new Object[0];
    db.res = new ArrayList<Resource>();
    db.open_time = new Date();
    db.open_locate = currentThread().getStackTrace();
    return db;
  }
  
  /**
   * DatabaseMetaDataを取得する。
   */
  public DatabaseMetaData getMetaData() throws DBException {
    checkOpen();
    try {
      return con.getMetaData();
    }catch(SQLException e) {
      throw new DBException(e);
    }
  }
  
  private static volatile LinkedList<DB> closed = new LinkedList<DB>();
  /**
   * Every DB is a Thread subclass, but only this instance is started, from the static block when
   * the class loads.
   */
  private static DB cleanner = new DB();
  static {
    cleanner.setDaemon(true);
    // 最低優先度に設定
    cleanner.setPriority(Thread.MIN_PRIORITY);
    cleanner.start();
  }
  
  /**
   * closeメソッドを実行したDBクラスと、PreparedStatementを再利用可能にするためのクリーンナースレッド。
   */
  @Override
  public void run() {
    while(true) {
      DB db=null;
      synchronized (closed) {
        try {
          // Waits up to one second on an empty queue, so db may still be null and the loop
          // retries.
          if (closed.size()<1) {
            closed.wait(1000);
          }
          db=closed.poll();
        }catch(Exception e) {
        }
      }
      // 二重にcloseされた場合は処理済みなので読み飛ばす
      if (db==null || db.res==null) { continue; }
      for (Resource r : db.res) {
        try {
          r.waitClose();
        }catch(DBException e) {
        }
      }
      db.res=null;
      try {
        int max = db.con_key.getMaxConnect();
        int cnt = 0;
        // Removing from the lease list first frees a place for a waiting open; notify wakes a
        // single waiter, which rechecks the size.
        synchronized (db.lease) {
          db.lease.remove(db);
          cnt = db.lease.size();
          // leaseから削除しておけばwaitで接続できるので、この場所でnotify
          db.lease.notify();
        }
        // closeしたDBは有効なので、rollbackしておく
        db.con.rollback();
        // Example: max 20, with 12 still leased and 8 idle, sums to 20, so the connection is not
        // pooled and allClose below closes it. With 7 idle the sum is 19, and a new DB holding it
        // joins the pool.
        synchronized (db.pool) {
          cnt += db.pool.size();
          // 最大接続数未満ならプールへ戻す
          if (cnt < max) {
            db.pool.offer(new DB(db));
          }
        }
      }catch(SQLException e) {
      }
      // For a pooled connection this closes only the empty caches left on the old object, whose
      // con is null. Otherwise, or after a failed rollback, it closes the statements and the
      // connection.
      db.allClose();
    }
  }
  
  /**
   * コネクション接続をプールへ返却する。
   */
  @Override
  public void close() {
    open_f = false;
    // 各種リソースはrunメソッドに任せる。
    // そのため、このメソッドは即座に復帰する様にする。
    synchronized(closed) {
      closed.offer(this);
      closed.notifyAll();
    }
  }
  
  /**
   * ファイナライズ。リソースの解放（クローズ）しか行わない。
   */
  @Override
  protected void finalize() throws Throwable {
    allClose();
  }
  
  private void checkOpen() throws DBClosedException {
    if (!open_f) { throw new DBClosedException(); }
  }
  
  /**
   * Closes every cached statement and then the connection, ignoring each failure so the rest still
   * close.
   */
  private void allClose() {
    // 各種リソースをクローズする。
    for (String k : pps.keySet()) {
      try {
        pps.get(k).close();
      }catch(Exception e) {
        // 例外は無視して後続の処理を続ける
      }
    }
    for (String k : cas.keySet()) {
      try {
        cas.get(k).close();
      }catch(Exception e) {
        // 例外は無視して後続の処理を続ける
      }
    }
    try {
      if (con != null) { con.close(); }
    }catch(Exception e) {
    }
  }
  
  /**
   * PreparedStatement配列。DBClassを通して生成されたPreparedStatementを保持し、クローズされるまでキャッシュとして利用する。
   */
  private HashMap<String,PreparedStatement> pps = new HashMap<String,PreparedStatement>();
  
  /**
   * A calendar in the default time zone at class load, passed with date and time values so the
   * driver converts them in that zone.
   */
  static final Calendar TIMEZONE = Calendar.getInstance();
  
  /**
  * PreparedStatement作成。
  *
  * <pre>
  * DB操作のクローズ時以外では、PreparedStatementのクローズは行わない。
  * バインド変数の取り消しのみ行う。
  * </pre>
  *
  * @param sql
  *           SQL文
  */
  public PreparedStatement prepareStatement(final String sql) throws DBException {
    checkOpen();
    // Cached by exact SQL text, so SQL differing only in spacing gets separate statements.
    // clearParameters stops values from an earlier use carrying over.
    PreparedStatement ret = pps.get(sql);
    try {
      if (ret == null) {
        ret = con.prepareStatement(sql);
        pps.put(sql,ret);
      }
      ret.clearParameters();
      return ret;
    }catch(SQLException e) {
      throw new DBException(e);
    }
  }
  
  /**
   * PreparedStatement準備。
   * 
   * <pre>
   * java.sql.Date・Time・TimestampはTIMEZONEを指定してセットし、
   * それ以外はsetObjectでセットする。
   * </pre>
   *
   * @param sql SQL文
   * @param param バインド変数セットパラメーター
   */
  private PreparedStatement prepareStatement(final String sql,final Object... param) throws DBException {
    PreparedStatement ret = prepareStatement(sql);
    // JDBC parameter indexes start at 1, hence i+1; null elements go to setObject.
    for (int i=0;i<param.length;i++) {
      try {
        if (param[i] instanceof java.sql.Date) {
          ret.setDate(i+1,(java.sql.Date)param[i],TIMEZONE);
        }else if (param[i] instanceof Time) {
          ret.setTime(i+1,(Time)param[i],TIMEZONE);
        }else if (param[i] instanceof Timestamp) {
          ret.setTimestamp(i+1,(Timestamp)param[i],TIMEZONE);
        }else {
          ret.setObject(i+1,param[i]);
        }
      }catch(SQLException e) {
        throw new DBException(e);
      }
    }
    return ret;
  }
  
  /**
   * CallableStatement配列。DBClassを通して生成されたCallableStatementを保持し、クローズされるまでキャッシュとして利用する。
   */
  private HashMap<String,CallableStatement> cas = new HashMap<String,CallableStatement>();
  
  private String last_sql;
  
  private Object[] last_param;
  
  static final String LF=System.getProperty("line.separator");
  
  /**
   * CallableStatementを準備する。
   *
   * <pre>
   * キャッシュがあれば再利用し、バインド変数の取り消しのみ行う。
   * </pre>
   *
   * @param sql SQL文
   */
  public CallableStatement prepareCall(final String sql) throws DBException {
    checkOpen();
    CallableStatement ret = cas.get(sql);
    try {
      if (ret == null) {
        ret = con.prepareCall(sql);
        cas.put(sql,ret);
      }
      ret.clearParameters();
      return ret;
    }catch(SQLException e) {
      throw new DBException(e);
    }
  }
  
  /**
   * 最終SQL文の取得。
   *
   * @return SQL文とバインド変数セット内容。
   */
  public String getLastSQL() {
    StringBuilder buf = new StringBuilder(last_sql);
    for(int i=0;i<last_param.length;i++) {
      if (last_param[i] != null) {
        // Example: a parameter "abc" at position 1 prints "    No.01:[abc](class
        // java.lang.String)".
        buf = buf.append(LF).append(String.format("    No.%02d:[%s](%s)",(i+1),last_param[i].toString(),last_param[i].getClass().toString()));
      }else {
        buf = buf.append(LF).append(String.format("    No.%02d:null",(i+1)));
      }
    }
    buf = buf.append(LF);
    return buf.toString();
  }
  
  /**
   * 更新系SQL文のバインド変数セット済み実行。
   *
   * @param sql SQL文。
   * @param param バインド変数セットパラメータ。
   *
   * @return 更新件数。
   */
  public int executeUpdate(String sql,Object... param) throws DBException {
    // Counted before the statement runs, so a failed update still counts toward commit(int).
    exe_count++;
    if (sql==null) { sql = ""; }
    if (param==null) { param= new Object[0]; }
    last_sql = sql;
    last_param = param;
    try {
      return prepareStatement(sql,param).executeUpdate();
    }catch (SQLException e) {
      throw new SQLExecException(this,e);
    }
  }
  
  private HashMap<PreparedStatement,ResultSet> selecting = new HashMap<PreparedStatement,ResultSet>();
  
  /**
   * 選択系SQL文のバインド変数セット済み実行。
   * <p>
   * 同じPreparedStatementの前回のResultSetをSelectListが読み込み中なら、クローズされるまで待ってから実行する。
   * </p>
   * 
   * @param sql SQL文
   * @param param バインド変数セットパラメータ
   * 
   * @return 抽出結果セット
   */
  public ResultSet executeQuery(String sql,Object... param) throws DBException  {
    if (sql==null) { sql = ""; }
    if (param==null) { param= new Object[0]; }
    last_sql = sql;
    last_param = param;
    try {
      PreparedStatement st = prepareStatement(sql,param);
      ResultSet rs = null;
      // 処理中のResultSetを取得（重複処理を許さない）
      synchronized(selecting) {
        // Keyed by the cached statement, so only a query with the same SQL text finds an earlier
        // ResultSet.
        rs = selecting.get(st);
        if (rs != null) {
          synchronized(rs) {
            while(!rs.isClosed()) {
              // Only a SelectList thread of this lease closes it meanwhile. With none alive, the caller
              // holds it, and running the statement again closes it, as JDBC does.
              boolean reading = false;
              // The selecting lock is held while polling every 10 ms, so other queries on this DB
              // also wait until the reading thread closes its ResultSet.
              for (Resource r : res) { reading |= r instanceof Thread && ((Thread)r).isAlive(); }
              if (!reading) { break; }
              try {
                // 解放を待つ
                rs.wait(10);
              }catch(Exception e) {
              }
            }
          }
        }
        rs = st.executeQuery();
        selecting.put(st,rs);
        return rs;
      }
    }catch (SQLException e) {
      throw new SQLExecException(this,e);
    }
  }
  
  /**
   * コミット。
   */
  public void commit() throws DBException {
    checkOpen();
    try {
      con.commit();
    }catch(SQLException e) {
      throw new DBException(e);
    }
  }
  
  /**
   * 条件を指定し、コミットを行う。
   *
   * <p>
   * executeUpdateの実行回数が指定された回数に達していた場合はcommitして実行回数をリセットする。
   *</p>
   *
   * @param cnt SQL文の実行回数。
   */
  public void commit(final int cnt) throws DBException {
    // Example: commit(100) after 100 or more updates commits and resets the count; at 99 it does
    // nothing.
    if (exe_count>=cnt) {
      commit();
      exe_count = 0;
    }
  }
  
  /**
   * ロールバック。
   */
  public void rollback() throws DBException {
    checkOpen();
    try {
      con.rollback();
    }catch(SQLException e) {
      throw new DBException(e);
    }
  }
  
  /**
   * セーブポイントの生成。
   */
  public Savepoint setSavepoint() throws DBException {
    checkOpen();
    try {
      return con.setSavepoint();
    }catch(SQLException e) {
      throw new DBException(e);
    }
  }
  
  /**
   * ロールバック。
   */
  public void rollback(final Savepoint sp) throws DBException {
    checkOpen();
    try {
      con.rollback(sp);
    }catch(SQLException e) {
      throw new DBException(e);
    }
  }
  
  private static long getNow() { return (new Date()).getTime(); }
  
  /**
   * java.sql.Dateの型で現在のシステム日付を取得する。
   */
  public static java.sql.Date nowDate() { return new java.sql.Date(getNow()); }
  
  /**
   * java.sql.Timeの型で現在のシステム時間を取得する。
   */
  public static Time nowTime() { return new Time(getNow()); }
  
  /**
   * java.sql.Timestampの型で現在のシステム日時を取得する。
   */
  public static Timestamp nowTimestamp() { return new Timestamp(getNow()); }
}
