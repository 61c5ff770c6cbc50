/*
 * Builds a sortable, read-only table of system events wrapped in a TableSorter, with a wider
 * second column. addElement and clear edit the model's row vector without firing events, so
 * refresh must follow to fire a data-changed event.
 */
package com.veldanor.messenger.manager.table;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

public class SystemEventTable extends SortTable{
	
	public SystemEventTableModel TModel;
	
	public SystemEventTable()
	{
		super();
		TModel = new SystemEventTableModel();
		
		TableSorter sorter = new TableSorter(TModel);
		sorter.addMouseListenerToHeaderInTable(this);
		setModel(sorter);
		
		getTableHeader().setPreferredSize(new Dimension(100,25));
		getTableHeader().setBackground(Color.cyan);
		setRowHeight(22);
		
		// These calls need the model to have at least two columns; column 1 gets four times column
		// 0's preferred width, 400 against 100.
		getColumnModel().getColumn(0).setPreferredWidth(100);
		getColumnModel().getColumn(1).setPreferredWidth(400);
	}
	
	public void refresh()
    {
		TModel.fireTableDataChanged();
    }
	public int convertRowIndexToModel(int viewRow) {
        TableSorter sorter = (TableSorter)getModel();
        return sorter.indexes[viewRow];
    }
	
	public void addElement(Object e)
	{
		TModel.getDataVector().addElement(e);
	}
	
	public void clear()
	{
		TModel.getDataVector().clear();
	}
	
	public Vector getDataVector() {
		return TModel.getDataVector();
	}
}
