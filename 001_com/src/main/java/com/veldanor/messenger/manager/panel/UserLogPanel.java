/*
 * Lets the user query the user log and export the result. Search opens a modal SearchDialog,
 * builds a SELECT statement on SP_USER_LOG from the dialog's where_clause, clears the table and
 * sends the statement to the gatekeeper as a UserLogQueryRequest. Excel writes the table's sorted
 * model to a spreadsheet file and opens it with SoftPhoneManager.runExcel. As in the other panels,
 * jbInit builds the layout and OnInitDialog then applies localized labels and the shared button
 * size.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.manager.SearchDialog;
import com.veldanor.messenger.manager.SoftPhoneManager;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;
import com.veldanor.messenger.manager.table.TableSorter;
import com.veldanor.messenger.manager.table.UserLogTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class UserLogPanel extends JPanel {
    public String name;

    BorderLayout borderLayout1 = new BorderLayout();
    JScrollPane jScrollPane1 = new JScrollPane();
    JPanel jPanel1 = new JPanel();
    JButton jButton_search = new JButton();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    /**
     * Public so code outside the panel can reach the table. The Excel export expects its model to
     * be a TableSorter.
     */
    public UserLogTable table = new UserLogTable();
    JButton jButton_excel = new JButton();

    public UserLogPanel() {
        try {
            jbInit();
            // Runs after jbInit so the localized labels replace "Search" and "Excel". Any setup
            // exception is printed.
            OnInitDialog();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void OnInitDialog() {
        Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();

        jButton_search.setPreferredSize(dimension);
        jButton_excel.setPreferredSize(dimension);

        jButton_search.setText(SoftPhoneManagerFrame.getPropertyString(
            "static.search", "search"));
        jButton_excel.setText(SoftPhoneManagerFrame.getPropertyString(
            "static.excel", "excel"));
    }

    private void jbInit() throws Exception {
        this.setLayout(borderLayout1);
        jButton_search.setText("Search");
        jButton_search.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                jButton_search_actionPerformed(actionEvent);
            }
        });
        jPanel1.setLayout(gridBagLayout1);
        jButton_excel.setText("Excel");
        jButton_excel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                jButton_excel_actionPerformed(actionEvent);
            }
        });
        this.add(jScrollPane1, BorderLayout.CENTER);
        this.add(jPanel1, BorderLayout.NORTH);
        jScrollPane1.getViewport().add(table);
        jPanel1.add(jButton_search,
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                           , GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 5, 5), 0, 0));
        // Excel is the only button with weightx 1.0. It takes the spare width, and with the WEST
        // anchor both buttons sit at the left.
        jPanel1.add(jButton_excel,
                    new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                                           , GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 5, 5), 0, 0));
    }

    // builds the user log query from the search dialog and sends it to the gatekeeper
    public void jButton_search_actionPerformed(ActionEvent actionEvent) {
        // Because the dialog is modal, setVisible blocks until it closes, so where_clause can be
        // read immediately afterwards.
        SearchDialog dialog = new SearchDialog(SoftPhoneManagerFrame.frame, "User Log Search", true);
        dialog.setVisible(true);

        // A null where_clause ends the action without touching the table or sending anything.
        if(dialog.where_clause == null)
        	return;

        String sql = "SELECT * FROM SP_USER_LOG";
        // An empty clause queries the whole table. A non-empty clause is appended with no
        // separator, so it must supply its own leading space and keyword, as in " WHERE a=1",
        // which gives "SELECT * FROM SP_USER_LOG WHERE a=1".
        if(dialog.where_clause.length() > 0)
        	sql += dialog.where_clause;

        // Empties and redraws the table before the request is sent.
        table.clear();
        table.refresh();

        PacketHandler p_handler = new PacketHandler();
        p_handler.setCommand(NFProtocol.UserLogQueryRequest);
        // The full SQL text is the packet's only string argument.
        p_handler.putString(sql);

        SoftPhoneManagerFrame.gatekeeperHandler.sendPacket(p_handler);
    }

    public void setString(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public void jButton_excel_actionPerformed(ActionEvent actionEvent) {
        try {
            // This cast assumes the table's model is a TableSorter. A failed cast, a write error
            // or a launch error is printed, and no spreadsheet is opened.
            TableSorter model = (TableSorter) table.getModel();
            File xlsFile = model.writeXLS();
            // runExcel receives the absolute path of the file written by writeXLS.
            SoftPhoneManager.runExcel(xlsFile.getAbsolutePath());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
