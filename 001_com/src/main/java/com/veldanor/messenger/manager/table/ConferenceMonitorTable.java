/*
 * Shows conference monitor rows in a sortable table: a ConferenceMonitorTableModel holds them, a
 * TableSorter wraps it as the table's model, and callers add or clear rows and then call refresh.
 */
package com.veldanor.messenger.manager.table;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.table.JTableHeader;

public class ConferenceMonitorTable extends SortTable
{
	public ConferenceMonitorTableModel TModel = new ConferenceMonitorTableModel();

	public ConferenceMonitorTable() 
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

		// Maps a view row to the model row through the sorter's indexes array.
		return tableModel.indexes[viewRowIndex];
	}
	
    public void addElement(Object obj)
    {
        // No change event fires here, so refresh is needed afterwards.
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
