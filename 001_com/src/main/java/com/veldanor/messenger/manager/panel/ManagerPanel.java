/*
 * Lists managers in a ManagerTable under a row of Search, Insert, Delete, Edit, Status and Excel
 * buttons. Search and Delete build packets and send them through
 * SoftPhoneManagerFrame.gatekeeperHandler. Insert and Edit open a ManagerDialog on
 * SoftPhoneManagerFrame.frame, and Edit first loads the selected row's DBManagerInfo into it.
 * insertManager and updateManager are public senders that take a filled DBManagerInfo and send it
 * to the same handler. Status opens a ManagerStatusDialog and publishes it in a static field of
 * SoftPhoneManagerFrame while it is shown, and Excel exports the table model to a file and opens
 * it.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.database.DBManagerInfo;
import com.veldanor.messenger.manager.ManagerDialog;
import com.veldanor.messenger.manager.ManagerStatusDialog;
import com.veldanor.messenger.manager.SoftPhoneManager;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;
import com.veldanor.messenger.manager.table.ManagerTable;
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

public class ManagerPanel extends JPanel {
    /**
     * Display name returned by toString; it stays null until setString is called.
     */
    public String name;
    BorderLayout borderLayout1 = new BorderLayout();
    JScrollPane jScrollPane1 = new JScrollPane();
    JPanel jPanel1 = new JPanel();
    JButton jButton_search = new JButton();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    /**
     * Its data vector is read as DBManagerInfo rows by Delete and Edit, indexed by model row.
     */
    public ManagerTable table = new ManagerTable();
    public JButton jButton_insert = new JButton();
    public JButton jButton_edit = new JButton();
    public JButton jButton_delete = new JButton();
    JButton jButton_status = new JButton();
    JButton jButton_excel = new JButton();

    public ManagerPanel() {
        // Single selection makes Delete and Edit act on exactly one row. An exception during setup
        // is printed and construction continues; if jbInit or OnInitDialog throws, the
        // selection-mode call is skipped as well.
        try {
            jbInit();
            OnInitDialog();
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after jbInit, so the looked-up labels and the shared button size replace the English
     * texts set there. Each lookup passes a lowercase English word as its second argument.
     */
    private void OnInitDialog() {
        Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
        jButton_search.setPreferredSize(dimension);
        jButton_insert.setPreferredSize(dimension);
        jButton_delete.setPreferredSize(dimension);
        jButton_edit.setPreferredSize(dimension);
        jButton_excel.setPreferredSize(dimension);
        jButton_status.setPreferredSize(dimension);

        jButton_search.setText(SoftPhoneManagerFrame.getPropertyString("static.search", "search"));
        jButton_delete.setText(SoftPhoneManagerFrame.getPropertyString("static.delete", "delete"));
        jButton_excel.setText(SoftPhoneManagerFrame.getPropertyString("static.excel", "excel"));
        jButton_edit.setText(SoftPhoneManagerFrame.getPropertyString("static.edit", "edit"));
        jButton_insert.setText(SoftPhoneManagerFrame.getPropertyString("static.insert", "insert"));
        jButton_status.setText(SoftPhoneManagerFrame.getPropertyString("static.status", "status"));
    }

    /**
     * Puts the scroll pane holding the table in the center and the button strip in the north. The
     * strip is a one-row grid with buttons in columns 0 to 5, in the order Search, Insert, Delete,
     * Edit, Status, Excel.
     */
    private void jbInit() throws Exception {
        this.setLayout(borderLayout1);
        jButton_search.setText("Search");
        jButton_search.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                jButton_search_actionPerformed(actionEvent);
            }
        });
        jPanel1.setLayout(gridBagLayout1);
        jButton_insert.setText("Insert");
        jButton_insert.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                jButton_insert_actionPerformed(actionEvent);
            }
        });
        jButton_edit.setText("Edit");
        jButton_edit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                jButton_edit_actionPerformed(actionEvent);
            }
        });
        jButton_delete.setText("Delete");
        jButton_delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                jButton_delete_actionPerformed(actionEvent);
            }
        });
        jButton_status.setText("Status");
        jButton_status.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_status_actionPerformed(e);
            }
        });
        jButton_excel.setText("Excel");
        jButton_excel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_excel_actionPerformed(e);
            }
        });
        this.add(jScrollPane1, BorderLayout.CENTER);
        this.add(jPanel1, BorderLayout.NORTH);
        jScrollPane1.getViewport().add(table);
        jPanel1.add(jButton_search,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 5, 5), 0, 0));
        jPanel1.add(jButton_insert,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 5, 5), 0, 0));
        jPanel1.add(jButton_delete,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 5, 5), 0, 0));
        jPanel1.add(jButton_edit,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 5, 5), 0, 0));
        jPanel1.add(jButton_status,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 5, 5), 0, 0));
        // Excel alone has weightx 1.0 and anchor WEST, so it absorbs the spare width while staying
        // next to Status, keeping all six buttons packed at the left.
        jPanel1.add(jButton_excel,
                new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 5, 5), 0, 0));
    }

    /**
     * Clears and repaints the table before sending ManagerQueryRequest, so old rows are gone even if
     * no reply comes.
     */
    public void jButton_search_actionPerformed(ActionEvent actionEvent) {
        table.clear();
        table.refresh();
        PacketHandler p_handler = new PacketHandler();
        p_handler.setCommand(NFProtocol.ManagerQueryRequest);
        SoftPhoneManagerFrame.gatekeeperHandler.sendPacket(p_handler);
    }

    public void setString(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Opens an empty ManagerDialog for a new manager; the method sends nothing itself.
     */
    public void jButton_insert_actionPerformed(ActionEvent actionEvent) {
        ManagerDialog dlg = new ManagerDialog(SoftPhoneManagerFrame.frame,
                "Manager Dialog", true);
        dlg.setVisible(true);
    }

    /**
     * Does nothing when no row is selected (-1). The manager is removed only after a Yes in the
     * confirm dialog, and only the user string is sent, with ManagerDeleteRequest.
     */
    public void jButton_delete_actionPerformed(ActionEvent actionEvent) {
        if (table.getSelectedRow() == -1) {
            return;
        }
        // Converts the selected view row to a model row before indexing the data vector, because
        // the view order can differ from the model order. If sorting shows model row 3 first,
        // selecting the top row yields 3.
        int row = table.convertRowIndexToModel(table.getSelectedRow());
        DBManagerInfo managerInfo = (DBManagerInfo) table.getDataVector().
                elementAt(row);
        // Only YES_OPTION proceeds; No or closing the dialog returns without sending.
        if (JOptionPane.showConfirmDialog(this,
                "Delete Manager : " + managerInfo.user, "Manager Dialog",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        PacketHandler p_handler = new PacketHandler();
        p_handler.setCommand(NFProtocol.ManagerDeleteRequest);
        p_handler.putString(managerInfo.user);
        SoftPhoneManagerFrame.gatekeeperHandler.sendPacket(p_handler);
    }

    /**
     * Follows the same selection rule as Delete: nothing happens without a selected row, and the
     * view row is mapped to the model before the DBManagerInfo is read. That record object is
     * handed to the dialog through setManager before the dialog is shown.
     */
    public void jButton_edit_actionPerformed(ActionEvent actionEvent) {
        if (table.getSelectedRow() == -1) {
            return;
        }
        int row = table.convertRowIndexToModel(table.getSelectedRow());
        DBManagerInfo managerInfo = (DBManagerInfo) table.getDataVector().
                elementAt(row);
        ManagerDialog dlg = new ManagerDialog(SoftPhoneManagerFrame.frame,
                "Manager Dialog", true);
        dlg.setManager(managerInfo);
        dlg.setVisible(true);
    }

    /**
     * ManagerInsertRequest with seven strings in a fixed order: user, password, name, level, tel,
     * mail, alarm. updateManager uses the same order with ManagerUpdateRequest, and the receiver
     * reads them by position.
     */
    public void insertManager(DBManagerInfo managerInfo) {
        PacketHandler p_handler = new PacketHandler();
        p_handler.setCommand(NFProtocol.ManagerInsertRequest);
        p_handler.putString(managerInfo.user);
        p_handler.putString(managerInfo.password);
        p_handler.putString(managerInfo.name);
        p_handler.putString(managerInfo.level);
        p_handler.putString(managerInfo.tel);
        p_handler.putString(managerInfo.mail);
        p_handler.putString(managerInfo.alarm);
        SoftPhoneManagerFrame.gatekeeperHandler.sendPacket(p_handler);
    }

    /**
     * Sends the same seven fields in the same order as insertManager and differs only in the
     * command, so keep both field lists in step.
     */
    public void updateManager(DBManagerInfo managerInfo) {
        PacketHandler p_handler = new PacketHandler();
        p_handler.setCommand(NFProtocol.ManagerUpdateRequest);
        p_handler.putString(managerInfo.user);
        p_handler.putString(managerInfo.password);
        p_handler.putString(managerInfo.name);
        p_handler.putString(managerInfo.level);
        p_handler.putString(managerInfo.tel);
        p_handler.putString(managerInfo.mail);
        p_handler.putString(managerInfo.alarm);
        SoftPhoneManagerFrame.gatekeeperHandler.sendPacket(p_handler);
    }

    /**
     * Publishes the dialog in SoftPhoneManagerFrame.managerStatusDialog before showing it, and
     * sets that field back to null after setVisible returns. The field therefore refers to the
     * dialog only around the time it is displayed.
     */
    public void jButton_status_actionPerformed(ActionEvent e) {
        ManagerStatusDialog dlg = new ManagerStatusDialog(SoftPhoneManagerFrame.frame,
                "Login Status Dialog",
                true);
        SoftPhoneManagerFrame.managerStatusDialog = dlg;

        dlg.setVisible(true);

        SoftPhoneManagerFrame.managerStatusDialog = null;

    }

    /**
     * Casts the table model to TableSorter, has it write an XLS file and opens that file's
     * absolute path with SoftPhoneManager.runExcel. Any exception, including a failed cast or
     * write, is printed and the click has no further effect.
     */
    public void jButton_excel_actionPerformed(ActionEvent actionEvent) {
        try {
            TableSorter model = (TableSorter) table.getModel();
            File xlsFile = model.writeXLS();
            SoftPhoneManager.runExcel(xlsFile.getAbsolutePath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
