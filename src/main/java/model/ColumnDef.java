package model;

/**
 * A field that a filter condition can test: its name, its field type and the kind of its value.
 */
public class ColumnDef {

	public final String name;
	public final int id;
	public final ColumnType type;

	public ColumnDef(String name, int id, ColumnType type){
		this.name = name;
		this.id = id;
		this.type = type;
	}

	public String toString(){
		return name;
	}
}
