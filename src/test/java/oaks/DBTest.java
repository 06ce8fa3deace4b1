/*
 * Exercises DB over in-memory H2 through these paths: the connection pool's limit, timeout and
 * reuse, and errors after close. It also covers bound updates with their SQL trace, the statement
 * cache, commit counting, savepoints and rollback when a lease is reset. The remaining tests check
 * raw ResultSet and metadata access and the Field value formatting of example.Item. Several tests
 * reuse SelectTest.fill to create the table before opening their own keys.
 */
package oaks;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;

/**
 * The pool, updates, transactions, raw access and field values.
 */
public class DBTest {
  /**
   * Runs a fresh count query, reads its single value and closes the result set.
   */
  private static int count(final DB db) throws Exception {
    ResultSet rs = db.executeQuery("select count(*) from item");
    rs.next();
    int ret = rs.getInt(1);
    rs.close();
    return ret;
  }

  @Test
  public void poolLimitsReusesAndClosesConnections() throws Exception {
    SelectTest.fill("pool", 0).close();
    ConnectionKey key = new ConnectionKey("org.h2.Driver", "jdbc:h2:mem:pool", "sa", "");
    // One connection at most with a 1-unit timeout; the assertion below that at least 900 ms
    // passed shows the timeout is in seconds.
    key.setMaxConnect(1);
    key.setTimeout(1);
    DB db = DB.open(key);
    Connection con = db.getMetaData().getConnection();
    long start = System.currentTimeMillis();
    try {
      // The only connection is leased, so this open waits about a second and then throws
      // ConnectTimeoutException.
      DB.open(key);
      fail();
    } catch (DB.ConnectTimeoutException e) {
      assertTrue(System.currentTimeMillis() - start >= 900);
      assertEquals(1, e.getInfo().length);
    }
    // After close, both updates and metadata access fail with DBClosedException.
    db.close();
    try {
      db.executeUpdate("delete from item");
      fail();
    } catch (DB.DBClosedException e) {
    }
    try {
      db.getMetaData();
      fail();
    } catch (DB.DBClosedException e) {
    }
    Thread.sleep(500);
    DB again = DB.open(key);
    // The reopened DB is handed the same physical Connection the closed one used.
    assertSame(con, again.getMetaData().getConnection());
    // again holds one of the two slots, so the 16 threads released together by the latch compete
    // for one free slot. Exactly one succeeds, and the rest time out with their exceptions
    // swallowed.
    key.setMaxConnect(2);
    List<DB> opened = Collections.synchronizedList(new ArrayList<DB>());
    CountDownLatch go = new CountDownLatch(1);
    Thread[] th = new Thread[16];
    for (int i = 0; i < th.length; i++) {
      th[i] = new Thread(() -> {
        try {
          go.await();
          opened.add(DB.open(key));
        } catch (Exception e) {
        }
      });
      th[i].start();
    }
    go.countDown();
    for (Thread t : th) {
      t.join();
    }
    assertEquals(1, opened.size());
    opened.get(0).close();
    again.close();
  }

  @Test
  public void updateBindsValuesCachesStatementsAndReportsFailures() throws Exception {
    DB db = SelectTest.fill("update", 1);
    Date d = Date.valueOf("2026-03-04");
    String sql = "update item set made = ? where id = ?";
    assertEquals(1, db.executeUpdate(sql, d, 1));
    // The trace of the last statement lists each bound value as No.NN:[value](class).
    assertTrue(db.getLastSQL().contains("No.01:[2026-03-04](class java.sql.Date)"));
    ResultSet rs = db.executeQuery("select made from item where id = ?", 1);
    rs.next();
    assertEquals(d, rs.getDate(1, DB.TIMEZONE));
    rs.close();
    // Preparing the same SQL text twice returns the cached statement object.
    assertSame(db.prepareStatement(sql), db.prepareStatement(sql));
    try {
      // Id 1 already exists, so the insert fails. The exception text carries the SQL and each
      // parameter, with the null shown as No.02:null.
      db.executeUpdate("insert into item(id, name) values(?, ?)", 1, null);
      fail();
    } catch (DB.SQLExecException e) {
      String msg = e.getLocalizedMessage();
      assertTrue(msg, msg.contains("insert into item(id, name) values(?, ?)"));
      assertTrue(msg, msg.contains("No.01:[1](class java.lang.Integer)") && msg.contains("No.02:null"));
    }
    db.close();
  }

  @Test
  public void transactionsCommitRollBackAndResetOnLease() throws Exception {
    SelectTest.fill("tx", 0).close();
    DB db = DB.open(new ConnectionKey("jdbc:h2:mem:tx", "sa", ""));
    DB other = DB.open(new ConnectionKey("jdbc:h2:mem:tx", "sa", ""));
    String ins = "insert into item(id) values(?)";
    db.executeUpdate(ins, 1);
    // The first commit(2) leaves row 1 invisible to other, and the second makes both rows visible,
    // so the count goes 0 then 2.
    db.commit(2);
    assertEquals(0, count(other));
    db.executeUpdate(ins, 2);
    db.commit(2);
    assertEquals(2, count(other));
    Savepoint sp = db.setSavepoint();
    db.executeUpdate(ins, 3);
    // Rolling back to the savepoint drops row 3, and the later full rollback drops row 4, leaving
    // 2 rows.
    db.rollback(sp);
    db.commit();
    db.executeUpdate(ins, 4);
    db.rollback();
    assertEquals(2, count(db));
    // Row 5 is still uncommitted when db closes; after reopening both leases count 2, so leasing
    // the connection again discarded it.
    db.executeUpdate(ins, 5);
    Connection con = db.getMetaData().getConnection();
    db.close();
    other.close();
    Thread.sleep(500);
    DB again = DB.open(new ConnectionKey("jdbc:h2:mem:tx", "sa", ""));
    DB second = DB.open(new ConnectionKey("jdbc:h2:mem:tx", "sa", ""));
    assertTrue(again.getMetaData().getConnection() == con || second.getMetaData().getConnection() == con);
    assertEquals(2, count(again));
    assertEquals(2, count(second));
    again.close();
    second.close();
  }

  @Test(timeout = 10000)
  public void rawAccessReachesTheConnection() throws Exception {
    DB db = SelectTest.fill("raw", 2);
    ResultSet held = db.executeQuery("select count(*) from item");
    // Running another query closed the earlier ResultSet held.
    assertEquals(2, count(db));
    assertTrue(held.isClosed());
    assertEquals("H2", db.getMetaData().getDatabaseProductName());
    // prepareCall runs an H2 call expression, here 6 * 7 = 42.
    ResultSet rs = db.prepareCall("call 6 * 7").executeQuery();
    rs.next();
    assertEquals(42, rs.getInt(1));
    assertTrue(Math.abs(DB.nowTimestamp().getTime() - System.currentTimeMillis()) < 1000);
    db.close();
  }

  @Test
  public void fieldValues() {
    example.Item item = new example.Item();
    // A field never set prints "not initialized", and its formatted string is null.
    assertEquals("price = not initialized", item.price.toString());
    assertNull(item.price.getString("#,##0"));
    item.price.set("1234.5");
    // The pattern adds grouping and two decimals, while the plain getString keeps the stored text
    // 1234.5.
    assertEquals("1,234.50", item.price.getString("#,##0.00"));
    assertEquals("1234.5", item.price.getString());
    // Setting null differs from never setting: toString shows null, not "not initialized".
    item.name.set(null);
    assertEquals("name = null", item.name.toString());
    example.Item copy = new example.Item();
    copy.price.setFrom(item.price);
    assertEquals(item.price.get(), copy.price.get());
    // setFrom copies the value, and toString then shows its class and value.
    assertEquals("price = [class java.math.BigDecimal][1234.5]", copy.price.toString());
  }
}
