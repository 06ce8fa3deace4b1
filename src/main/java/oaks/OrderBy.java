package oaks;

/**
 * ORDER BY情報。
 *
 * <pre>
 * フィールドとグループ条件指定を行う。
 * </pre>
 */
public class OrderBy {
  private boolean desc_f;
  private Class<? extends Field> fld;
  /**
   * Null means a plain column; isGroup is true only with the function constructors.
   */
  private Field.GRP grp = null;
  boolean isDesc() { return desc_f; }
  boolean isGroup() { return grp != null; }
  /**
   * The name is resolved through the Field registry, so it is null for a field class never
   * registered with init.
   */
  String getField() { return Field.getName(fld); }
  SelectItem toSelectItem() {
    return new SelectItem(fld,grp);
  }
  
  /**
   * @param field フィールドクラス。
   * @param desc true:降順,false:昇順
   */
  public OrderBy(final Class<? extends Field> field,final boolean desc) {
    fld = field;
    desc_f = desc;
  }
  
  /**
   * 昇順指定（デフォルト）。
   */
  public OrderBy(final Class<? extends Field> field) { this(field,false); }
  
  /**
   * @param field フィールドクラス。
   * @param function グループファンクション。
   * @param desc true 降順 / false 昇順
   */
  public OrderBy(final Class<? extends Field> field,final Field.GRP function,final boolean desc) {
    this(field,desc);
    grp = function;
  }
  
  /**
   * 昇順指定（デフォルト）。
   */
  public OrderBy(final Class<? extends Field> field,final Field.GRP function) {
    this(field,function,false);
  }
}
