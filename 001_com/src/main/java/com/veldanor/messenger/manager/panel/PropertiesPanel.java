/*
 * Shows server properties as free text in a scrollable text area. Search requests them and Record
 * sends the edited text back. Both go through the public managerHandler, which must be assigned
 * before either button is used. addFilePanel adds a FilePanel at the bottom and makes Search also
 * request the file folder settings.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.manager.ManagerChannelHandler;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PropertiesPanel extends JPanel {
    public String name;
    /**
     * Connection used for every send in this panel; nothing here assigns it, so it must be set
     * from outside before Search or Record is clicked.
     */
    public ManagerChannelHandler managerHandler;
    /**
     * Null until addFilePanel runs.
     */
    public FilePanel filePanel;
    BorderLayout borderLayout1 = new BorderLayout();
    JScrollPane jScrollPane1 = new JScrollPane();
    JPanel jPanel1 = new JPanel();
    JButton jButton_search = new JButton();
    public JButton jButton_record = new JButton();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    public JTextArea jTextArea_description = new JTextArea();

    public PropertiesPanel() {
        // jbInit runs first, then OnInitDialog overwrites its button texts; exceptions are printed
        // and construction continues.
        try {
            jbInit();
            OnInitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives Search and Record the shared button size and replaces their English texts with strings
     * looked up by key.
     */
    private void OnInitDialog() {
        Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
        jButton_search.setPreferredSize(dimension);
        jButton_record.setPreferredSize(dimension);

        jButton_search.setText(SoftPhoneManagerFrame.getPropertyString("static.search", "search"));
        jButton_record.setText(SoftPhoneManagerFrame.getPropertyString("static.record", "record"));
    }

    /**
     * Once this has been called, filePanel is non-null, so Search also sends FileFolderRequest.
     */
    public void addFilePanel() {
        filePanel = new FilePanel();
        this.add(filePanel, BorderLayout.SOUTH);
    }

    /**
     * The text area sits in a scroll pane in the center and the button strip in the north. Record
     * is added first but placed in column 1, with Search in column 0, so Search shows on the left.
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
        jButton_record.setText("Record");
        jButton_record.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_update_actionPerformed(e);
            }
        });
        this.add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(jTextArea_description);
        this.add(jPanel1, BorderLayout.NORTH);
        // weightx 1.0 and anchor WEST let Record take the spare width while staying beside Search.
        jPanel1.add(jButton_record,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 5, 5), 0, 0));
        jPanel1.add(jButton_search,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 5, 5), 0, 0));
    }

    /**
     * Blanks the text area before asking for properties, so old text is not shown while the reply
     * is pending.
     */
    public void jButton_search_actionPerformed(ActionEvent actionEvent) {
        jTextArea_description.setText("");
        PacketHandler p_handler = new PacketHandler();
        p_handler.setCommand(NFProtocol.PropertiesQueryRequest);
        managerHandler.sendPacket(p_handler);
        // The same empty packet object is sent again as FileFolderRequest, but only when a file
        // panel has been added.
        if (filePanel != null) {
            p_handler.setCommand(NFProtocol.FileFolderRequest);
            managerHandler.sendPacket(p_handler);
        }
    }

    public void setString(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Sends the full text area as a single string with PropertiesUpdateIndication. An empty text is
     * sent as well.
     */
    public void jButton_update_actionPerformed(ActionEvent e) {
        PacketHandler p_handler = new PacketHandler();
        p_handler.setCommand(NFProtocol.PropertiesUpdateIndication);
        String properties = jTextArea_description.getText();
        p_handler.putString(properties);
        managerHandler.sendPacket(p_handler);
    }
}
