/*
 * Sortable table of proxy registrations. A ProxyRegistrationTableModel is wrapped by a
 * TableSorter, which is set as the table model and registered for header mouse events. Unlike the
 * sibling tables, it offers no addElement or clear, so callers edit rows through getDataVector and
 * then call refresh.
 */
package com.veldanor.messenger.manager.table;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

public class ProxyRegistrationTable extends SortTable
{
	public ProxyRegistrationTableModel TModel;
	
	public ProxyRegistrationTable()
	{
		super();
		TModel = new ProxyRegistrationTableModel();
		TableSorter sorter = new TableSorter(TModel);
		sorter.addMouseListenerToHeaderInTable(this);
		setModel(sorter);
		
		getTableHeader().setPreferredSize( new Dimension(100, 25));
		getTableHeader().setBackground( Color.cyan );
		setRowHeight(22);
	}

	public void refresh()
	{
		TModel.fireTableDataChanged();
	}
	
	public int convertRowIndexToModel( int view_row )
	{
		TableSorter sorter = (TableSorter) getModel();
		// Maps a view row to a model row through sorter.indexes. For example, with indexes
		// {2,0,1}, view row 0 gives model row 2.
		return sorter.indexes[view_row];
	}
	
	public Vector getDataVector()
	{
		// Returns the model's own data vector, so changes to it show once refresh fires.
		return TModel.getDataVector();
	}
}
