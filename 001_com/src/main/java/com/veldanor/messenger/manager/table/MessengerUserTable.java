/*
 * Sortable table of messenger users. A MessengerUserTableModel is wrapped in a TableSorter, which
 * is set as the table model and given header mouse handling. Rows are added through addElement and
 * appear after refresh.
 */
package com.veldanor.messenger.manager.table;

import java.awt.Color;
import java.awt.Dimension;

public class MessengerUserTable extends SortTable
{
	public MessengerUserTableModel TModel;
	
	public MessengerUserTable()
	{
		super();
		TModel = new MessengerUserTableModel();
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
		// Maps a view row to a model row through sorter.indexes. For example, with indexes {1,0},
		// view row 1 gives model row 0.
		return sorter.indexes[view_row];
	}
	
	public void addElement( Object obj )
	{
		TModel.getDataVector().addElement(obj);
	}
	
	public void clear()
	{
		TModel.getDataVector().clear();
	}
	
	public String getString( int row )
	{
		// Passes through to the model, whose getString returns null for every row.
		return TModel.getString( row );
	}
}
