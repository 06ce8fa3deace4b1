package oaks;

import java.io.Serializable;
import java.util.HashMap;

/**
 * テーブルカラム型。
 *
 * @param <E> 格納する値の型。
 */
public abstract class Field<E> implements Serializable {
  private static final long serialVersionUID=1;
  
  public static class MetaData {
    private Class<?> cls;
    private int len;
    private int scale;
    public MetaData(final Class<?> c,final int p,final int s) {
      cls = c;
      len = p;
      scale= s;
    }
    public Class<?> getSQLClass() { return cls; }
    public boolean isNumber() { return Number.class.isAssignableFrom(cls); }
    public boolean isString() { return String.class.isAssignableFrom(cls); }
    public int getPrecision() { return len; }
    public int getScale() { return scale; }
  }
  
  /**
   * A sentinel for a value never set, distinct from an explicit null. get returns null for both,
   * but toString tells them apart. An enum constant, so it stays the one object after a swap file
   * or a stream is read back.
   */
  private enum NoCare { VALUE }
  static final Object NO_CARE=NoCare.VALUE;
  
  /**
   * A class-to-column-name registry shared by all fields. getName returns null for a class never
   * passed to init.
   */
  private static HashMap<Class<? extends Field>,String> map = new HashMap<Class<? extends Field>,String>();
  
  private String name;
  private Object data = NO_CARE;
  
  /**
   * 数値型処理グループファンクション。
   * <pre>
   * 結果を数値で返すグループ処理を行う。
   * </pre>
   */
  public enum NumberGRP implements GRP {
    /* 個数 */COUNT("count"),
    ;
    private String str;
    private NumberGRP(final String s) {
      str=s;
    }
    @Override
    public String toString() { return str; }
  }
  
  /**
   * フィールド共通型処理グループファンクション。
   * <pre>
   * 結果をフィールドと同じ型で返すグループ処理を行う。
   * </pre>
   */
  public enum SameGRP implements GRP {
    /* 最小値 */MIN("min"),
    /* 最大値 */MAX("max"),
    /* 合計 */SUM("sum"),
    ;
    private String str;
    private SameGRP(final String s) {
      str=s;
    }
    @Override
    public String toString() { return str; }
  }
  
  /**
   * SQL型情報の取得。
   */
  public abstract MetaData getMetaData();
  
  /**
   * グループファンクションの文字列化。
   */
  static String toString(final GRP _grp,final Class<? extends Field> f) {
    StringBuilder buf = new StringBuilder(_grp.toString());
    // SUM on a field registered as "price" gives "sum(price)".
    buf = buf.append("(").append(getName(f));
    buf = buf.append(")");
    return buf.toString();
  }
  
  /**
   * グループファンクションの文字列化。
   * @param _grp ファンクション
   * @return 「ファンクション（カラム名）」で返す。
   */
  String toString(final GRP _grp) {
    return toString(_grp,getClass());
  }
  
  private HashMap<GRP,Object> grp = null;
  
  /**
   * グループファンクションの取得。
   */
  GRP[] getGroup() {
    if (grp == null) { return null; }
    // The order follows the HashMap, not the order given to setGroup.
    return grp.keySet().toArray(new GRP[]{});
  }
  
  /**
   * フィールドクラスとカラム名の登録。
   */
  protected static void init(final Class<? extends Field> cl,final String n) {
    synchronized(map) {
      map.put(cl,n);
    }
  }
  
  /**
   * フィールドオブジェクト名の取得。
   *
   * <p>
   * initで登録されたカラム名を返す。
   * </p>
   *
   * @param cl 自フィールドclassオブジェクト
   * @return カラム名
   */
  static String getName(final Class<? extends Field> cl) {
    synchronized(map) {
      return map.get(cl);
    }
  }
  
  @SuppressWarnings("unused")
  private Field() {
  }
  
  protected Field(final String n) {
    name = n;
  }
  
  public String getName() { return name; }
  
  Object getObject() { return data; }
  
  /**
   * 格納フィールドの取得。
   */
  public E get() {
    // convert is never called for an unset field.
    if (data==NO_CARE) { return null; }
    return convert(data);
  }
  
  /**
   * フィールドの文字列取得。
   */
  public String getString() {
    final E ret=get();
    if (ret == null) { return null; }
    return ret.toString();
  }
  
  /**
   * フィールドの設定。
   *
   * @param v フィールド値
   */
  public void set(final E v) {
    data = toObject(v);
  }
  
  /**
   * 同型フィールドからの代入。
   *
   * @param v フィールド値
   */
  public void setFrom(final Field<E> v) {
    set(v.get());
  }
  
  /**
   * オブジェクトからのキャスト処理。
   *
   * <pre>
   * 均一のオブジェクトを取得するための処理を定義する。
   * </pre>
   *
   * <p>
   * CLOBなど特殊なデータ型を格納する場合は、このメソッドをoverrideする。
   * </p>
   */
  @SuppressWarnings({"unchecked"})
  protected E convert(final Object obj) {
    return (E)obj;
  }
  
  /**
   * オブジェクトへの変換処理。
   *
   * @return 格納するオブジェクト
   */
  protected Object toObject(final E v) {
    return v;
  }
  
  /**
   * グループ処理の設定。
   *
   * <pre>
   * 格納前に利用する。
   * </pre>
   */
  public void setGroup(final GRP... function) {
    // Null or empty turns grouping off, so setObject then stores into the plain value.
    if (function == null) {
      grp = null;
      return;
    }
    int cnt = function.length;
    if (cnt == 0) {
      grp = null;
      return;
    }
    HashMap<GRP,Object> g = new HashMap<GRP,Object>();
    for (int i=0;i<cnt;i++) {
      // Values start as null and are filled by setObject as results arrive.
      g.put(function[i],null);
    }
    grp = g;
  }
  
  public E getGroup(final SameGRP function) {
    if (grp==null) { return null; }
    return convert(grp.get(function));
  }
  
  public Integer getGroup(final NumberGRP function) {
    if (grp==null) { return null; }
    // This throws NullPointerException when grouping is on but no value was stored for this
    // function.
    return new Integer(grp.get(function).toString());
  }
  
  /**
   * データベース取得値の設定。
   * <p>設定先を判断し、フィールドにセットする。</p>
   */
  void setObject(final GRP function,final Object obj) {
    // With grouping on, every non-null function is stored in the map, even one not passed to
    // setGroup.
    if (function == null || grp == null) {
      data = obj;
    }else {
      grp.put(function,obj);
    }
  }
  
  /**
   * 情報出力。
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder(name);
    buf = buf.append(" = ");
    if (data == null) {
      buf = buf.append("null");
    }else if (data == NO_CARE) {
      buf = buf.append("not initialized");
    }else {
      buf = buf.append("[").append(data.getClass().toString()).append("][");
      buf = buf.append(data.toString()).append("]");
    }
    return buf.toString();
  }
  
  /**
   * グループ処理定義。
   */
  public static interface GRP {
    public String toString();
  }
}
