package com.veldanor.messenger.manager;

/**
 * A database column or code with the label shown for it in the search lists.
 */
public class TableColumn
{
	public String column;
	public String label;

	public TableColumn(String column, String label)
	{
		this.column = column;
		this.label = label;
	}

	public String toString()
	{
		return label;
	}
}
