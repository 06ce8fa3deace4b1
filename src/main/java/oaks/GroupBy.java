/*
 * Holds the field classes that a grouped select groups by. isHit matches a field instance to them
 * by exact class, and toString renders the group by clause from their column names.
 */
package oaks;

/**
 * GROUP BY情報。<br>
 * group by対象のフィールドをクラスで指定する。<br>
 */
public class GroupBy {
	private Class<? extends Field>[] fld;
	
	/**
	 * @param field group by対象のフィールドクラス(指定なしの場合はgroup by句なし)
	 */
	@SafeVarargs
	public GroupBy( Class<? extends Field> ... field) {
		fld = field;
	}
	
	/**
	 * group by対象のフィールドか否かを返す。<br>
	 */
	boolean isHit( Field f) {
		for( Class<? extends Field> c : fld) if( c.equals( f.getClass()))return true;
		return false;
	}
	
	/**
	 * 「group by カラム名,…」を返す。対象がなければnullを返す。<br>
	 */
	public String toString() {
		// With no classes given, the result is null rather than an empty clause.
		if( fld.length == 0)return null;
		StringBuilder buf = new StringBuilder( "group by ");
		for( int i = 0; i < fld.length; i++) {
			if( i > 0)buf = buf.append(",");
			buf = buf.append( Field.getName( fld[i]));
		}
		return buf.toString();
	}
}
