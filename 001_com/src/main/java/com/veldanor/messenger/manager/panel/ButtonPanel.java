/*
 * Edits the list of buttons held by the gatekeeper. Fetch sends a ButtonListRequest; Insert, Edit,
 * Delete, Up and Down change only the local DBButtonTable until Update sends the whole list back
 * in one ButtonUpdateRequest. Replies are not read here, and the table is public so code outside
 * the panel can reach its rows. The constructor builds the layout, replaces the default labels
 * with property strings, then installs a single-selection listener that shows the selected
 * button's SQL and interval in the read-only lower pane. Row order in the table is the order sent
 * on Update, which is what Up and Down change.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.database.DBButton;
import com.veldanor.messenger.manager.ButtonDialog;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;
import com.veldanor.messenger.manager.table.DBButtonTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class ButtonPanel extends JPanel {
	public String name;

	/**
	 * Rows are DBButton objects in its data vector; every handler below and
	 * ButtonTableSelectionListener index that vector by row.
	 */
	public DBButtonTable table = new DBButtonTable();

	BorderLayout   borderLayout1   = new BorderLayout();
	JPanel         jPanel1         = new JPanel();
	JButton        jButton_search  = new JButton();
	GridBagLayout  gridBagLayout1  = new GridBagLayout();
	JSplitPane     jSplitPane1     = new JSplitPane();
	JScrollPane    jScrollPane1    = new JScrollPane();
	JButton        jButton_insert  = new JButton();
	JButton        jButton_delete  = new JButton();
	JButton        jButton_edit    = new JButton();
	JButton        jButton_record  = new JButton();
	JPanel         jPanel2         = new JPanel();
	JLabel         jLabel_intervals = new JLabel();
	JScrollPane    jScrollPane2    = new JScrollPane();
	JTextArea      jTextArea_sql     = new JTextArea();
	GridBagLayout  gridBagLayout2  = new GridBagLayout();
	JTextField     jTextField_intervals = new JTextField();
	JLabel         jLabel_intervals_description  = new JLabel();
	JButton        jButton_down    = new JButton();
	JButton        jButton_up      = new JButton();
	/**
	 * Its title starts as SQL in jbInit and is replaced in OnInitDialog by the static.button.sql
	 * property string.
	 */
	TitledBorder   titledBorder  = new TitledBorder("");

	/**
	 * Standalone harness: stores the panel in the static SoftPhoneManagerFrame.buttonPanel field
	 * before showing it in a 600x400 dialog.
	 */
	public static void main(String[] args) {
		JDialog dlg = new JDialog();
		ButtonPanel panel = new ButtonPanel();
		SoftPhoneManagerFrame.buttonPanel = panel;
		dlg.getContentPane().add(panel);
		dlg.setSize(600,400);
		dlg.setVisible(true);
	}

	public ButtonPanel() {
		// Order matters: jbInit must create the components before OnInitDialog relabels them, and
		// running OnInitDialog second lets the property strings replace the literal labels. Any
		// exception is only printed, and the panel keeps whatever was built so far.
		try {
			jbInit();
			OnInitDialog();
			// The listener sits on the table's own selection model, so it also fires when Up and
			// Down move the selection.
			ListSelectionModel rowSM = table.getSelectionModel();
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			ButtonTableSelectionListener listener = new ButtonTableSelectionListener(this);
			rowSM.addListSelectionListener(listener);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only search and insert take the shared button dimension; the other buttons keep the 80x25
	 * size set in jbInit. Each label comes from a static.* property key paired with a
	 * plain-English fallback.
	 */
	private void OnInitDialog() {
		Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
		jButton_search.setPreferredSize(dimension);
		jButton_insert.setPreferredSize(dimension);

		jButton_search.setText(SoftPhoneManagerFrame.getPropertyString ("static.search",  "search"));
		jButton_insert.setText(SoftPhoneManagerFrame.getPropertyString  ("static.insert",   "insert"));
		jButton_delete.setText(SoftPhoneManagerFrame.getPropertyString  ("static.delete",   "delete"));
		jButton_edit.setText(SoftPhoneManagerFrame.getPropertyString    ("static.edit",  "edit"));
		jButton_record.setText(SoftPhoneManagerFrame.getPropertyString  ("static.record",  "record"));
		jButton_up.setText(SoftPhoneManagerFrame.getPropertyString      ("static.up",      "up"));
		jButton_down.setText(SoftPhoneManagerFrame.getPropertyString    ("static.down",    "down"));

		titledBorder.setTitle(SoftPhoneManagerFrame.getPropertyString   ("static.button.sql",   "sql"));
		jLabel_intervals.setText(SoftPhoneManagerFrame.getPropertyString      ("static.button.intervals",   "intervals"));
		jLabel_intervals_description.setText(SoftPhoneManagerFrame.getPropertyString ("static.button.intervals.description",   "seconds"));
	}

	/**
	 * Top row: search in column 0, record in column 1 with weightx 1.0 so it takes the spare
	 * width, then insert, delete, edit, up and down. Below it, a vertical split holds the table on
	 * top and the SQL and interval pane underneath.
	 */
	private void jbInit() throws Exception {
		this.setLayout(borderLayout1);
		jButton_search.setText("Fetch");
		jButton_search.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_fetch_actionPerformed(e);
			}
		});
		jPanel1.setLayout(gridBagLayout1);
		jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jSplitPane1.setBorder(null);
		jSplitPane1.setDividerSize(5);
		jSplitPane1.setLeftComponent(jScrollPane1);
		jSplitPane1.setRightComponent(jPanel2);
		this.addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				this_componentResized(e);
			}
		});
		jButton_insert.setText("Insert");
		jButton_insert.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_insert_actionPerformed(e);
			}
		});
		jButton_delete.setPreferredSize(new Dimension(80, 25));
		jButton_delete.setText("Delete");
		jButton_delete.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_delete_actionPerformed(e);
			}
		});
		jButton_edit.setPreferredSize(new Dimension(80, 25));
		jButton_edit.setText("Edit");
		jButton_edit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_edit_actionPerformed(e);
			}
		});
		jButton_record.setPreferredSize(new Dimension(80, 25));
		jButton_record.setText("Update");
		jButton_record.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_update_actionPerformed(e);
			}
		});
		jLabel_intervals.setText("Interval");
		jPanel2.setLayout(gridBagLayout2);
		jLabel_intervals_description.setText("seconds (Interval)");
		jButton_down.setPreferredSize(new Dimension(80, 25));
		jButton_down.setText("Down");
		jButton_down.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_down_actionPerformed(e);
			}
		});
		jButton_up.setPreferredSize(new Dimension(80, 25));
		jButton_up.setText("Up");
		jButton_up.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_up_actionPerformed(e);
			}
		});
		// Both detail fields are read-only, because they only mirror the selected row.
		jTextArea_sql.setEditable(false);
		jTextArea_sql.setLineWrap(true);
		jTextArea_sql.setWrapStyleWord(true);
		jTextField_intervals.setEditable(false);
		jTextField_intervals.setBackground(Color.WHITE);
		jPanel2.setBorder(titledBorder);
		titledBorder.setTitle("SQL");
		titledBorder.setBorder(BorderFactory.createEtchedBorder());
		jScrollPane2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPane2.getViewport().add(jTextArea_sql, null);
		jScrollPane1.getViewport().add(table, null);
		jSplitPane1.add(jScrollPane1, JSplitPane.TOP);
		jSplitPane1.add(jPanel2, JSplitPane.BOTTOM);
		// The SQL area spans all three columns with weight 1.0 both ways, so it takes the free
		// space. Row 2 holds the label, the field (padded 100 wide and 5 high) and the unit label.
		jPanel2.add(jScrollPane2, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jPanel2.add(jLabel_intervals, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		jPanel2.add(jTextField_intervals,  new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 100, 5));
		jPanel2.add(jLabel_intervals_description,  new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		this.add(jPanel1, BorderLayout.NORTH);
		this.add(jSplitPane1, BorderLayout.CENTER);
		jPanel1.add(jButton_search, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel1.add(jButton_insert, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel1.add(jButton_delete, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel1.add(jButton_edit, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel1.add(jButton_up, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		jPanel1.add(jButton_down, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		jPanel1.add(jButton_record, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		// This is only the starting split; the first resize moves the divider to half the height.
		jSplitPane1.setDividerLocation(200);
	}

	public void jButton_fetch_actionPerformed(ActionEvent actionEvent) {
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.ButtonListRequest);
		SoftPhoneManagerFrame.gatekeeperHandler.sendPacket(p_handler);
	}

	public void setString(String name) {
		this.name = name;
	}
	public String toString() {
		return this.name;
	}

	/**
	 * Keeps the split even on every resize; for example, a 400-pixel-high split pane puts the
	 * divider at 200.
	 */
	public void this_componentResized(ComponentEvent componentEvent) {
		jSplitPane1.setDividerLocation(jSplitPane1.getHeight()/2);
	}

	/**
	 * The dialog is modal, so setVisible blocks until it closes. A row is added only when the
	 * dialog returns a button and recordFlag is set, so a cancelled dialog changes nothing.
	 * Nothing reaches the server until Update.
	 */
	public void jButton_insert_actionPerformed(ActionEvent e) {
		ButtonDialog dlg = new ButtonDialog(null, "Button Insert", true, null);
		dlg.setVisible(true);
		DBButton button  = dlg.getButton();
		if(button == null) return;
		if (!dlg.recordFlag) return;

		table.addElement(button);
		table.refresh();
	}

	/**
	 * A selection of -1 means nothing is selected. Otherwise the DBButton at that row is taken and
	 * removeElement drops its first occurrence from the vector.
	 */
	public void jButton_delete_actionPerformed(ActionEvent e) {
	    int row = table.getSelectedRow();
	    if(row == -1) return;
	    DBButton button = (DBButton)table.getDataVector().elementAt(row);
	    table.getDataVector().removeElement(button);
	    table.refresh();
	}

	/**
	 * The old type is saved before the modal dialog runs, so it can be compared with the type of
	 * the button the dialog returns; a null result leaves the row where it is.
	 */
	public void jButton_edit_actionPerformed(ActionEvent e) {
	    int row = table.getSelectedRow();
	    if(row == -1) return;
	    DBButton button = (DBButton)table.getDataVector().elementAt(row);

	    String type      = button.type;

	    ButtonDialog dlg = new ButtonDialog(null, "Button Edit", true, button);
	    dlg.setVisible(true);
	    button  = dlg.getButton();
	    if(button == null) return;

	    // a changed type moves the button to the end of the list
	    if(!button.type.equals(type)) {
            table.getDataVector().removeElement(button);
	        table.addElement(button);
	    }
        table.refresh();
	}

	/**
	 * Writes every row in current order, seven fields per row: name, type, position, url, sql and
	 * intervals as strings, then the image as bytes. Two rows give 14 fields in sequence; an empty
	 * table sends the command alone.
	 */
	public void jButton_update_actionPerformed(ActionEvent e) {
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.ButtonUpdateRequest);

		for(int i=0; i<table.getDataVector().size(); i++) {
			DBButton button = (DBButton)table.getDataVector().elementAt(i);
			p_handler.putString( button.name );
			p_handler.putString( button.type );
			p_handler.putString( button.position );
			p_handler.putString( button.url );
			p_handler.putString( button.sql );
			p_handler.putString( button.intervals );
			p_handler.putBytes( button.getImage()  );
		}

		SoftPhoneManagerFrame.gatekeeperHandler.sendPacket(p_handler);
	}

	/**
	 * The check row < 1 rejects both no selection (-1) and the top row (0). For example, row 3 is
	 * moved to index 2 and the selection follows it, so repeated presses keep moving the same
	 * button.
	 */
	public void jButton_up_actionPerformed(ActionEvent e) {
	    int row = table.getSelectedRow();
	    if(row < 1) return;
	    table.moveRow(row, row, row-1);
	    table.setRowSelectionInterval(row-1, row-1);
	}

	/**
	 * Stops at the last row. With 5 rows, row 4 returns at once, while row 3 is moved to 4 and the
	 * selection follows it.
	 */
	public void jButton_down_actionPerformed(ActionEvent e) {
	    int row = table.getSelectedRow();
	    if(row == -1) return;
	    if(row >= table.getRowCount() -1) return;
	    table.moveRow(row, row, row+1);
	    table.setRowSelectionInterval(row+1, row+1);
	}

}
