/*
 * Shows and edits three upload settings inside a titled grid panel: a folder path, a size limit in
 * MB and a keep time in days. The fields and both buttons start disabled, and setFileFolder fills
 * them from given values and enables them. The "..." button lets the user pick a directory,
 * starting from the current folder text. Update sends the three trimmed texts through
 * SoftPhoneManagerFrame.messengerHandler as a FileFolderIndication packet. Labels are set twice:
 * jbInit writes English defaults, and OnInitDialog then replaces them with looked-up strings.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class FilePanel extends JPanel {
    TitledBorder titledBorder = new TitledBorder("");
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JLabel jLabel_folder = new JLabel();
    JLabel jLabel_size = new JLabel();
    JTextField jTextField_folder = new JTextField();
    JButton jButton_folder = new JButton();
    JTextField jTextField_size = new JTextField();
    JLabel jLabel_MB = new JLabel();
    JLabel jLabel_keepfile = new JLabel();
    JTextField jTextField_days = new JTextField();
    JLabel jLabel_days = new JLabel();
    JButton jButton_update = new JButton();

    public FilePanel() {
        // jbInit must run before OnInitDialog, since the later step overwrites the texts and
        // button size set by the first. Any exception is printed and the panel is still
        // constructed.
        try {
            jbInit();
            OnInitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the English defaults for strings looked up by key, passing the English text as the
     * second argument. It also gives the Update button the shared button size in place of the
     * 80x25 set in jbInit. Last, it disables every input, so nothing can be edited or sent before
     * setFileFolder supplies values.
     */
    private void OnInitDialog() {
        Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
        jButton_update.setPreferredSize(dimension);
        jButton_update.setText(SoftPhoneManagerFrame.getPropertyString("static.record", "Update"));

        titledBorder.setTitle(SoftPhoneManagerFrame.getPropertyString("static.file.description", "File Upload Folder"));
        jLabel_folder.setText(SoftPhoneManagerFrame.getPropertyString("static.file.folder", "Folder"));
        jLabel_size.setText(SoftPhoneManagerFrame.getPropertyString("static.file.size.limit", "Size Limit"));
        jLabel_MB.setText(SoftPhoneManagerFrame.getPropertyString("static.file.size.unit", "(MB)"));
        jLabel_keepfile.setText(SoftPhoneManagerFrame.getPropertyString("static.file.keep", "Keep File"));
        jLabel_days.setText(SoftPhoneManagerFrame.getPropertyString("static.file.keep.unit", "(days)"));

        jTextField_folder.setEnabled(false);
        jTextField_size.setEnabled(false);
        jTextField_days.setEnabled(false);

        jButton_folder.setEnabled(false);
        jButton_update.setEnabled(false);
    }

    /**
     * Builds a grid of eight columns and two rows. Row 0 holds the folder label, the folder field
     * spanning columns 1 to 5, the "..." button at 6 and Update at 7. Row 1 holds the size label,
     * size field, (MB), keep label, days field and (days) in columns 0 to 5.
     */
    private void jbInit() throws Exception {
        this.setLayout(gridBagLayout1);
        this.setBorder(titledBorder);
        titledBorder.setTitle("File Upload Folder");
        jLabel_folder.setText("Folder");
        jLabel_size.setText("Size Limit");
        jButton_folder.setText("...");
        jButton_folder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_folder_actionPerformed(e);
            }
        });
        jLabel_MB.setText("(MB)");
        jLabel_keepfile.setText("Keep File");
        jLabel_days.setText("(days)");
        jButton_update.setPreferredSize(new Dimension(80, 25));
        jButton_update.setText("Update");
        jButton_update.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_update_actionPerformed(e);
            }
        });
        this.add(jButton_folder, new GridBagConstraints(6, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        this.add(jLabel_MB, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        // Only this field has weightx 1.0, so all spare width goes to the folder path; ipady 5
        // adds 5 pixels of height.
        this.add(jTextField_folder, new GridBagConstraints(1, 0, 5, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 5));
        this.add(jLabel_folder, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        this.add(jLabel_size, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        this.add(jLabel_days, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        // The 20-pixel left inset separates the keep-time group from the size group on the same
        // row.
        this.add(jLabel_keepfile, new GridBagConstraints(3, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 20, 5, 5), 0, 0));
        // ipadx 50 widens the size field by 50 pixels beyond its preferred width, since fill is
        // NONE and the field's own preferred width follows its text.
        this.add(jTextField_size, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 50, 5));
        this.add(jTextField_days, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 7, 5, 5), 50, 5));
        this.add(jButton_update, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Checks that the current folder text names an existing path before opening a directory-only
     * chooser there; otherwise it shows the missing path and stops. On approval it stores the
     * absolute path plus File.separator, so choosing /data/upload on Unix yields "/data/upload/".
     * Cancelling leaves the field unchanged.
     */
    public void jButton_folder_actionPerformed(ActionEvent e) {
        File f = new File(jTextField_folder.getText());
        if (!f.exists()) {
            JOptionPane.showMessageDialog(this,
                    "File Folder Not Found : " + jTextField_folder.getText());
            return;
        }
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(f);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            jTextField_folder.setText(fc.getSelectedFile().getAbsolutePath() +
                    File.separator);
        }
    }

    /**
     * Sends FileFolderIndication with three strings in a fixed order: folder, size, days. The
     * receiver reads them by position, so the order must not change. Values go as trimmed text with
     * no numeric check, and an empty field is sent as an empty string.
     */
    public void jButton_update_actionPerformed(ActionEvent e) {
        String file_folder = jTextField_folder.getText().trim();
        String file_size = jTextField_size.getText().trim();
        String file_keep = jTextField_days.getText().trim();
        PacketHandler p_handler = new PacketHandler();
        p_handler.setCommand(NFProtocol.FileFolderIndication);
        p_handler.putString(file_folder);
        p_handler.putString(file_size);
        p_handler.putString(file_keep);
        SoftPhoneManagerFrame.messengerHandler.sendPacket(p_handler);
    }

    /**
     * Fills the three fields from the given strings and enables all five controls. It is the only
     * method here that enables them, so it must be called before the panel can be edited or Update
     * sent.
     */
    public void setFileFolder(String file_folder, String file_size, String file_keep) {
        jTextField_folder.setText(file_folder);
        jTextField_size.setText(file_size);
        jTextField_days.setText(file_keep);

        jTextField_folder.setEnabled(true);
        jTextField_size.setEnabled(true);
        jTextField_days.setEnabled(true);

        jButton_folder.setEnabled(true);
        jButton_update.setEnabled(true);
    }
}
