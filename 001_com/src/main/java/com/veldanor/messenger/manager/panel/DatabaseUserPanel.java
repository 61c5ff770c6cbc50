/*
 * Manages user records: a toolbar with search, insert, edit, delete and Excel buttons sits above
 * one table whose rows are DBUser objects. Search, delete, insertUser and updateUser each build a
 * packet and send it through messengerHandler; none of them reads a reply here. Insert and edit
 * open a modal UserDialog, and edit preloads the selected row's DBUser. insertUser and updateUser
 * are public entry points that are not called within this file.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.database.DBUser;
import com.veldanor.messenger.manager.SearchDialog;
import com.veldanor.messenger.manager.SoftPhoneManager;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;
import com.veldanor.messenger.manager.UserDialog;
import com.veldanor.messenger.manager.table.DatabaseUserTable;
import com.veldanor.messenger.manager.table.TableSorter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class DatabaseUserPanel extends JPanel 
{
	/**
	 * Label returned by toString; it is null until setString is called.
	 */
	public String name;
	BorderLayout borderLayout1 = new BorderLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JPanel jPanel1 = new JPanel();
	JButton jButton_search = new JButton();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	public DatabaseUserTable table = new DatabaseUserTable();
	JButton jButton_excel = new JButton();
	JButton jButton_delete = new JButton();
	JButton jButton_insert = new JButton();
	JButton jButton_edit = new JButton();
	
	public DatabaseUserPanel() 
	{
		try 
		{
			// jbInit sets fixed labels first, and OnInitDialog must follow so that its property
			// strings replace them.
			jbInit();
			OnInitDialog();
			// Single selection makes getSelectedRow name the one row that edit and delete act on.
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	private void OnInitDialog()
	{
		Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
		
		jButton_search.setPreferredSize(dimension);
		jButton_delete.setPreferredSize(dimension);
		jButton_edit.setPreferredSize(dimension);
		jButton_excel.setPreferredSize(dimension);
		jButton_insert.setPreferredSize(dimension);
		
		jButton_search.setText(SoftPhoneManagerFrame.getPropertyString("static.search", "search"));
		jButton_delete.setText(SoftPhoneManagerFrame.getPropertyString("static.delete", "delete"));
		jButton_excel.setText(SoftPhoneManagerFrame.getPropertyString("static.excel", "excel"));
		jButton_edit.setText(SoftPhoneManagerFrame.getPropertyString("static.edit", "edit"));
		jButton_insert.setText(SoftPhoneManagerFrame.getPropertyString("static.insert", "insert"));
	}
	private void jbInit() throws Exception 
	{
		this.setLayout(borderLayout1);
		jButton_search.setText("Search");
		jButton_search.addActionListener(new DatabaseUser_jButton_search_actionAdapter(this));
		jPanel1.setLayout(gridBagLayout1);
		jButton_excel.setText("Excel");
		jButton_excel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_excel_actionPerformed(e);
			}
		});
		jButton_delete.setText("Delete");
		jButton_delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_delete_actionPerformed(e);
			}
		});
		jButton_insert.setText("Insert");
		jButton_insert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_insert_actionPerformed(e);
			}
		});
		jButton_edit.setText("Edit");
		jButton_edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_edit_actionPerformed(e);
			}
		});
		this.add(jScrollPane1, BorderLayout.CENTER);
		this.add(jPanel1, BorderLayout.NORTH);
		jScrollPane1.getViewport().add(table, null);
		// The gridx values, not the order of the add calls, set the left-to-right order: search 0,
		// insert 1, edit 2, delete 3, Excel 4. Excel's weightx of 1.0 absorbs spare width, which
		// keeps the group on the left.
		jPanel1.add(jButton_insert, 					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0	,GridBagConstraints.WEST	, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel1.add(jButton_search, 					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0	,GridBagConstraints.WEST	, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel1.add(jButton_delete, 					new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0	,GridBagConstraints.WEST	, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel1.add(jButton_edit, 						new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0	,GridBagConstraints.WEST	, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel1.add(jButton_excel, 						new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0	,GridBagConstraints.WEST	, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
	}
	public void jButton_search_actionPerformed(ActionEvent actionEvent) 
	{
		SearchDialog dialog = new SearchDialog(SoftPhoneManagerFrame.frame, "Database User Search", true);
		dialog.setVisible(true);
		
		// A null clause cancels the search. An empty clause selects every SP_USER row. A non-empty
		// clause is appended as is, so it needs its own leading space.
		if(dialog.where_clause == null)
			return;

		String sql = "SELECT * FROM SP_USER";
		if(dialog.where_clause.length() > 0)
			sql += dialog.where_clause;
		
		// Clearing and repainting before the send keeps old rows from showing beside new results.
		table.clear();
		table.refresh();
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.DatabaseUserQueryRequest);
		p_handler.putString(sql);
		SoftPhoneManagerFrame.messengerHandler.sendPacket(p_handler);
	}
	public void setString(String name) 
	{
		this.name = name;
	}
	public String toString() 
	{
		return this.name;
	}
	public void jButton_excel_actionPerformed(ActionEvent e) 
	{
		try
		{
			TableSorter model = (TableSorter)table.getModel();
			File xlsFile = model.writeXLS();
			SoftPhoneManager.runExcel(xlsFile.getAbsolutePath());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	public void jButton_insert_actionPerformed(ActionEvent e) 
	{
		// Opens with no user preset, unlike the edit path, which calls setUser first.
		UserDialog dlg = new UserDialog(SoftPhoneManagerFrame.frame, "User Dialog", true);
		dlg.setVisible(true);
	}
	public void jButton_edit_actionPerformed(ActionEvent e) 
	{
		int row = table.getSelectedRow();
		// A value of -1 means no row is selected, and the click does nothing.
		if(row == -1)
			return;
		// The selected view row is mapped to the model index, because sorting can reorder the
		// visible rows.
		row = table.convertRowIndexToModel(row);
		DBUser db_user = (DBUser)table.getDataVector().elementAt(row);
		UserDialog dlg = new UserDialog(SoftPhoneManagerFrame.frame, "User Dialog", true);
		dlg.setUser(db_user);
		dlg.setVisible(true);
	}
	public void jButton_delete_actionPerformed(ActionEvent e) 
	{
		if(table.getSelectedRow() == -1)
			return;
		
		int row = table.convertRowIndexToModel(table.getSelectedRow());
		DBUser db_user = (DBUser)table.getDataVector().elementAt(row);
		
		// Only a Yes answer continues. No, or closing the dialog, sends nothing.
		int result = JOptionPane.showConfirmDialog(this, "Delete User : " + db_user.user, "User Delete Dialog", JOptionPane.YES_NO_OPTION);
		if(result != JOptionPane.YES_OPTION)
			return;

	    PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.DatabaseUserDeleteRequest);
		// Only the user field goes into the delete packet, so it alone identifies the record.
		p_handler.putString(db_user.user);
		
		SoftPhoneManagerFrame.messengerHandler.sendPacket(p_handler);
	}
	/**
	 * The order of the putString calls sets the packet layout: user, password, name, sip_tel,
	 * home, office, handphone, mail.
	 */
	public void insertUser(DBUser db_user)
	{
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.DatabaseUserInsertRequest);
		p_handler.putString(db_user.user);
		p_handler.putString(db_user.password);
		p_handler.putString(db_user.name);
		p_handler.putString(db_user.sip_tel);
		p_handler.putString(db_user.home);
		p_handler.putString(db_user.office);
		p_handler.putString(db_user.handphone);
		p_handler.putString(db_user.mail);
		
		SoftPhoneManagerFrame.messengerHandler.sendPacket(p_handler);
	}
	/**
	 * Uses the same eight fields in the same order as insertUser; only the command code differs.
	 */
	public void updateUser(DBUser db_user)
	{
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.DatabaseUserUpdateRequest);
		p_handler.putString(db_user.user);
		p_handler.putString(db_user.password);
		p_handler.putString(db_user.name);
		p_handler.putString(db_user.sip_tel);
		p_handler.putString(db_user.home);
		p_handler.putString(db_user.office);
		p_handler.putString(db_user.handphone);
		p_handler.putString(db_user.mail);
		
		SoftPhoneManagerFrame.messengerHandler.sendPacket(p_handler);
	}
}
