/*
 * Presents an array of CashOperation records as a read-only five-column Swing table: row number,
 * type, id, date and sum, with header texts supplied by the caller. A null array counts as an
 * empty table. updateRecords swaps in a new array and notifies attached tables so they redraw.
 */
package ru.torteza.module.input.admin;

import java.text.SimpleDateFormat;

import javax.swing.table.AbstractTableModel;

public class PaymentsCollectionModel extends AbstractTableModel {

	private CashOperation[] records;
	private String[] columns;
	private SimpleDateFormat sdf;

	public PaymentsCollectionModel(CashOperation[] records, String number,
			String type, String id, String date, String sum) {
		this.records = records;
		this.columns = new String[5];
		this.columns[0] = number;
		this.columns[1] = type;
		this.columns[2] = id;
		this.columns[3] = date;
		this.columns[4] = sum;
		// Dates show as day.month.year followed by 24-hour time to the second, with every field
		// zero-padded.
		this.sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}

	public void updateRecords(CashOperation[] records) {
		this.records = records;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		// A null array yields zero rows, so the table never asks getValueAt for a row.
		if (records == null)
			return 0;
		return records.length;
	}

	@Override
	public int getColumnCount() {
		return 5;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columns[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		CashOperation rec = records[rowIndex];

		if (columnIndex == 0) {
			// The first column shows a one-based position, so row 0 reads 1.
			return rowIndex + 1;
		} else if (columnIndex == 1) {
			// A missing type or id shows as empty text, while a missing date or sum shows as a
			// dash.
			if (rec.getType() == null)
				return "";
			else
				return rec.getType();
		} else if (columnIndex == 2) {
			if (rec.getId() == null)
				return "";
			return rec.getId();
		} else if (columnIndex == 3) {
			if (rec.getDate() == null)
				return "-";
			else
				return sdf.format(rec.getDate());
		} else if (columnIndex == 4) {
			if (rec.getSum() == null)
				return "-";
			else
				return rec.getSum();
		}

		// Reached only for a column index outside 0 to 4.
		return null;
	}

}
