/*
 * A JTable whose getValueAt maps the view column to the model column but passes the row index
 * through unchanged.
 */
package com.veldanor.messenger.manager.table;

import javax.swing.JTable;

@SuppressWarnings("serial")
public class SortTable extends JTable{
	
	public Object getValueAt(int row, int column) {

        return getModel().getValueAt(row, convertColumnIndexToModel(column));

    }
}
