/*
 * Shows per-user conference log entries in a sortable table over a ConferenceUserLogTableModel;
 * callers fill the rows through getDataVector and then call refresh, which notifies the model's
 * listeners.
 */
package com.veldanor.messenger.manager.table;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.table.JTableHeader;

public class ConferenceUserLogTable extends SortTable
{
	public ConferenceUserLogTableModel TModel = new ConferenceUserLogTableModel();

	public ConferenceUserLogTable() 
	{
		super();
		
		TableSorter sorter = new TableSorter(TModel);
		sorter.addMouseListenerToHeaderInTable(this);
		setModel(sorter);

		JTableHeader h = getTableHeader();
        h.setPreferredSize( new Dimension(100, 25));
		h.setBackground(Color.cyan);
        
		setRowHeight( 22);
	}

	public void refresh()
	{
		TModel.fireTableDataChanged();
	}
	
	/**
	 * @see javax.swing.JTable#convertRowIndexToModel(int)
	 */
	public int convertRowIndexToModel(int viewRowIndex) 
	{
		TableSorter tableModel = (TableSorter)this.getModel();

		// Resolves a view row to its model row using the sorter's indexes array.
		return tableModel.indexes[viewRowIndex];
	}
	
	public Vector getDataVector()
	{
		return TModel.getDataVector();
	}
}
