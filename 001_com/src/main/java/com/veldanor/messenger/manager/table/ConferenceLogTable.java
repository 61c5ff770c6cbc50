/*
 * Shows conference log records in a sortable table, with a TableSorter over a
 * ConferenceLogTableModel; callers fill the rows through getDataVector and then call refresh so
 * the view redraws.
 */
package com.veldanor.messenger.manager.table;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.table.JTableHeader;

public class ConferenceLogTable extends SortTable
{
	public ConferenceLogTableModel TModel = new ConferenceLogTableModel();

	public ConferenceLogTable() 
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

		// Looks up the model row for a view row in the sorter's indexes array.
		return tableModel.indexes[viewRowIndex];
	}
	
	public Vector getDataVector()
	{
		return TModel.getDataVector();
	}
}
