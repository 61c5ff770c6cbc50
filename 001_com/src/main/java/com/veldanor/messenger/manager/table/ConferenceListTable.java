/*
 * Shows the conference list in a sortable table: a ConferenceListTableModel holds the rows, and a
 * TableSorter installed as the table's model reorders them when a header is clicked.
 */
package com.veldanor.messenger.manager.table;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.table.JTableHeader;

public class ConferenceListTable extends SortTable
{
	public ConferenceListTableModel TModel = new ConferenceListTableModel();

	public ConferenceListTable() 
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

		// Translates a view row into the model row through the sorter's indexes array, so a
		// selected view row maps back to its conference entry.
		return tableModel.indexes[viewRowIndex];
	}
	
    public void addElement(Object obj)
    {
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
