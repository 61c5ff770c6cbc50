/*
 * A JTable bound to its own SearchTableModel, exposed as TModel so that SearchDialog can add,
 * remove and read condition rows directly.
 */
package com.veldanor.messenger.manager;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JTable;

public class SearchTable extends JTable
{
	public SearchTableModel TModel = new SearchTableModel();
	
	public SearchTable()
	{
		super();
		setModel(TModel);

		getTableHeader().setPreferredSize(new Dimension(100, 25));
		getTableHeader().setBackground(Color.cyan);
		setRowHeight(22);
		getColumnModel().getColumn(0).setPreferredWidth(100);
		getColumnModel().getColumn(1).setPreferredWidth(50);
	}

	public void refresh()
	{
		// Tells the table that every row may have changed.
		TModel.fireTableDataChanged();
	}
}
