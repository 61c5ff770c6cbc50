/*
 * Lets the user build a list of search conditions and turns them into an SQL WHERE clause.
 * OnInitDialog fills the column choices according to the panel selected in the manager's server
 * tree. The column listener switches the value editor between free text and a combo box of coded
 * values, and the insert and delete buttons add or remove rows in a SearchTable. Search walks
 * those rows, joins them with AND, stores the text in where_clause and disposes the dialog, so the
 * caller reads where_clause once the dialog is gone; cancel disposes without touching it.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.conference.ConferenceDefinition;
import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBUserLog;
import com.veldanor.messenger.manager.panel.AlarmLogPanel;
import com.veldanor.messenger.manager.panel.ConferenceLogPanel;
import com.veldanor.messenger.manager.panel.DatabaseUserPanel;
import com.veldanor.messenger.manager.panel.UserLogPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class SearchDialog extends JDialog
{
	JPanel panel1 = new JPanel();
	JScrollPane jScrollPane1 = new JScrollPane();
	SearchTable searchTable = new SearchTable();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JButton jButton_search = new JButton();
	JButton jButton_close = new JButton();
	JButton jButton_insert = new JButton();
	JButton jButton_delete = new JButton();
	/**
	 * Set only by the search button: empty when no row produced a condition, otherwise text
	 * starting with " WHERE ". Cancel or the window close box leaves it as it was, which is null
	 * on a fresh dialog.
	 */
	public String where_clause;
	JComboBox jComboBox_column = new JComboBox();
	JComboBox jComboBox_equation = new JComboBox();
	/**
	 * The value combo and the text field share one grid cell; jComboBox_column_actionPerformed
	 * keeps only one of them visible, and insert reads whichever is showing.
	 */
	JComboBox jComboBox_value = new JComboBox();
	JTextField jTextField_value = new JTextField();
	
	public SearchDialog(Frame frame, String title, boolean modal)
	{
		super(frame, title, modal);
		try
		{
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// jbInit must run before OnInitDialog, so that the localized button texts set there
			// replace the placeholder texts set in jbInit.
			jbInit();
			OnInitDialog();
			pack();
			// Keeps the packed width but fixes the height at 300 pixels, which leaves room for the
			// condition table.
			setSize(getWidth(), 300);
			HashProperties.setFont(this, SoftPhoneManagerFrame.font);
			SoftPhoneManagerFrame.setCenterLocation(this);
			this.setResizable(true);
		}
		catch (Exception e)
		{
			// A failure during setup is only printed, and the dialog is still returned to the
			// caller.
			e.printStackTrace();
		}
	}

	public SearchDialog()
	{
		// Uses a new Frame as owner and opens non-modal with a fixed title.
		this(new Frame(), "SearchDialog", false);
	}

	/**
	 * A node must be selected in SoftPhoneManagerFrame.jTree_server, because the class of its user
	 * object decides which database columns are offered. Each TableColumn pairs the SQL column
	 * name written into the clause with a label taken from rc_map. A selected panel of any other
	 * type leaves the column list empty.
	 */
	public void OnInitDialog()
	{
		// All four buttons get the same preferred and minimum size, so the grid keeps them aligned
		// in column 3.
		Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
		jButton_search.setPreferredSize(dimension);
		jButton_delete.setPreferredSize(dimension);
		jButton_close.setPreferredSize(dimension);
		jButton_insert.setPreferredSize(dimension);
		jButton_search.setMinimumSize(dimension);
		jButton_delete.setMinimumSize(dimension);
		jButton_close.setMinimumSize(dimension);
		jButton_insert.setMinimumSize(dimension);
		jButton_search.setText(SoftPhoneManagerFrame.getPropertyString("static.search", "search"));
		jButton_delete.setText(SoftPhoneManagerFrame.getPropertyString("static.delete", "delete"));
		jButton_close.setText(SoftPhoneManagerFrame.getPropertyString("static.close", "close"));
		jButton_insert.setText(SoftPhoneManagerFrame.getPropertyString("static.insert", "insert"));
		
		// Free text is the value editor until a column with coded values is picked.
		jTextField_value.setVisible(true);
		jComboBox_value.setVisible(false);

		TreePath treePath = SoftPhoneManagerFrame.jTree_server.getSelectionPath();
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
		Object userObject = treeNode.getUserObject();
		TableColumn tableColumn = null;

		if(userObject instanceof DatabaseUserPanel)
		{
			tableColumn = new TableColumn("USER_ID", SoftPhoneManagerFrame.rc_map.getProperty("static.user_id"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("USER_NAME", SoftPhoneManagerFrame.rc_map.getProperty("static.user_name"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("VOIP_TEL", SoftPhoneManagerFrame.rc_map.getProperty("static.sip_tel"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("HOME", SoftPhoneManagerFrame.rc_map.getProperty("static.home"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("OFFICE", SoftPhoneManagerFrame.rc_map.getProperty("static.office"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("HANDPHONE", SoftPhoneManagerFrame.rc_map.getProperty("static.handphone"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("MAIL", SoftPhoneManagerFrame.rc_map.getProperty("static.mail"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("REG_DATE", SoftPhoneManagerFrame.rc_map.getProperty("static.reg_date"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("DEL_DATE", SoftPhoneManagerFrame.rc_map.getProperty("static.del_date"));
			jComboBox_column.addItem(tableColumn);
		}
		else if(userObject instanceof ConferenceLogPanel)
		{
			tableColumn = new TableColumn("CONFERENCE_KEY", SoftPhoneManagerFrame.rc_map.getProperty("static.conference.key"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("CONFERENCE_TYPE", SoftPhoneManagerFrame.rc_map.getProperty("static.conference.type"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("CONFERENCE_NAME", SoftPhoneManagerFrame.rc_map.getProperty("static.conference.name"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("CREATOR_KEY", SoftPhoneManagerFrame.rc_map.getProperty("static.conference.creator.user_id"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("CREATOR_NAME", SoftPhoneManagerFrame.rc_map.getProperty("static.conference.creator.user_name"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("CREATE_TIME", SoftPhoneManagerFrame.rc_map.getProperty("static.create_time"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("START_TIME", SoftPhoneManagerFrame.rc_map.getProperty("static.start_time"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("END_TIME", SoftPhoneManagerFrame.rc_map.getProperty("static.end_time"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("DURATION", SoftPhoneManagerFrame.rc_map.getProperty("static.duration"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("CHARGE_MODE", SoftPhoneManagerFrame.rc_map.getProperty("static.conference.charge_mode"));
			jComboBox_column.addItem(tableColumn);
		}
		else if(userObject instanceof UserLogPanel)
		{
			tableColumn = new TableColumn("USER_ID", SoftPhoneManagerFrame.rc_map.getProperty("static.user_id"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("CDR_TYPE", SoftPhoneManagerFrame.rc_map.getProperty("static.cdr_type"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("CALL_TYPE", SoftPhoneManagerFrame.rc_map.getProperty("static.call_type"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("SERVICE_TYPE", SoftPhoneManagerFrame.rc_map.getProperty("static.service_type"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("CALLING_NUMBER", SoftPhoneManagerFrame.rc_map.getProperty("static.calling_number"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("CALLED_NUMBER", SoftPhoneManagerFrame.rc_map.getProperty("static.called_number"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("START_TIME", SoftPhoneManagerFrame.rc_map.getProperty("static.start_time"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("END_TIME", SoftPhoneManagerFrame.rc_map.getProperty("static.end_time"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("DURATION", SoftPhoneManagerFrame.rc_map.getProperty("static.duration"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("CFR_CODE", SoftPhoneManagerFrame.rc_map.getProperty("static.cfr_code"));
			jComboBox_column.addItem(tableColumn);
		}
		else if(userObject instanceof AlarmLogPanel)
		{
			tableColumn = new TableColumn("ALARM_TIME", SoftPhoneManagerFrame.rc_map.getProperty("static.alarm.time"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("CLASS", SoftPhoneManagerFrame.rc_map.getProperty("static.alarm.class"));
			jComboBox_column.addItem(tableColumn);
			tableColumn = new TableColumn("SOURCE", SoftPhoneManagerFrame.rc_map.getProperty("static.alarm.source"));
			jComboBox_column.addItem(tableColumn);
		}

		// The operator strings go into the SQL unchanged; IS NULL and IS NOT NULL ignore the value
		// when the clause is built.
		jComboBox_equation.addItem("=");
		jComboBox_equation.addItem("<>");
		jComboBox_equation.addItem(">=");
		jComboBox_equation.addItem("<=");
		jComboBox_equation.addItem("LIKE");
		jComboBox_equation.addItem("NOT LIKE");
		jComboBox_equation.addItem("IS NULL");
		jComboBox_equation.addItem("IS NOT NULL");
	}
	
	/**
	 * Connects each button and the column combo to its handler, then lays out the grid: column,
	 * operator and value on row 0, the condition table spanning rows 1 to 3 of columns 0 to 2, and
	 * the buttons stacked in column 3.
	 */
	private void jbInit() throws Exception
	{
		panel1.setLayout(gridBagLayout1);
		jButton_search.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButton_search_actionPerformed(e);
			}
		});
		jButton_close.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButton_cancel_actionPerformed(e);
			}
		});
		jButton_insert.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButton_insert_actionPerformed(e);
			}
		});
		jButton_delete.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButton_delete_actionPerformed(e);
			}
		});
		jComboBox_column.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jComboBox_column_actionPerformed(e);
			}
		});
		
		// Placeholder texts; OnInitDialog overwrites them, and the close button gets the localized
		// close text instead of cancel.
		jButton_insert.setText("insert");
		jButton_delete.setText("delete");
		jButton_search.setText("search");
		jButton_close.setText("cancel");
		
		getContentPane().add(panel1);
		jScrollPane1.getViewport().add(searchTable);
		// Both value editors sit in cell (2,0) and overlap, so visibility alone decides which one
		// the user sees.
		panel1.add(jComboBox_value, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
		panel1.add(jTextField_value, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 5));
		panel1.add(jComboBox_equation, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 10, 0));
		panel1.add(jButton_insert, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
		panel1.add(jComboBox_column, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 10, 0));
		panel1.add(jButton_close, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		panel1.add(jScrollPane1, new GridBagConstraints(0, 1, 3, 3, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel1.add(jButton_delete, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		panel1.add(jButton_search, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
	}
	
	/**
	 * Appends one condition at the end of the table, holding the selected TableColumn, the
	 * operator string, and either the chosen coded TableColumn or the raw text. Typed text is
	 * stored as entered, because escaping and trimming happen only when the search is built.
	 */
	public void jButton_insert_actionPerformed(ActionEvent e)
	{
		Object rowData[] = new Object[3];
		rowData[0] = jComboBox_column.getSelectedItem();
		rowData[1] = jComboBox_equation.getSelectedItem();
		if(jComboBox_value.isVisible() == true)
		{
			rowData[2] = jComboBox_value.getSelectedItem();
		}
		else
		{
			rowData[2] = jTextField_value.getText();
		}
		
		searchTable.TModel.insertRow(searchTable.getRowCount(), rowData);
	}

	/**
	 * Removes the row that is currently selected in the condition table.
	 */
	public void jButton_delete_actionPerformed(ActionEvent e)
	{
		int row = searchTable.getSelectedRow();
		searchTable.TModel.removeRow(row);
	}

	/**
	 * Rebuilds where_clause from the table on every press, so rows deleted earlier leave no trace.
	 */
	public void jButton_search_actionPerformed(ActionEvent e)
	{
		where_clause = "";
		for(int i = 0; i < searchTable.getRowCount(); i++)
		{
			Object object = searchTable.TModel.getValueAt(i, 0);
			// A row whose first cell holds a plain String instead of a TableColumn is skipped.
			if(object instanceof String)
			{
				continue;
			}
			TableColumn tablecolumn = (TableColumn)object;
			
			String equation = (String)searchTable.TModel.getValueAt(i, 1);
			// A row with an empty operator adds no condition.
			if(equation.equals(""))
			{
				continue;
			}
			Object value = searchTable.getValueAt(i, 2);
			
			String value_string = null;
			// A coded value adds its code to the SQL, not the label shown to the user.
			if(value instanceof TableColumn)
			{
				value_string = ((TableColumn)value).column;
			}
			else
			{
				value_string = (String)value;
			}
			// The value is escaped by DBManager before it is trimmed, and it is then placed inside
			// quotes below.
			value_string = DBManager.escapeString(value_string);
			value_string = value_string.trim();
			
			String column = tablecolumn.column;
			
			// DURATION with <= or >= is compared as a number. For example, ">=" with "12" gives
			// TO_NUMBER(DURATION) >= TO_NUMBER('12') under ConferenceLogPanel. Under UserLogPanel
			// a '0' is appended, giving TO_NUMBER('120').
			if(column.equals("DURATION") && (equation.equals("<=") || equation.equals(">=")))
			{
				// The server tree selection is read again here to pick which of the two numeric
				// forms to write.
				TreePath treePath = SoftPhoneManagerFrame.jTree_server.getSelectionPath();
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
				Object userObject = treeNode.getUserObject();
				
				if(userObject instanceof ConferenceLogPanel)
				{
					where_clause = where_clause + "TO_NUMBER(DURATION) " + equation + " TO_NUMBER('" + value_string + "')";
				}
				else if(userObject instanceof UserLogPanel)
				{
					where_clause = where_clause + "TO_NUMBER(DURATION) " + equation + " TO_NUMBER('" + value_string + "0')";
				}
			}
			else if(equation.equals("IS NULL") || equation.equals("IS NOT NULL"))
			{
				// Only the column and the operator are written here, for example "DEL_DATE IS
				// NULL".
				where_clause = where_clause + column + " " + equation;
			}
			else if(equation.equals("LIKE") || equation.equals("NOT LIKE"))
			{
				// The value is wrapped in % on both sides, so "abc" becomes USER_NAME LIKE '%abc%'
				// and matches anywhere in the column.
				where_clause = where_clause + column + " " + equation + " '%" + value_string + "%'";
			}
			else
			{
				// Other operators compare against the quoted value, for example USER_ID = 'abc'.
				where_clause = where_clause + column + " " + equation + " '" + value_string + "'";
			}

			// " AND " goes after every row except the table's last row.
			if(i != searchTable.getRowCount() - 1)
			{
				where_clause = where_clause + " AND ";
			}
		}
		
		// With the two rows above the result is " WHERE USER_NAME LIKE '%abc%' AND USER_ID =
		// 'abc'"; an empty table leaves where_clause empty.
		if(where_clause.length() > 0)
		{
			where_clause = " WHERE " + where_clause;
		}

		// Disposing only after where_clause is complete lets a modal caller read the finished
		// clause as soon as the dialog closes.
		this.dispose();
	}
	
	public void jButton_cancel_actionPerformed(ActionEvent e)
	{
		this.dispose();
	}
	
	/**
	 * Chooses the value editor for the selected column. Columns with a fixed set of codes refill
	 * the value combo with code and label pairs and show it; every other column shows the text
	 * field.
	 */
	public void jComboBox_column_actionPerformed(ActionEvent e)
	{
		TableColumn tableColumn = (TableColumn)jComboBox_column.getSelectedItem();
		TableColumn value_column = null;
		
		if(tableColumn.column.equals("CONFERENCE_TYPE"))
		{
			jComboBox_value.removeAllItems();
			// The conference type offers a single choice, the conference service code from
			// DBUserLog.
			value_column = new TableColumn(DBUserLog.service_type_conference, SoftPhoneManagerFrame.rc_map.getProperty("static.conference.type.conference"));
			jComboBox_value.addItem(value_column);
			jTextField_value.setVisible(false);
			jComboBox_value.setVisible(true);
		}
		else if(tableColumn.column.equals("CHARGE_MODE"))
		{
			jComboBox_value.removeAllItems();
			value_column = new TableColumn(ConferenceDefinition.charge_manager, SoftPhoneManagerFrame.rc_map.getProperty("static.conference.charge_mode.manager"));
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(ConferenceDefinition.charge_member, SoftPhoneManagerFrame.rc_map.getProperty("static.conference.charge_mode.member"));
			jComboBox_value.addItem(value_column);
			jTextField_value.setVisible(false);
			jComboBox_value.setVisible(true);
		}
		else if(tableColumn.column.equals("CDR_TYPE"))
		{
			jComboBox_value.removeAllItems();
			value_column = new TableColumn(DBUserLog.cdr_type_caller, SoftPhoneManagerFrame.rc_map.getProperty("static.cdr_type.caller"));
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(DBUserLog.cdr_type_callee, SoftPhoneManagerFrame.rc_map.getProperty("static.cdr_type.callee"));
			jComboBox_value.addItem(value_column);
			jTextField_value.setVisible(false);
			jComboBox_value.setVisible(true);
		}
		else if(tableColumn.column.equals("CALL_TYPE"))
		{
			jComboBox_value.removeAllItems();
			value_column = new TableColumn(DBUserLog.call_type_messenger, SoftPhoneManagerFrame.rc_map.getProperty("static.call_type.messenger"));
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(DBUserLog.call_type_pstn, SoftPhoneManagerFrame.rc_map.getProperty("static.call_type.pstn"));
			jComboBox_value.addItem(value_column);
			jTextField_value.setVisible(false);
			jComboBox_value.setVisible(true);
		}
		else if(tableColumn.column.equals("SERVICE_TYPE"))
		{
			jComboBox_value.removeAllItems();
			value_column = new TableColumn(DBUserLog.service_type_voice, SoftPhoneManagerFrame.rc_map.getProperty("static.service_type.voice"));
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(DBUserLog.service_type_video, SoftPhoneManagerFrame.rc_map.getProperty("static.service_type.video"));
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(DBUserLog.service_type_conference, SoftPhoneManagerFrame.rc_map.getProperty("static.service_type.conference"));
			jComboBox_value.addItem(value_column);
			jTextField_value.setVisible(false);
			jComboBox_value.setVisible(true);
		}
		else if(tableColumn.column.equals("CFR_CODE"))
		{
			jComboBox_value.removeAllItems();
			value_column = new TableColumn(DBUserLog.FINISHED_BY_CALLER, SoftPhoneManagerFrame.rc_map.getProperty("static.cfr_code.caller"));
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(DBUserLog.FINISHED_BY_CALLEE, SoftPhoneManagerFrame.rc_map.getProperty("static.cfr_code.callee"));
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(DBUserLog.FINISHED_BY_ERROR, SoftPhoneManagerFrame.rc_map.getProperty("static.cfr_code.error"));
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(DBUserLog.FINISHED_BY_MANAGER, SoftPhoneManagerFrame.rc_map.getProperty("static.cfr_code.manager"));
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(DBUserLog.FINISHED_BY_SYSTEM, SoftPhoneManagerFrame.rc_map.getProperty("static.cfr_code.system"));
			jComboBox_value.addItem(value_column);
			jTextField_value.setVisible(false);
			jComboBox_value.setVisible(true);
		}
		else if(tableColumn.column.equals("CLASS"))
		{
			jComboBox_value.removeAllItems();
			// Alarm levels are turned into strings with String.valueOf, and their labels are fixed
			// English words rather than rc_map entries.
			value_column = new TableColumn(String.valueOf(Alarm.Critical), "Critical");
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(String.valueOf(Alarm.Major), "Major");
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(String.valueOf(Alarm.Minor), "Minor");
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(String.valueOf(Alarm.Warning), "Warning");
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(String.valueOf(Alarm.Info), "Info");
			jComboBox_value.addItem(value_column);
			jTextField_value.setVisible(false);
			jComboBox_value.setVisible(true);
		}
		else if(tableColumn.column.equals("SOURCE"))
		{
			jComboBox_value.removeAllItems();
			// Alarm sources use the same string as code and label.
			value_column = new TableColumn(Alarm.DBMS, Alarm.DBMS);
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(Alarm.GATEKEEPER, Alarm.GATEKEEPER);
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(Alarm.PROXY, Alarm.PROXY);
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(Alarm.MESSENGER, Alarm.MESSENGER);
			jComboBox_value.addItem(value_column);
			value_column = new TableColumn(Alarm.CONFERENCE, Alarm.CONFERENCE);
			jComboBox_value.addItem(value_column);
			jTextField_value.setVisible(false);
			jComboBox_value.setVisible(true);
		}
		else
		{
			// Columns without coded values, such as USER_ID or DURATION, fall back to free text.
			jTextField_value.setVisible(true);
			jComboBox_value.setVisible(false);
		}
	}
}
