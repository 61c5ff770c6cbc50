/*
 * Builds a sortable, read-only table over a ProxyTransactionTableModel, which is wrapped in a
 * TableSorter that also adds a mouse listener to this table's header. Rows are added to or cleared
 * from the inner model directly, and refresh then fires a data-changed event.
 */
package com.veldanor.messenger.manager.table;

import java.awt.Color;
import java.awt.Dimension;

public class ProxyTransactionTable extends SortTable{
	
	public ProxyTransactionTableModel TModel;
	
	public ProxyTransactionTable()
	{
		super();
		TModel = new ProxyTransactionTableModel();
		
		TableSorter sorter = new TableSorter(TModel);
		sorter.addMouseListenerToHeaderInTable(this);
		setModel(sorter);
		
		getTableHeader().setPreferredSize(new Dimension(100,25));
		getTableHeader().setBackground(Color.cyan);
		setRowHeight(22);
	}
	
	public void refresh()
    {
		TModel.fireTableDataChanged();
    }
	public int convertRowIndexToModel(int viewRow) {
        TableSorter sorter = (TableSorter)getModel();
        // The cast relies on the model still being the TableSorter installed by the constructor.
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

}
