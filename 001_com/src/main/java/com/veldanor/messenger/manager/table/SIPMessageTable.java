/*
 * Wraps a SIPMessageTableModel in a TableSorter and exposes the model's row vector directly.
 * Callers change rows through getDataVector and then call refresh, which fires a data-changed
 * event from the inner model.
 */
package com.veldanor.messenger.manager.table;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

public class SIPMessageTable extends SortTable{
	
	public SIPMessageTableModel TModel;
	
	public SIPMessageTable()
	{
		super();
		TModel = new SIPMessageTableModel();
		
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
        // Returns the sorter's indexes entry for viewRow; the cast assumes the constructor's
        // TableSorter is still the model.
        return sorter.indexes[viewRow];
    }
	

	public Vector getDataVector() {
		return TModel.getDataVector();
	}
}
