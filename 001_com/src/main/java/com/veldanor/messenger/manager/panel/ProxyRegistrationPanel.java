/*
 * Shows proxy registrations in a table with a Search button that queries the proxy for them. The
 * constructor builds the border layout, then applies the shared button size and a label from
 * properties. Search empties the table's data vector, redraws it and sends a
 * ProxyRegistrationQueryRequest through the frame's proxy handler. toString gives back the name
 * set by setString.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;
import com.veldanor.messenger.manager.table.ProxyRegistrationTable;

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

public class ProxyRegistrationPanel extends JPanel {
	/**
	 * Null until setString is called; toString returns it as is.
	 */
	public String name;
	
	/**
	 * Public table that this class only empties; its rows come from elsewhere.
	 */
	public ProxyRegistrationTable table = new ProxyRegistrationTable();
	
	BorderLayout borderLayout1 = new BorderLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JPanel jPanel1 = new JPanel();
	JButton jButton_search = new JButton();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	
	public ProxyRegistrationPanel() {
		try {
            // OnInitDialog must follow jbInit because it replaces the "Search" text set there. A
            // thrown exception is printed and leaves the panel partly built.
            jbInit();
            OnInitDialog();
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private void OnInitDialog()
	{
		Dimension  dimension = SoftPhoneManagerFrame.getButtonDimension();
		jButton_search.setPreferredSize(dimension);
		
		// Swaps the fixed label for the text stored under "static.search".
		jButton_search.setText(SoftPhoneManagerFrame.getPropertyString("static.search", "search"));
	}

	private void jbInit() throws Exception
	{
		this.setLayout(borderLayout1);
		jButton_search.setText("Search");
		jButton_search.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_search_actionPerformed(e);
			}
			});
		jPanel1.setLayout(gridBagLayout1);
		this.add(jScrollPane1,  java.awt.BorderLayout.CENTER);
		this.add(jPanel1, java.awt.BorderLayout.NORTH);
		jScrollPane1.getViewport().add(table);
		// Fill NONE and a WEST anchor with weight x 1.0 keep the button at its set size on the
		// left.
		jPanel1.add(jButton_search,
		        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
		                              ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
		                      5, 5), 0, 0));
	}

	/*
	 *	search button handler 
	 */
	public void jButton_search_actionPerformed(ActionEvent e) {
		
		// Empties the table's data vector directly, then refresh is called so the view shows the
		// now empty rows.
		this.table.getDataVector().clear();
		this.table.refresh();
		
		PacketHandler p_handler = new PacketHandler();
		
		p_handler.setCommand(NFProtocol.ProxyRegistrationQueryRequest);
		
		// Sends a command-only packet; the handler does not wait for or read a reply.
		SoftPhoneManagerFrame.proxyHandler.sendPacket(p_handler);
				
		
		
	}

	public void setString(String n){
		name = n;
	}
	
	public String toString(){
		return name;
	}
	
}
