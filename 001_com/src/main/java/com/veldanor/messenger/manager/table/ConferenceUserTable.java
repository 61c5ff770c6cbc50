/*
 * Shows conference user rows in a sortable table: a TableSorter wraps the ConferenceUserTableModel
 * as the table's model, and callers add or clear rows and then call refresh.
 */
package com.veldanor.messenger.manager.table;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.table.JTableHeader;

public class ConferenceUserTable extends SortTable
{
	public ConferenceUserTableModel TModel = new ConferenceUserTableModel();

	public ConferenceUserTable() 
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

		// Converts a view row to the model row with the sorter's indexes array.
		return tableModel.indexes[viewRowIndex];
	}
	
    public void addElement(Object obj)
    {
        // Fires no event; refresh shows the change.
        TModel.getDataVector().addElement(obj);    
    }

    public void clear()
    {
		TModel.getDataVector().clear();
    }
}
