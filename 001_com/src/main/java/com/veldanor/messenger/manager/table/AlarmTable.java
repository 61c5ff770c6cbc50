/*
 * Shows alarms in a sortable table: an AlarmTableModel holds the rows, and a TableSorter wraps it
 * as the table's model and reorders rows when a header is clicked.
 */
package com.veldanor.messenger.manager.table;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.table.JTableHeader;

public class AlarmTable extends SortTable
{
	public AlarmTableModel TModel = new AlarmTableModel();

	public AlarmTable() 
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

		// Maps a view row to its model row through the sorter's indexes array.
		return tableModel.indexes[viewRowIndex];
	}
	
    public void addElement(Object obj)
    {
        // Appends without firing an event, so call refresh afterwards for the view to show the new
        // row.
        TModel.getDataVector().addElement(obj);    
    }

    public void clear()
    {
		TModel.getDataVector().clear();
    }
	
	public Vector getDataVector()
	{
		return TModel.getDataVector();
	}
}
