/*
 * Shows system events in a single-selection table above a wrapped message area, with buttons to
 * fetch, insert, delete, edit and send events. The constructor builds the layout in jbInit, then
 * applies localized labels and sizes in OnInitDialog, then attaches a
 * SystemEventTableSelectionListener so that choosing a row copies its message into the text area.
 * Fetch and delete only send request packets to SoftPhoneManagerFrame.gatekeeperHandler, while
 * send pushes the selected event through messengerHandler, and insert and edit open a modal
 * SystemEventDialog. Each row action first maps the selected view row to a model row and then
 * reads the DBSystemEvent from the table's data vector.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.database.DBSystemEvent;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;
import com.veldanor.messenger.manager.SystemEventDialog;
import com.veldanor.messenger.manager.table.SystemEventTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class SystemEventPanel extends JPanel {
    /**
     * Returned by toString and set only through setString, so the panel's text form is null until
     * setString has been called.
     */
    public String name;

    /**
     * Public because SystemEventTableSelectionListener reads rows from it directly, and every row
     * action reads the selected DBSystemEvent from its data vector.
     */
    public SystemEventTable table = new SystemEventTable();

    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel_button = new JPanel();
    JButton jButton_search = new JButton();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JSplitPane jSplitPane1 = new JSplitPane();
    JScrollPane jScrollPane1 = new JScrollPane();
    JButton jButton_insert = new JButton();
    JButton jButton_delete = new JButton();
    JButton jButton_edit = new JButton();
    JButton jButton_send = new JButton();
    JPanel jPanel2 = new JPanel();
    JScrollPane jScrollPane2 = new JScrollPane();
    JTextArea jTextArea_message = new JTextArea();
    BorderLayout borderLayout2 = new BorderLayout();
    /**
     * Created with an empty title. jbInit sets an English title, and OnInitDialog then replaces it
     * with the localized one.
     */
    TitledBorder titledBorder = new TitledBorder("");

    public SystemEventPanel() {
        try {
            jbInit();
            // OnInitDialog must run after jbInit because it overwrites the English labels that
            // jbInit sets. If any step throws, the exception is printed and the panel stays only
            // partly built.
            OnInitDialog();

            ListSelectionModel rowSM = table.getSelectionModel();
            // Single selection lets the listener and the delete, edit and send actions treat the
            // selection as exactly one row.
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            SystemEventTableSelectionListener listener = new
                SystemEventTableSelectionListener(this);
            rowSM.addListSelectionListener(listener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The second argument of each getPropertyString call is the fallback text. Only search and
     * insert take the shared button size, so delete, edit and send keep the fixed 80x25 set in
     * jbInit.
     */
    private void OnInitDialog() {
        Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();

        jButton_search.setPreferredSize(dimension);
        jButton_insert.setPreferredSize(dimension);

        jButton_search.setText(SoftPhoneManagerFrame.getPropertyString(
            "static.search", "search"));
        jButton_insert.setText(SoftPhoneManagerFrame.getPropertyString(
            "static.insert", "insert"));
        jButton_delete.setText(SoftPhoneManagerFrame.getPropertyString(
            "static.delete", "delete"));
        jButton_edit.setText(SoftPhoneManagerFrame.getPropertyString(
            "static.edit", "edit"));
        jButton_send.setText(SoftPhoneManagerFrame.getPropertyString(
            "static.send", "send"));
        titledBorder.setTitle(SoftPhoneManagerFrame.getPropertyString(
            "static.event.message", "message"));
    }

    private void jbInit() throws Exception {
        this.setLayout(borderLayout1);
        jButton_search.setText("Fetch");
        jButton_search.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_fetch_actionPerformed(e);
            }
        });
        jPanel_button.setLayout(gridBagLayout1);
        // A vertical split puts the event table on top and the titled message panel below.
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setBorder(null);
        jSplitPane1.setDividerSize(5);
        jSplitPane1.setLeftComponent(jScrollPane1);
        jSplitPane1.setRightComponent(jPanel2);
        // On every resize the divider is moved back to the middle by this_componentResized.
        this.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                this_componentResized(e);
            }
        });
        jButton_insert.setText("Insert");
        jButton_insert.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_insert_actionPerformed(e);
            }
        });
        jButton_delete.setPreferredSize(new Dimension(80, 25));
        jButton_delete.setText("Delete");
        jButton_delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_delete_actionPerformed(e);
            }
        });
        jButton_edit.setPreferredSize(new Dimension(80, 25));
        jButton_edit.setText("Edit");
        jButton_edit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_edit_actionPerformed(e);
            }
        });
        jButton_send.setPreferredSize(new Dimension(80, 25));
        jButton_send.setText("Send");
        jButton_send.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_send_actionPerformed(e);
            }
        });
        jPanel2.setLayout(borderLayout2);
        jPanel2.setBorder(titledBorder);
        titledBorder.setTitle("Message");
        titledBorder.setBorder(BorderFactory.createEtchedBorder());
        jScrollPane2.setHorizontalScrollBarPolicy(JScrollPane.
            HORIZONTAL_SCROLLBAR_NEVER);
        jTextArea_message.setLineWrap(true);
        jTextArea_message.setWrapStyleWord(true);
        this.add(jSplitPane1, BorderLayout.CENTER);
        jScrollPane2.getViewport().add(jTextArea_message);
        jScrollPane1.getViewport().add(table);
        // gridheight 2 makes search span two grid rows, while the other buttons sit in row 0 of
        // columns 1 to 4.
        jPanel_button.add(jButton_search,
                          new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0
                                                 , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                 new Insets(0, 0, 5, 5), 0, 0));
        jPanel_button.add(jButton_insert,
                          new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                                 , GridBagConstraints.CENTER,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 5, 5), 0, 0));
        jPanel_button.add(jButton_delete,
                          new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                                 , GridBagConstraints.CENTER,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 5, 5), 0, 0));
        jPanel_button.add(jButton_edit,
                          new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                                                 , GridBagConstraints.CENTER,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 5, 5), 0, 0));
        // Send is the only button with weightx 1.0, so it takes all spare width. With the WEST
        // anchor it stays next to Edit, and the whole row packs to the left.
        jPanel_button.add(jButton_send,
                          new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0
                                                 , GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 5, 5), 0, 0));
        this.add(jPanel_button, BorderLayout.NORTH);
        jPanel2.add(jScrollPane2, BorderLayout.CENTER);
        jSplitPane1.add(jScrollPane1, JSplitPane.TOP);
        jSplitPane1.add(jPanel2, JSplitPane.BOTTOM);
        // This starting position of 200 pixels lasts only until the first resize event, which sets
        // the divider to half the height.
        jSplitPane1.setDividerLocation(200);
    }

    // asks the gatekeeper for the system event list
    public void jButton_fetch_actionPerformed(ActionEvent actionEvent) {
        // The query packet carries only the command and no arguments.
        PacketHandler p_handler = new PacketHandler();

        p_handler.setCommand(NFProtocol.EventQueryRequest);

        SoftPhoneManagerFrame.gatekeeperHandler.sendPacket(p_handler);
    }

    public void setString(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public void this_componentResized(ComponentEvent componentEvent) {
        // Example: a split pane 500 pixels high gets its divider at 250, so the table and the
        // message area share the height equally after each resize.
        jSplitPane1.setDividerLocation(jSplitPane1.getHeight() / 2);
    }

    public void jButton_insert_actionPerformed(ActionEvent e) {
        // Opens a modal dialog with no event set, which blocks until it is closed. This method
        // does not reload the table afterwards.
        SystemEventDialog dlg = new SystemEventDialog(SoftPhoneManagerFrame.
            frame, "Event Dialog",
            true);
        dlg.setVisible(true);
    }

    public void jButton_delete_actionPerformed(ActionEvent e) {
        int row = table.getSelectedRow();
        // A value of -1 means no row is selected, and the button then does nothing.
        if (row == -1) {
            return;
        }

        // The view may be sorted, so view row 0 may be model row 3. Indexing the data vector with
        // the view index would pick the wrong event.
        row = table.convertRowIndexToModel(row);
        DBSystemEvent event = (DBSystemEvent) table.getDataVector().elementAt(
            row);
        // Any answer other than Yes, including closing the dialog, returns before any packet is
        // built.
        if (JOptionPane.showConfirmDialog(SystemEventPanel.this, "Delete " +
                                          event.title, "Event Panel",
                                          JOptionPane.YES_NO_OPTION) !=
            JOptionPane.YES_OPTION) {
            return;
        }

        PacketHandler p_handler = new PacketHandler();
        p_handler.setCommand(NFProtocol.EventDeleteRequest);
        // Only the event key is sent to identify the event. The row is not removed from the table
        // here.
        p_handler.putString(event.key);
        SoftPhoneManagerFrame.gatekeeperHandler.sendPacket(p_handler);
    }

    public void jButton_edit_actionPerformed(ActionEvent e) {
        int row = table.getSelectedRow();
        if (row == -1) {
            return;
        }

        row = table.convertRowIndexToModel(row);
        DBSystemEvent event = (DBSystemEvent) table.getDataVector().elementAt(
            row);
        SystemEventDialog dlg = new SystemEventDialog(SoftPhoneManagerFrame.
            frame, "Event Dialog",
            true);
        // The dialog receives the DBSystemEvent object taken from the table's data vector.
        dlg.setEvent(event);
        dlg.setVisible(true);
    }

    public void jButton_send_actionPerformed(ActionEvent e) {
        int row = table.getSelectedRow();
        if (row == -1) {
            return;
        }

        row = table.convertRowIndexToModel(row);
        DBSystemEvent event = (DBSystemEvent) table.getDataVector().elementAt(
            row);

        PacketHandler p_handler = new PacketHandler();
        // The payload order is sender, title, message, and the receiving side reads the strings in
        // that order. This packet goes through messengerHandler, not gatekeeperHandler.
        p_handler.setCommand(NFProtocol.SystemEventIndication);
        p_handler.putString(event.sender);
        p_handler.putString(event.title);
        p_handler.putString(event.message);

        SoftPhoneManagerFrame.messengerHandler.sendPacket(p_handler);
    }

}
