/*
 * Record of one settings table cell: table, row and field ids, a display name and an integer
 * value, settable from outside only through the five-argument constructor.
 */
package ru.torteza.hardware.proto.shtihm;

public final class TableData{
	private int idTable;
	private int idRow;
	private int idField;
	private int value;
	private String name;
	
	/**
	 * Leaves every id and the value at zero and the name null; with only private setters, such an
	 * instance stays that way.
	 */
	public TableData(){
	}

	public TableData(int idTable, int idRow, int idField, String name, int value) {
		super();
		this.idTable = idTable;
		this.idRow = idRow;
		this.idField = idField;
		this.name  = name;
		this.value = value;
	}

	public final int getIdField() {
		return idField;
	}

	private void setIdField(int idField) {
		this.idField = idField;
	}

	public final int getIdRow() {
		return idRow;
	}

	private void setIdRow(int idRow) {
		this.idRow = idRow;
	}
	
	

	public final int getIdTable() {
		return idTable;
	}

	private void setIdTable(int idTable) {
		this.idTable = idTable;
	}
	
	public final int getValue() {
		return value;
	}

	private void setValue(int value) {
		this.value = value;
	}
	
	
	

	public final String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	@Override
	public final String toString() {
		// Prints the simple class name and all five fields, e.g.
		// TableData[idTable=1,idRow=1,idField=2,name=x,value=0].
		StringBuilder sb = new StringBuilder();
		sb.append(TableData.class.getSimpleName()).append('[');
		sb.append("idTable=").append(idTable)
			.append(",idRow=").append(idRow)
			.append(",idField=").append(idField)
			.append(",name=").append(name)
			.append(",value=").append(value);
		sb.append(']');
		return sb.toString();
	}

	
}
