/*
 * Builds a sorter-wrapped, read-only table of user call logs. addElement appends a row object to
 * the UserLogTableModel and clear empties it; neither fires an event, so refresh is what notifies
 * listeners.
 */
package com.veldanor.messenger.manager.table;

import java.awt.Color;
import java.awt.Dimension;

public class UserLogTable extends SortTable {

	public UserLogTableModel TModel;

	public UserLogTable() {
		super();
		TModel = new UserLogTableModel();

		TableSorter sorter = new TableSorter(TModel);
		sorter.addMouseListenerToHeaderInTable(this);
		setModel(sorter);

		getTableHeader().setPreferredSize(new Dimension(100, 25));
		getTableHeader().setBackground(Color.cyan);
		setRowHeight(22);

	}

	public void refresh() {
		TModel.fireTableDataChanged();
	}

	public int convertRowIndexToModel(int viewRow) {
		TableSorter sorter = (TableSorter) getModel();
		return sorter.indexes[viewRow];
	}

	public void addElement(Object e) {
		// Elements must be DBUserLog objects, since the model casts each row to that type when
		// reading cells.
		TModel.getDataVector().addElement(e);
	}

	public void clear() {
		TModel.getDataVector().clear();
	}
}
