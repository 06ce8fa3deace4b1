/*
 * Maps table item to one Field subclass per column, plus the View that holds an instance of each.
 * Each field class ties itself to its column name through Field.init in a static block and reports
 * its Java type, size and scale through MetaData. Item lists its own field instances in fields, in
 * column order, and registers a prototype through View.init. getInstance supplies the blank copies
 * the library fills from result rows.
 */
package example;

import java.math.BigDecimal;
import java.sql.Date;
import oaks.Field;
import oaks.NumberField;
import oaks.View;
import oaks.Where;

/**
 * A caller's table classes for the table item: one Field subclass per column, and the View.
 */
public class Item extends View<Item> {
  private static final long serialVersionUID = 1;

  /** Column id: the integer key. */
  public static class Id extends NumberField<Integer> {
    private static final long serialVersionUID = 1;
    static { Field.init(Id.class, "id"); }
    public Id() { super("id"); }
    @Override
    public MetaData getMetaData() { return new MetaData(Integer.class, 10, 0); }
    @Override
    public void set(final String v) { set(Integer.valueOf(v)); }
  }

  /** Column name: searchable with LIKE. */
  public static class Name extends Field<String> implements Where.Likeable {
    private static final long serialVersionUID = 1;
    static { Field.init(Name.class, "name"); }
    public Name() { super("name"); }
    @Override
    public MetaData getMetaData() { return new MetaData(String.class, 40, 0); }
  }

  /** Column cat: the category. */
  public static class Cat extends Field<String> {
    private static final long serialVersionUID = 1;
    static { Field.init(Cat.class, "cat"); }
    public Cat() { super("cat"); }
    @Override
    public MetaData getMetaData() { return new MetaData(String.class, 20, 0); }
  }

  /** Column price: decimal(10,2). */
  public static class Price extends NumberField<BigDecimal> {
    private static final long serialVersionUID = 1;
    static { Field.init(Price.class, "price"); }
    public Price() { super("price"); }
    @Override
    public MetaData getMetaData() { return new MetaData(BigDecimal.class, 10, 2); }
    @Override
    public void set(final String v) { set(new BigDecimal(v)); }
  }

  /** Column made: a date. */
  public static class Made extends Field<Date> {
    private static final long serialVersionUID = 1;
    static { Field.init(Made.class, "made"); }
    public Made() { super("made"); }
    @Override
    public MetaData getMetaData() { return new MetaData(Date.class, 0, 0); }
  }

  static { View.init(new Item()); }

  public final Id id = new Id();
  public final Name name = new Name();
  public final Cat cat = new Cat();
  public final Price price = new Price();
  public final Made made = new Made();

  public Item() {
    super("item");
    // The array holds this instance's own field objects, so values set through id, cat and the
    // rest are the ones the View reads and fills.
    fields = new Field[] {id, name, cat, price, made};
  }

  @Override
  protected View getInstance() { return new Item(); }
}
