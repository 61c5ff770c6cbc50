/*
 * Lists messenger users in a MessengerUserTable under Search and Excel buttons. Search empties the
 * table and asks for fresh rows through SoftPhoneManagerFrame.messengerHandler, not the gatekeeper
 * handler used by the manager list. Excel exports the table model to an XLS file and opens it.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.manager.SoftPhoneManager;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;
import com.veldanor.messenger.manager.table.MessengerUserTable;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MessengerUserPanel extends JPanel {
    /**
     * Label returned by toString; null until setString is called.
     */
    public String name;
    BorderLayout borderLayout1 = new BorderLayout();
    JScrollPane jScrollPane1 = new JScrollPane();
    JPanel jPanel1 = new JPanel();
    JButton jButton_search = new JButton();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    public MessengerUserTable table = new MessengerUserTable();
    JButton jButton_excel = new JButton();

    public MessengerUserPanel() {
        // jbInit runs first so OnInitDialog can overwrite its English texts; an exception is
        // printed and the panel is still constructed.
        try {
            jbInit();
            OnInitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the English button texts with strings looked up by key and gives both buttons the
     * shared size from SoftPhoneManagerFrame.getButtonDimension.
     */
    private void OnInitDialog() {
        Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
        jButton_search.setPreferredSize(dimension);
        jButton_excel.setPreferredSize(dimension);

        jButton_search.setText(SoftPhoneManagerFrame.getPropertyString("static.search", "search"));
        jButton_excel.setText(SoftPhoneManagerFrame.getPropertyString("static.excel", "excel"));
    }

    /**
     * The table in a scroll pane fills the center; the north strip holds Search in column 0 and
     * Excel in column 1.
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
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 5, 5), 0, 0));
        // weightx 1.0 with anchor WEST lets Excel take the spare width while both buttons stay at
        // the left edge.
        jPanel1.add(jButton_excel,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 5, 5), 0, 0));
    }

    /**
     * Clears and repaints the table before sending MessengerUserQueryRequest with no payload, so old
     * rows are gone even if no reply comes.
     */
    public void jButton_search_actionPerformed(ActionEvent actionEvent) {
        table.clear();
        table.refresh();
        PacketHandler p_handler = new PacketHandler();
        p_handler.setCommand(NFProtocol.MessengerUserQueryRequest);
        SoftPhoneManagerFrame.messengerHandler.sendPacket(p_handler);
    }

    public void setString(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Casts the table model to TableSorter, writes it to an XLS file and opens the file's absolute
     * path with SoftPhoneManager.runExcel. Any exception is printed and nothing else happens.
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
