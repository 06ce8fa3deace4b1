/*
 * Opens a pooled connection to an in-memory H2 database, creates table item and inserts six rows
 * with bound parameters. It then runs two queries and closes the DB in finally. The first is a
 * select of the fruit rows, highest price first. The second is a grouped select that counts ids
 * and sums prices per category.
 */
package example;

import java.math.BigDecimal;
import java.sql.Date;
import oaks.ConnectionKey;
import oaks.DB;
import oaks.Field.NumberGRP;
import oaks.Field.SameGRP;
import oaks.GroupBy;
import oaks.OrderBy;
import oaks.Where;

/**
 * The library's example: a caller that fills the table item in an in-memory H2 database, selects
 * rows through Item, and sums the prices per category.
 */
public class Example {
  /** Creates the table item. */
  public static void createTable(final DB db) throws DB.DBException {
    db.executeUpdate("create table item(id int primary key, name varchar(40), cat varchar(20),"
        + " price decimal(10,2), made date)");
  }

  public static void main(final String[] args) throws Exception {
    DB db = DB.open(new ConnectionKey("org.h2.Driver", "jdbc:h2:mem:example", "sa", ""));
    try {
      createTable(db);
      Object[][] rows = {
        {1, "apple", "fruit", new BigDecimal("1.20"), Date.valueOf("2026-01-05")},
        {2, "banana", "fruit", new BigDecimal("0.80"), Date.valueOf("2026-01-06")},
        {3, "carrot", "vegetable", new BigDecimal("0.50"), Date.valueOf("2026-01-07")},
        {4, "cherry", "fruit", new BigDecimal("3.00"), null},
        {5, "leek", "vegetable", new BigDecimal("1.10"), Date.valueOf("2026-01-09")},
        {6, "milk", "dairy", new BigDecimal("0.95"), Date.valueOf("2026-01-10")},
      };
      for (Object[] row : rows) {
        // The five values in each row bind in order to the five placeholders, so cherry's null
        // date is stored as a null made.
        db.executeUpdate("insert into item(id, name, cat, price, made) values(?, ?, ?, ?, ?)", row);
      }
      db.commit();

      Item item = new Item();
      item.cat.set("fruit");
      System.out.println("fruit, dearest first:");
      // makeAndEq uses only fields that were set, so with only cat set the condition is cat=?. The
      // true flag orders descending, giving cherry 3.00, apple 1.20, banana 0.80.
      for (Item i : item.select(db, Where.makeAndEq(item.cat), new OrderBy(Item.Price.class, true))) {
        System.out.println("  " + i.id.get() + " " + i.name.get() + " " + i.price.getString("0.00")
            + " " + i.made.get());
      }

      Item group = new Item();
      // setGroup marks the aggregates to select, and getGroup later reads them back by the same
      // constant.
      group.id.setGroup(NumberGRP.COUNT);
      group.price.setGroup(SameGRP.SUM);
      System.out.println("per category:");
      // For the six rows this prints dairy 1 item 0.95, fruit 3 items 5.00 and vegetable 2 items
      // 1.60, in cat order.
      for (Item i : group.selectGroup(db, null, new GroupBy(Item.Cat.class), null, new OrderBy(Item.Cat.class))) {
        System.out.println("  " + i.cat.get() + ": " + i.id.getGroup(NumberGRP.COUNT) + " items, "
            + i.price.getGroup(SameGRP.SUM));
      }
    } finally {
      db.close();
    }
  }
}
