/*
 * Builds a condition tree rendered as SQL with ? placeholders. A leaf compares one field,
 * optionally through a group function, or applies LIKE; a node joins its children with and/or
 * inside parentheses. toString and getParam walk the tree in the same order, so the parameter list
 * matches the placeholders. Fields holding NO_CARE drop out, and null values become IS NULL / IS
 * NOT NULL with no parameter.
 */
package oaks;

import java.util.ArrayList;

public class Where {
	public enum RO { EQ("="), NE("<>"),LT("<"),LE("<="),GT(">"),GE(">=");
		private String str; RO( String s){ str = s;}
	};
	public enum LO { AND(" and "), OR(" or ");
		private String str; LO( String s){ str = s;}
	};
	public enum STR { LIKE(" like "), NOT_LIKE(" not like ");
		private String str; STR( String s){ str = s;}
	};

   	private RO ope = null;
	private Field fld = null;
	private Field.GRP grp = null;
	
	/**
	 * Fieldのデータをすべてandで指定する&lt;Eq&gt;<br>
	 * {@code Field.NO_CARE}は無視され、nullはIS NULLとなる<br>
	 * @param field
	 * @return
	 */
	public static Where makeAndEq( Field ...field) {
		switch( field.length) {
		// With no fields the result is null, and makeSelect then adds no where clause.
		case 0: return null;
		case 1:	return new Where( RO.EQ, field[0]);
		default:
			ArrayList<Where> list = new ArrayList<Where>();
			for( Field f : field)list.add( new Where( RO.EQ, f));
			return new Where( LO.AND, list.toArray( new Where[0]));
		}
	} 
	public Where( RO relational, Field field) {
		ope = relational;
		fld = field;		
	}
	public Where( RO relational, Field field, Field.GRP group) {
		this( relational, field);
		grp = group;
	}
	private LO logi = null;
	private Where[] wh = null;

	
	/**
	 * logicalな2つ以上のwhere句のグルーピングを作る<br>
	 * @param logical
	 * @param where
	 */
	public Where( LO logical, Where ...where) {
		logi = logical;
		ArrayList<Where> list = new ArrayList<Where>();
		// Null children are dropped; if none are left, wh is null and toString yields null.
		for( Where w : where) if( w != null)list.add(w);
		if( list.size() == 0) wh = null;
		else wh = list.toArray( new Where[0]);
	}
	
	private STR str_cond = null;
	
	/**
	 * 文字列の条件を作成する<br>
	 * @param str
	 * @param field
	 */
	public Where( STR str, Likeable field) {
		str_cond = str;
		fld = (Field)field;
	}
	
	public static interface Likeable {}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		boolean flag = false;
		if( logi != null && wh != null) {
			buf = buf.append("(");
			for( int i = 0; i < wh.length; i++) {
				String ret = wh[i].toString();
				// Children that render null are skipped, and separators go only between the
				// rendered ones. Example: a, a NO_CARE leaf and c give "(a and c)".
				if( ret != null) {
					if( !flag) flag = true;
					else {
						buf = buf.append( logi.str);
					}
					buf = buf.append( ret);
				}
			}
			buf = buf.append(")");
		} else if ( fld != null) {
			Object obj = fld.getObject();
			// A NO_CARE leaf adds nothing to the SQL or to the parameters.
			if( obj == Field.NO_CARE)return null;
			buf = buf.append( grp == null ? fld.getName() : fld.toString( grp));
			if( ope != null) {
				flag = true;
				if( obj != null) {
					buf = buf.append( ope.str).append("?");
				} else {
					// For a null value, EQ gives IS NULL and every other operator gives IS NOT
					// NULL; getParam adds no value for it.
					buf = buf.append( ope == RO.EQ ? " IS NULL" : " IS NOT NULL");
				}
			} else if ( ( str_cond != null) && ( obj !=null)) {
				flag = true;
				buf = buf.append( str_cond.str).append("?");
			}
		}
		return flag ? buf.toString() : null;
	}

	String getString( boolean where_f) {
		StringBuilder buf = new StringBuilder( where_f ? " where " : " having ");
		String ret = toString();
		// With no conditions the result is empty, so neither "where" nor "having" is appended.
		if( ret == null) return "";// 条件なし
		return buf.append( ret).toString();
	}
	
	private ArrayList<Object> getParam( ArrayList<Object> list) {
		if( wh != null) {
			// Children are recursed in the same order that toString renders them.
			for( int i = 0; i < wh.length; i++)list = wh[i].getParam( list);
			return list;
		} else if ( fld == null) {
			return list;
		} else {
			Object obj = fld.getObject();
			// This matches the leaves toString turns into a "?", so null and NO_CARE values add no
			// parameter.
			if( obj == null || obj == Field.NO_CARE)return list;
			list.add( obj);
			return list;
		}
	}
	
	Object[] getParam() { return getParam( new ArrayList<Object>()).toArray( new Object[0]);}
}
