/*
 * Identifies a database target by URL and user, opens JDBC connections for it, and keeps
 * per-target limits for pool size and wait time in static maps. Equality and the cached hash use
 * only URL and user. Keys that differ only in password or driver therefore share these settings
 * and, in DB, the same pool lists.
 */
package oaks;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * 接続コネクションキー。オブジェクトをキーとしたコネクション管理に使用する。
 */
public class ConnectionKey implements Serializable {
  private static final long serialVersionUID=1;
  
  private static final Integer DEF_MAX=20;
  private static final Integer DEF_TIMEOUT=15;
  
  /**
   * Shared by all instances, so a limit set through one key object applies to every equal key.
   */
  private static volatile HashMap<ConnectionKey,Integer> max = new HashMap<ConnectionKey,Integer>();
  private static volatile HashMap<ConnectionKey,Integer> timeout = new HashMap<ConnectionKey,Integer>();
  
  private int hash;
  
  /**
   * ドライバ。
   */
  private String driver = null;
  
  /**
   * URL。
   */
  private String url;
  
  /**
   * ユーザ名。
   */
  private String user;
  
  /**
   * パスワード。
   */
  private String passwd;
  
  private ConnectionKey() {
  }
  public ConnectionKey(final String ur,final String us,final String pw) {
    url=ur;
    user=us;
    passwd=pw;
    StringBuilder buf = new StringBuilder(url);
    buf = buf.append("<oaks>").append(user);
    hash = buf.toString().hashCode();
    getMaxConnect();
  }
  
  public ConnectionKey(final String jdbc,final String ur,final String us,final String pw) {
    this(ur,us,pw);
    driver = jdbc;
  }
  
  /**
   * 最大同時接続数を設定する。
   */
  public void setMaxConnect(final int i) {
    synchronized(max) {
      max.put(this,i);
    }
  }
  
  /**
   * 設定された最大同時接続数を取得する。
   */
  public int getMaxConnect() {
    synchronized(max) {
      Integer i = max.get(this);
      // A missing, zero or negative limit is replaced by the default of 20 and stored, so
      // setMaxConnect(0) followed by this call yields 20.
      if ( i==null || i<1) {
        i=DEF_MAX;
        max.put(this,i);
      }
      return i;
    }
  }
  
  /**
   * 接続タイムアウト秒数を設定する。
   */
  public void setTimeout(final int i) {
    synchronized(timeout) {
      timeout.put(this,i);
    }
  }
  
  /**
   * 設定されたタイムアウト秒数を取得する。
   */
  public int getTimeout() {
    synchronized(timeout) {
      Integer i = timeout.get(this);
      // Same fallback as the limit: values below 1 become 15 seconds, which DB multiplies by 1000
      // for its single wait.
      if ( i==null || i<1) {
        i=DEF_TIMEOUT;
        timeout.put(this,i);
      }
      return i;
    }
  }
  
  /**
   * 等価判定。
   *
   * <pre>
   * ＃接続先はURLとユーザー名の組み合わせで一意になると考える
   * </pre>
   */
  @Override
  public boolean equals(final Object o){
    if (!(o instanceof ConnectionKey)) {
      return false;
    }
    ConnectionKey key = (ConnectionKey)o;
    return
      url.equals(key.url)
      && user.equals(key.user);
  }
  
  /**
   * ハッシュコードの取得。
   * <pre>
   * インスタンス作成時に計算したハッシュコードを結果とする。
   * </pre>
   *
   * @return ハッシュコード。
   */
  @Override
  public int hashCode() { return hash; }
  
  /**
   * コネクション取得。
   */
  Connection getConnection() throws SQLException,ClassNotFoundException {
    if (driver != null) {
      // Loading the class by name lets the driver register itself with DriverManager before the
      // connect call.
      Class.forName(driver);     // ドライバのロード
    }
    final Connection con=DriverManager.getConnection(url, user, passwd);  // DB接続
    // With auto-commit off, work stays open until DB commits or rolls back; the pool rolls back
    // before each reuse.
    con.setAutoCommit(false);          // オートコミット解除
    return con;
  }
}
