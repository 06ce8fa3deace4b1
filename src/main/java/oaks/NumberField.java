/*
 * Base for numeric fields: adds formatting through a DecimalFormat pattern, so "#,##0" turns 1234
 * into "1,234" and an unset value gives null, and requires subclasses to parse a string.
 */
package oaks;

import java.text.DecimalFormat;

/**
 * 数値型フィールド定義。
 */
public abstract class NumberField<E extends Number> extends Field<E> {
  private static final long serialVersionUID=1;
  
  protected NumberField(final String n) {
    super(n);
  }
  
  /**
   * フィールド文字列取得。
   *
   * @param format 出力フォーマット。
   * @return 値の出力。
   */
  public String getString(String format) {
    Object val = get();
    if (val == null) { return null; }
    return (new DecimalFormat(format)).format(val);
  }
  
  public abstract void set(final String v) throws NumberFormatException;
}
