/*
 * A dialog that shows a manager status table above Search and Close buttons. The constructor
 * builds the layout, applies the localized button texts, and fixes the size at 600 by 400. Search
 * empties the table and sends a ManagerStatusRequest packet through
 * SoftPhoneManagerFrame.gatekeeperHandler. It neither waits for nor reads a reply, so rows reach
 * the table only through the public table field.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.manager.table.ManagerStatusTable;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public class ManagerStatusDialog extends JDialog {
	/**
	 * This is what toString returns. It stays null until setString is called.
	 */
	public String name;
	JScrollPane jScrollPane1 = new JScrollPane();
	public ManagerStatusTable table = new ManagerStatusTable();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	JButton jButton_search = new JButton();
	JButton jButton_close = new JButton();

	public ManagerStatusDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);

		try {
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			jbInit();
			OnInitDialog();
			pack();
			// setSize after pack replaces the packed size with a fixed 600 by 400.
			this.setSize( 600, 400 );
			HashProperties.setFont( this, SoftPhoneManagerFrame.font );		
			SoftPhoneManagerFrame.setCenterLocation(this);

			this.setResizable(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Setting the minimum size to the preferred size stops GridBagLayout from shrinking the
	 * buttons when space is short.
	 */
	private void OnInitDialog() {
		Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
		jButton_search.setPreferredSize(dimension);
		jButton_close.setPreferredSize(dimension);
		jButton_search.setMinimumSize(dimension);
		jButton_close.setMinimumSize(dimension);
		jButton_search.setText(SoftPhoneManagerFrame.getPropertyString( "static.search", "search" ));
		jButton_close.setText(SoftPhoneManagerFrame.getPropertyString( "static.close", "close" ));
	}

	/**
	 * setLayout on a JDialog applies to its content pane. Row 0 holds the two buttons, and row 1
	 * holds the scroll pane, which spans both columns and has weight 1.0 both ways, so it takes
	 * all extra space.
	 */
	private void jbInit() throws Exception {
		this.setLayout(gridBagLayout2);
		jButton_search.setText("Search");
		jButton_search.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_search_actionPerformed(e);
			}
		});

		jButton_close.setText("Close");
		jButton_close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_close_actionPerformed(e);
			}
		});

		jScrollPane1.getViewport().add(table);
		this.getContentPane().add(jButton_search, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0));
		this.getContentPane().add(jButton_close, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		
		this.getContentPane().add(jScrollPane1, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 200, 100));
	}

	/**
	 * Clearing and refreshing first removes old rows from view before the new request is sent.
	 */
	public void jButton_search_actionPerformed(ActionEvent e) {
		table.clear();
		table.refresh();

		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.ManagerStatusRequest);
		SoftPhoneManagerFrame.gatekeeperHandler.sendPacket( p_handler );
	}

	public void setString( String str ){
		name = str;
	}

	/**
	 * This returns name, which may be null if setString was never called.
	 */
	public String toString() {
		return name;
	}

	public void jButton_close_actionPerformed(ActionEvent e) {
		dispose();
	}
}
