/*
 * Names one select column by field class and an optional group function. Equality and hash use a
 * key built from the class text, "<oaks>" and the group text, so separately built items for the
 * same pair match in SelectGroup's map.
 */
package oaks;

class SelectItem {
	private Class<? extends Field> fld;
	private Field.GRP grp;
	private String key;
	
	SelectItem( Class<? extends Field> f, Field.GRP g) {
		fld = f; grp = g;
		StringBuilder buf = new StringBuilder( f.toString());
		buf = buf.append("<oaks>");
		if( g != null)buf = buf.append( g.toString());
		key = buf.toString();
	}
	
	@Override
	public boolean equals( Object o) {
		if(!(o instanceof SelectItem))return false;
		SelectItem s = (SelectItem)o;
		return key.equals(s.key);
	}
	
	@Override
	public int hashCode() {
		return key.hashCode();
	}
	
	@Override
	public String toString() {
		if( grp != null)return Field.toString( grp, fld);
		return Field.getName( fld);
	}
	
	void set( View v, Object o) {
		Field f[] = v.fields;
		for( int i = 0; i < f.length; i++) {
			// Only the first field whose class matches exactly gets the value.
			if( f[i].getClass().equals(fld)) {
				f[i].setObject( grp, o);
				return;
			}
		}
	}
}
