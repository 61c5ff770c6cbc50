package com.veldanor.messenger.manager;

import javax.swing.table.DefaultTableModel;

/**
 * Conditions of the SearchDialog: column, operator and value per row.
 */
public class SearchTableModel extends DefaultTableModel
{
	public SearchTableModel()
	{
		addColumn("Column");
		addColumn("Operator");
		addColumn("Value");
	}
}
