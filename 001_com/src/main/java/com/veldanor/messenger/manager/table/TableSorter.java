/*
 * Wraps a TableModel and shows its rows through indexes, which maps each view row to a model row.
 * getValueAt, setValueAt and isCellEditable translate the row before delegating, while column
 * queries pass straight through. Any model change resets indexes to identity order, re-sorts when
 * a column was chosen, and is fired again to this model's listeners. writeXLS exports the rows in
 * view order with the jxl library.
 */
package com.veldanor.messenger.manager.table;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Sorting view over another TableModel. indexes maps each view row to its model row; it is
 * rebuilt on every change of the model and re-sorted when a column was chosen. Clicking a header
 * sorts by that column, ascending, or descending with shift.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener
{
	TableModel model;
	public int[] indexes = new int[0];
	/**
	 * -1 means no column chosen, so tableChanged keeps the model order.
	 */
	int sortColumn = -1;
	boolean ascending = true;

	public TableSorter(TableModel model)
	{
		this.model = model;
		model.addTableModelListener(this);
		reallocateIndexes();
	}

	void reallocateIndexes()
	{
		int[] rows = new int[model.getRowCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = i;
		indexes = rows;
	}

	public void tableChanged(TableModelEvent e)
	{
		reallocateIndexes();
		if (sortColumn >= 0)
			sort();
		// A HEADER_ROW event means the columns changed, so listeners rebuild their columns; any
		// other event becomes a full data change because every row position may have moved.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
			fireTableStructureChanged();
		else
			fireTableDataChanged();
	}

	public void sortByColumn(int column, boolean ascending)
	{
		sortColumn = column;
		this.ascending = ascending;
		reallocateIndexes();
		sort();
		fireTableDataChanged();
	}

	void sort()
	{
		// A chosen column the model no longer has leaves identity order instead of failing in
		// getValueAt.
		if (sortColumn >= model.getColumnCount())
			return;
		// insertion sort: stable, and the tables are short
		for (int i = 1; i < indexes.length; i++)
		{
			int row = indexes[i];
			int j = i - 1;
			while (j >= 0 && compare(indexes[j], row) > 0)
			{
				indexes[j + 1] = indexes[j];
				j--;
			}
			indexes[j + 1] = row;
		}
	}

	int compare(int row1, int row2)
	{
		Object o1 = model.getValueAt(row1, sortColumn);
		Object o2 = model.getValueAt(row2, sortColumn);
		int result;
		// Nulls sort first when ascending: a null against "x" gives 0 - 1 = -1, and two nulls
		// compare equal.
		if (o1 == null || o2 == null)
			result = (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
		else if (o1 instanceof Comparable && o1.getClass() == o2.getClass())
			result = ((Comparable) o1).compareTo(o2);
		else
			result = o1.toString().compareTo(o2.toString());
		return ascending ? result : -result;
	}

	public void addMouseListenerToHeaderInTable(final JTable table)
	{
		table.setColumnSelectionAllowed(false);
		table.getTableHeader().addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
				if (e.getClickCount() != 1 || viewColumn < 0)
					return;
				int column = table.convertColumnIndexToModel(viewColumn);
				// A click without shift sorts ascending and a shift-click sorts descending; double
				// clicks and clicks outside any column are ignored.
				sortByColumn(column, (e.getModifiers() & InputEvent.SHIFT_MASK) == 0);
			}
		});
	}

	/**
	 * Writes the header and the rows in view order to a new .xls file and returns it.
	 */
	public File writeXLS() throws Exception
	{
		// The file gets a generated name in the system temporary directory.
		File file = File.createTempFile("manager", ".xls");
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		WritableSheet sheet = workbook.createSheet("Sheet1", 0);
		for (int c = 0; c < getColumnCount(); c++)
		{
			sheet.addCell(new Label(c, 0, getColumnName(c)));
			for (int r = 0; r < getRowCount(); r++)
			{
				Object value = getValueAt(r, c);
				// Data starts at sheet row r + 1 because row 0 holds the header, and null cells
				// are written as empty text.
				sheet.addCell(new Label(c, r + 1, value == null ? "" : value.toString()));
			}
		}
		workbook.write();
		workbook.close();
		return file;
	}

	public int getRowCount()
	{
		return indexes.length;
	}

	public int getColumnCount()
	{
		return model.getColumnCount();
	}

	public String getColumnName(int column)
	{
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column)
	{
		return model.getColumnClass(column);
	}

	public Object getValueAt(int row, int column)
	{
		// row is a view row; indexes must have been rebuilt after the last model change or this
		// lookup can fall outside the model.
		return model.getValueAt(indexes[row], column);
	}

	public void setValueAt(Object value, int row, int column)
	{
		model.setValueAt(value, indexes[row], column);
	}

	public boolean isCellEditable(int row, int column)
	{
		return model.isCellEditable(indexes[row], column);
	}
}
