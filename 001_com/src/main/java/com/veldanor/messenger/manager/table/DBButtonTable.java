/*
 * Shows DBButton objects in a table that can be sorted. A DBButtonTableModel keeps the objects in
 * its data vector. A TableSorter wraps that model and is installed as the table's model. Column 0
 * draws each button's icon beside its text. Callers add rows with addElement and then call refresh
 * so the view repaints. Unlike the other tables in this package, it registers no header mouse
 * listener on the sorter.
 */
package com.veldanor.messenger.manager.table;

import com.veldanor.messenger.database.DBButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DBButtonTable extends SortTable
{
	/**
	 * The model underneath the sorter. Row changes are made here, not on the sorter that setModel
	 * installs.
	 */
	public DBButtonTableModel TModel;
	
	public DBButtonTable()
	{
		super();
		TModel = new DBButtonTableModel();
		TableSorter sorter = new TableSorter(TModel);
		setModel(sorter);
		
		getTableHeader().setPreferredSize( new Dimension(100, 25));
		getTableHeader().setBackground( Color.cyan );
		setRowHeight(22);
		
		getColumnModel().getColumn(0).setPreferredWidth(100);
		getColumnModel().getColumn(1).setPreferredWidth(100);
		getColumnModel().getColumn(2).setPreferredWidth(100);
		getColumnModel().getColumn(3).setPreferredWidth(500);
		
		// Only column 0 gets the icon renderer. The other three columns use the default text
		// renderer.
		getColumnModel().getColumn(0).setCellRenderer(new ImageRenderer());
	}

	static class ImageRenderer extends DefaultTableCellRenderer {
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	    {
			JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			// Casts the JTable to DBButtonTable, so this renderer works only when installed on
			// that class.
			DBButtonTable btn_table = (DBButtonTable)table;
			DBButton btn = (DBButton)btn_table.getDataVector().elementAt(row);
			
			label.setIcon(btn.getIcon());
			
			return label;
		}
	}
	
	/**
	 * Delegates to DefaultTableModel.moveRow, which moves rows start through end (inclusive) so
	 * that the first of them lands at index to.
	 */
	public void moveRow(int start, int end, int to) 
	{
	    TModel.moveRow(start, end, to);
	}
	
	public void refresh()
	{
		TModel.fireTableDataChanged();
	}
	
	/**
	 * Maps a view row to a model row through the sorter's indexes array. For example, with indexes
	 * {2,0,1}, view row 0 gives model row 2. Throws ClassCastException if the installed model is
	 * no longer the TableSorter.
	 */
	public int convertRowIndexToModel( int view_row )
	{
		TableSorter sorter = (TableSorter) getModel();
		return sorter.indexes[view_row];
	}
	
	/**
	 * Appends straight to the data vector and fires no event, so the row appears only after
	 * refresh.
	 */
	public void addElement( Object obj )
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
