/*
 * Lists conferences in an upper table and shows one conference's members and status text in tabs
 * below. Search sends a ConferenceQueryRequest over SoftPhoneManagerFrame.conferenceHandler and
 * clears the member table and status text; getConferenceUser asks the same handler for the members
 * of one conference key. Replies are not read here, and the two tables are public for code outside
 * the panel. Excel exports the list through its TableSorter model, and Monitor opens or focuses a
 * ConferenceMonitorDialog for the selected conference. The list table allows single selection and
 * reports changes to a ConferenceTableSelectionListener built with this panel.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.manager.ConferenceMonitorDialog;
import com.veldanor.messenger.manager.SoftPhoneManager;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;
import com.veldanor.messenger.manager.table.ConferenceListTable;
import com.veldanor.messenger.manager.table.ConferenceUserTable;
import com.veldanor.messenger.manager.table.TableSorter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

public class ConferenceListPanel extends JPanel {
	public String name;

    BorderLayout borderLayout1   = new BorderLayout();
    JPanel       jPanel1         = new JPanel();
    JButton      jButton_search  = new JButton();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JSplitPane    jSplitPane1  = new JSplitPane();
    JButton       jButton_excel  = new JButton();
    JTabbedPane   jTabbedPane1   = new JTabbedPane();
    JScrollPane   jScrollPane2   = new JScrollPane();
    public ConferenceUserTable conferenceUserTable = new ConferenceUserTable();
    JScrollPane jScrollPane1 = new JScrollPane();
    public ConferenceListTable conferenceListTable = new ConferenceListTable();
    JScrollPane jScrollPane3 = new JScrollPane();
    JTextArea jTextArea1_status = new JTextArea();
    JButton jButton_monitor = new JButton();


    /**Construct the panel*/
    public ConferenceListPanel() {
        // jbInit creates the components before OnInitDialog resizes and relabels them, so the
        // property labels replace the literals. Any exception is printed, and the panel keeps
        // whatever was built so far.
        try {
            jbInit();
            OnInitDialog();

			ListSelectionModel rowSM = conferenceListTable.getSelectionModel();
			conferenceListTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			ConferenceTableSelectionListener listener = new ConferenceTableSelectionListener(this);
			rowSM.addListSelectionListener(listener);

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    //Component initialization
    private void OnInitDialog() {
		// Search, Excel and Monitor all share the frame's button dimension; their labels come from
		// static.* keys with English fallbacks.
		Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();

		jButton_search.setPreferredSize(dimension);
		jButton_excel.setPreferredSize(dimension);
		jButton_monitor.setPreferredSize(dimension);

		jButton_search.setText(  SoftPhoneManagerFrame.getPropertyString("static.search",  "search"));
		jButton_excel.setText(   SoftPhoneManagerFrame.getPropertyString("static.excel",   "excel"));
		jButton_monitor.setText( SoftPhoneManagerFrame.getPropertyString("static.monitor", "monitor"));
    }
    //Component initialization
    private void jbInit() throws Exception  {
        // Monitor gets weightx 1.0 with a WEST anchor, so the spare width falls after it and the
        // three buttons stay packed at the left.
        this.setLayout(borderLayout1);
        jButton_search.setText("Search");
        jButton_search.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jButton_search_actionPerformed(e);
            }
        });
        jPanel1.setLayout(gridBagLayout1);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jSplitPane1.setBorder(null);
		jSplitPane1.setDividerSize(5);

        this.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                this_componentResized(e);
            }
        });
        jButton_excel.setText("Excel");
        jButton_excel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                jButton_excel_actionPerformed(actionEvent);
            }
        });
        jButton_monitor.setText("Monitor");
        jButton_monitor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                jButton_monitor_actionPerformed(actionEvent);
            }
        });
        this.add(jSplitPane1, BorderLayout.CENTER);
        this.add(jPanel1, BorderLayout.NORTH);
        jScrollPane1.getViewport().add(conferenceListTable, null);
        jScrollPane3.getViewport().add(jTextArea1_status, null);
        jScrollPane2.getViewport().add(conferenceUserTable, null);
        jSplitPane1.add(jScrollPane1, JSplitPane.TOP);
        // The bottom of the split is a tab pane: Member holds conferenceUserTable and Status holds
        // the text area.
        jSplitPane1.add(jTabbedPane1, JSplitPane.BOTTOM);
        jTabbedPane1.add(jScrollPane2, "Member");
        jTabbedPane1.add(jScrollPane3, "Status");
        jPanel1.add(jButton_search,        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        jPanel1.add(jButton_excel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        jPanel1.add(jButton_monitor, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        // This is the starting divider position; the first resize replaces it with half the
        // height.
        jSplitPane1.setDividerLocation(150);

    }

    /**
     * The member table and status text are cleared right after the query goes out, so nothing from
     * an earlier selection stays on screen.
     */
    public void jButton_search_actionPerformed(ActionEvent actionEvent) {
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.ConferenceQueryRequest);
        SoftPhoneManagerFrame.conferenceHandler.sendPacket(p_handler);
        conferenceUserTable.clear();
        conferenceUserTable.refresh();
        jTextArea1_status.setText("");
    }

    /**
     * Sends a ConferenceUserQueryRequest whose only payload is the conference key string.
     */
    public void getConferenceUser(String conference_key) {
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.ConferenceUserQueryRequest);
		p_handler.putString( conference_key );
        SoftPhoneManagerFrame.conferenceHandler.sendPacket(p_handler);
    }


	public void setString(String name) {
		this.name = name;
	}
	public String toString() {
		return this.name;
	}

    /**
     * For example, a split pane 300 pixels tall puts the divider at 150.
     */
    public void this_componentResized(ComponentEvent componentEvent) {
        jSplitPane1.setDividerLocation(jSplitPane1.getHeight()/2);
    }

    /**
     * The cast assumes the list table's model is a TableSorter. writeXLS produces the file and
     * runExcel gets its absolute path. A failed cast, write or launch is only printed.
     */
    public void jButton_excel_actionPerformed(ActionEvent actionEvent) {
        try {
            TableSorter model = (TableSorter)conferenceListTable.getModel();
            File xlsFile = model.writeXLS();
            SoftPhoneManager.runExcel(xlsFile.getAbsolutePath());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With no selection, nothing happens. Otherwise the view row is converted to a model row, and
     * that row's Vector gives the conference key from element 0 and the name from element 2. If
     * conferenceHandler already has a monitor for the key, that dialog is focused instead of
     * opening a second one.
     */
    public void jButton_monitor_actionPerformed(ActionEvent actionEvent) {
		int row = conferenceListTable.getSelectedRow();
		if(row < 0) return;

		row = conferenceListTable.convertRowIndexToModel(row);
		Vector v = (Vector)conferenceListTable.getDataVector().elementAt(row);
		String conference_key  = (String)v.elementAt(0);
		String conference_name = (String)v.elementAt(2);

		ConferenceMonitorDialog dlg  = SoftPhoneManagerFrame.conferenceHandler.getMonitor(conference_key);
		if(dlg != null) {
			dlg.requestFocus();
			return;
		}

		dlg = new ConferenceMonitorDialog(SoftPhoneManagerFrame.conferenceHandler, conference_key, conference_name);
		dlg.setVisible(true);
    }

}
