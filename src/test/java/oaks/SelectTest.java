/*
 * Runs selects through example.Item against a fresh in-memory database of 23 rows per test. The
 * categories are c0 to c11 by id modulo 12, and each price equals its id. The tests build Where,
 * OrderBy and GroupBy conditions and check both the generated SQL and the returned rows. They
 * lower SelectList's memory limit to force rows out of memory, then read them back directly and
 * after serialization. After restores the static limit so later tests start from 1000.
 */
package oaks;

import static org.junit.Assert.*;

import example.Example;
import example.Item;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import oaks.Field.NumberGRP;
import oaks.Field.SameGRP;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Selects through the example's Item over H2: plain, grouped, swapped, serialized and preloaded.
 */
public class SelectTest {
  private DB db;

  /** Opens a fresh in-memory database holding item rows 1..n: name "n"+id, category "c"+(id%12), price id. */
  static DB fill(final String name, final int n) throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its connections close, so
    // other keys to the same name still see the table.
    DB db = DB.open(new ConnectionKey("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", ""));
    Example.createTable(db);
    for (int i = 1; i <= n; i++) {
      // The insert has no column list, so values bind in table order: id, name, cat, price, made.
      db.executeUpdate("insert into item values(?, ?, ?, ?, ?)", i, "n" + i, "c" + (i % 12), new BigDecimal(i), null);
    }
    db.commit();
    return db;
  }

  private static List<Integer> ids(final Iterable<Item> list) {
    List<Integer> ret = new ArrayList<Integer>();
    for (Item i : list) {
      ret.add(i.id.get());
    }
    return ret;
  }

  @Before
  public void open() throws Exception {
    // The nanoTime suffix gives each test its own database name.
    db = fill("select" + System.nanoTime(), 23);
  }

  @After
  public void close() {
    // The memory limit is static, so tests that lower it to 5 must not leak that into later tests.
    SelectList.setOnMemoryLimit(1000);
    db.close();
  }

  @Test
  public void selectMapsRowsThroughWhereAndOrderBy() throws Exception {
    Item item = new Item();
    item.cat.set("c1");
    // id is unset and skipped, so only cat='c1' applies, matching ids 1 and 13. Descending order
    // puts n13 first.
    SelectList<Item> list = item.select(db, Where.makeAndEq(item.id, item.cat), new OrderBy(Item.Id.class, true));
    // waitClose returns once the list reports itself closed, so size is final.
    list.waitClose();
    assertTrue(list.isClosed());
    assertEquals(2, list.size());
    assertEquals("n13", list.get(0).name.get());
    // The decimal(10,2) column comes back as 1.00 with scale 2, and BigDecimal.equals compares
    // scale.
    assertEquals(new BigDecimal("1.00"), list.get(1).price.get());
    // An index past the end yields null rather than throwing.
    assertNull(list.get(2));

    item.name.set("n2%");
    Item low = new Item();
    low.id.set(3);
    Where w = new Where(Where.LO.OR, new Where(Where.STR.LIKE, item.name), new Where(Where.RO.LT, low.id));
    // name like 'n2%' matches 2 and 20 to 23, and id<3 matches 1 and 2; OR with id order gives the
    // list.
    assertEquals(Arrays.asList(1, 2, 20, 21, 22, 23), ids(item.select(db, w, new OrderBy(Item.Id.class))));
  }

  @Test
  public void whereSkipsUnsetFieldsAndKeepsPlaceholderOrder() {
    Item a = new Item();
    a.id.set(5);
    a.name.set(null);
    Where eq = Where.makeAndEq(a.id, a.name, a.cat);
    // cat is unset and dropped, and the null name becomes IS NULL with no placeholder, so 5 is the
    // only parameter.
    assertEquals("(id=? and name IS NULL)", eq.toString());
    assertArrayEquals(new Object[] {5}, eq.getParam());
    assertEquals("name IS NOT NULL", new Where(Where.RO.NE, a.name).toString());
    // LIKE against a null value yields no condition at all.
    assertNull(new Where(Where.STR.LIKE, a.name).toString());
    assertEquals("", Where.makeAndEq(a.cat).getString(true));

    Item b = new Item();
    b.cat.set("c2");
    b.name.set("x%");
    Where nested = new Where(Where.LO.OR, eq, new Where(Where.LO.AND, new Where(Where.STR.NOT_LIKE, b.name),
        new Where(Where.RO.GE, b.cat)));
    assertEquals("((id=? and name IS NULL) or (name not like ? and cat>=?))", nested.toString());
    // Parameters follow the placeholders left to right through the nested conditions.
    assertArrayEquals(new Object[] {5, "x%", "c2"}, nested.getParam());
  }

  @Test
  public void selectGroupSumsCountsAndFiltersWithHaving() throws Exception {
    Item g = new Item();
    g.id.setGroup(NumberGRP.COUNT);
    g.price.setGroup(SameGRP.SUM, SameGRP.MAX);
    // This value is what the HAVING sum(price)>? compares against; results are ordered by that
    // sum, descending.
    g.price.set(new BigDecimal(30));
    SelectList<Item> list = g.selectGroup(db, null, new GroupBy(Item.Cat.class),
        new Where(Where.RO.GT, g.price, SameGRP.SUM), new OrderBy(Item.Price.class, SameGRP.SUM, true));
    // sums: c11 11+23=34, c10 10+22=32, c9 9+21=30 (not > 30)
    assertEquals(2, list.size());
    Item top = list.get(0);
    assertEquals("c11", top.cat.get());
    assertEquals(Integer.valueOf(2), top.id.getGroup(NumberGRP.COUNT));
    assertEquals(0, new BigDecimal(34).compareTo(top.price.getGroup(SameGRP.SUM)));
    assertEquals(0, new BigDecimal(23).compareTo(top.price.getGroup(SameGRP.MAX)));
    assertEquals("c10", list.get(1).cat.get());

    Item all = new Item();
    all.id.setGroup(NumberGRP.COUNT);
    // Without GroupBy, Where or OrderBy the whole table forms one group, giving 23 and the bare
    // SQL checked below.
    assertEquals(Integer.valueOf(23), all.selectGroup(db, null, null, null).get(0).id.getGroup(NumberGRP.COUNT));
    assertEquals("select count(id) from item", db.getLastSQL().trim());
    try {
      // name is neither grouped nor aggregated, so ordering by it fails and the error names the
      // column.
      all.selectGroup(db, null, null, null, new OrderBy(Item.Name.class));
      fail();
    } catch (DB.DBException e) {
      assertTrue(e.getMessage().contains("name"));
    }
  }

  @Test
  public void rowsPastTheMemoryLimitAreSwappedAndReadBack() throws Exception {
    // With the limit at 5, rows beyond the fifth are swapped out of memory; get(2), get(22) and
    // iteration read them back.
    SelectList.setOnMemoryLimit(5);
    SelectList<Item> list = new Item().select(db, null, new OrderBy(Item.Id.class));
    assertEquals(23, list.size());
    assertEquals(Integer.valueOf(3), list.get(2).id.get());
    assertEquals(Integer.valueOf(23), list.get(22).id.get());
    assertEquals(23, ids(list).size());

    Item g = new Item();
    g.price.setGroup(SameGRP.SUM);
    SelectList<Item> groups = g.selectGroup(db, null, new GroupBy(Item.Cat.class), null, new OrderBy(Item.Cat.class));
    HashMap<String, Integer> sums = new HashMap<String, Integer>();
    for (int i = 1; i <= 23; i++) {
      String c = "c" + (i % 12);
      sums.put(c, (sums.containsKey(c) ? sums.get(c) : 0) + i);
    }
    // Twelve categories, each sum checked against the same sums worked out in Java.
    assertEquals(12, groups.size());
    for (Item i : groups) {
      assertEquals(sums.get(i.cat.get()).intValue(), i.price.getGroup(SameGRP.SUM).intValue());
    }
    Item swapped = groups.get(0);
    // name is not selected in a grouped query, so it stays not initialized and makeAndEq skips it.
    assertEquals("name = not initialized", swapped.name.toString());
    assertNull(swapped.name.get());
    assertNull(Where.makeAndEq(swapped.name).toString());
  }

  @Test(timeout = 10000)
  @SuppressWarnings("unchecked")
  public void serializedListReadsBackTheSameRows() throws Exception {
    SelectList.setOnMemoryLimit(5);
    Item item = new Item();
    item.id.set(8);
    // id<8 selects 7 rows, more than the limit of 5, so serialization must carry the swapped rows
    // as well.
    SelectList<Item> list = item.select(db, new Where(Where.RO.LT, item.id), new OrderBy(Item.Id.class));
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(buf);
    out.writeObject(list);
    out.close();
    SelectList<Item> copy = (SelectList<Item>) new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray())).readObject();
    assertEquals(7, copy.size());
    assertEquals("n6", copy.get(5).name.get());
    assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), ids(copy));
  }

  @Test
  public void newInstanceHandsOutFreshViews() {
    // Even with a small preload limit, each newInstance returns a distinct Item whose id is unset,
    // though first's id was set.
    View.setPreLoadViewLimitCount(3);
    Item first = (Item) View.newInstance(Item.class);
    first.id.set(1);
    for (int i = 0; i < 10; i++) {
      Item next = (Item) View.newInstance(Item.class);
      assertNotSame(first, next);
      assertNull(next.id.get());
    }
    View.setPreLoadViewLimitCount(200);
  }
}
