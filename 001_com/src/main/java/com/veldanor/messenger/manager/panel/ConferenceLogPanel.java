/*
 * Builds a conference log viewer: a toolbar with search and Excel buttons sits above a vertical
 * split, with conference log rows on top and per-user log rows below. Search opens a modal dialog,
 * builds a SELECT over SP_CONFERENCE_LOG and sends it as a packet through the gatekeeper handler;
 * it does not read a reply. Choosing a top row makes ConferenceLogTableSelectionListener call
 * getConferenceUserLog, which clears the lower table and sends a query for that conference's key.
 * Excel export writes the top table's sorter model to a file and opens it.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.manager.SearchDialog;
import com.veldanor.messenger.manager.SoftPhoneManager;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;
import com.veldanor.messenger.manager.table.ConferenceLogTable;
import com.veldanor.messenger.manager.table.ConferenceUserLogTable;
import com.veldanor.messenger.manager.table.TableSorter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

public class ConferenceLogPanel extends JPanel 
{
	/**
	 * Label returned by toString and set through setString; it stays null until setString is
	 * called.
	 */
	public String name;
	/**
	 * Public so ConferenceLogTableSelectionListener can read it; that listener casts each data
	 * vector row to DBConferenceLog.
	 */
	public ConferenceLogTable conferenceLogTable = new ConferenceLogTable();
	public ConferenceUserLogTable conferenceUserLogTable = new ConferenceUserLogTable();	
	
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JButton jButton_search = new JButton();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JSplitPane jSplitPane1 = new JSplitPane();
	JScrollPane jScrollPane1 = new JScrollPane();
	JScrollPane jScrollPane2 = new JScrollPane();
	JButton jButton_excel = new JButton();
	
	public ConferenceLogPanel() 
	{
		try 
		{
			// jbInit must run before OnInitDialog: jbInit sets fixed English labels that
			// OnInitDialog then replaces with property strings, so swapping the two calls would
			// leave the fixed labels showing.
			jbInit();
			OnInitDialog();
			
			// Single selection lets the listener treat getMinSelectionIndex as the one selected
			// row.
			ListSelectionModel rowSM = conferenceLogTable.getSelectionModel();
			conferenceLogTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			ConferenceLogTableSelectionListener listener = new ConferenceLogTableSelectionListener(this);
			rowSM.addListSelectionListener(listener);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	private void OnInitDialog()
	{
		// Both buttons get the same preferred size from the frame, so the toolbar stays uniform.
		Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();
		
		jButton_search.setPreferredSize(dimension);
		jButton_excel.setPreferredSize(dimension);		
		
		jButton_search.setText(SoftPhoneManagerFrame.getPropertyString("static.search", "search"));
		jButton_excel.setText(SoftPhoneManagerFrame.getPropertyString("static.excel", "excel"));		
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
		jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jSplitPane1.setBorder(null);
		jSplitPane1.setDividerSize(5);
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				this_componentResized(e);
			}
		});
		jButton_excel.setText("Excel");
		jButton_excel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_excel_actionPerformed(e);
			}
		});
		// Each table goes into a scroll pane viewport so that long result sets scroll inside their
		// half of the split.
		jScrollPane2.getViewport().add(conferenceUserLogTable, null);
		jScrollPane1.getViewport().add(conferenceLogTable, null);
		
		this.add(jSplitPane1, BorderLayout.CENTER);
		this.add(jPanel1, BorderLayout.NORTH);
		jSplitPane1.add(jScrollPane1, JSplitPane.TOP);
		jSplitPane1.add(jScrollPane2, JSplitPane.BOTTOM);
		// The search button spans two grid rows with no weight. The Excel button's weightx of 1.0
		// takes all spare width, and with the WEST anchor both buttons stay packed at the left.
		jPanel1.add(jButton_search, 		new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0		,GridBagConstraints.WEST	, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

		jPanel1.add(jButton_excel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
			,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		// The 150 px start position is overridden by this_componentResized the first time the
		// panel is resized.
		jSplitPane1.setDividerLocation(150);
	}
	public void jButton_search_actionPerformed(ActionEvent actionEvent) 
	{
		SearchDialog dialog = new SearchDialog(SoftPhoneManagerFrame.frame, "Conference Log Search", true);
		dialog.setVisible(true);
		
		// A null clause ends the search and leaves the current rows untouched. An empty clause
		// queries the whole table. The clause is appended with no separator, so it must bring its
		// own leading space and WHERE keyword.
		if(dialog.where_clause == null)
			return;

		String sql = "SELECT * FROM SP_CONFERENCE_LOG";
		if(dialog.where_clause.length() > 0)
			sql += dialog.where_clause;
		
		// The old rows are cleared and repainted before the request goes out, so stale results
		// never sit beside the new query.
		conferenceLogTable.getDataVector().clear();
		conferenceLogTable.refresh();
		
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.ConferenceLogQueryRequest);
		p_handler.putString(sql);
		// Conference queries go through gatekeeperHandler, while DatabaseUserPanel sends through
		// messengerHandler.
		SoftPhoneManagerFrame.gatekeeperHandler.sendPacket(p_handler);
	}
	/**
	 * Runs on each settled selection in the top table. It empties the lower table first, then
	 * sends the conference key as the query argument.
	 */
	public void getConferenceUserLog(String conference_key)
	{
		conferenceUserLogTable.getDataVector().clear();
		conferenceUserLogTable.refresh();
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.ConferenceUserLogQueryRequest);
		p_handler.putString(conference_key);
		SoftPhoneManagerFrame.gatekeeperHandler.sendPacket(p_handler);		
	}


	public void setString(String name) 
	{
		this.name = name;
	}
	public String toString() 
	{
		return this.name;
	}
	public void this_componentResized(ComponentEvent componentEvent) 
	{
		// Each resize resets the divider to half the current height, for example 600 px gives 300.
		// This discards any position the user dragged to.
		jSplitPane1.setDividerLocation(jSplitPane1.getHeight() / 2);
	}
	public void jButton_excel_actionPerformed(ActionEvent e) 
	{
		try
		{
			// The cast expects the table's model to be a TableSorter. Any failure, from the cast,
			// writeXLS or runExcel, is only printed to the console, and the user sees nothing.
			TableSorter model = (TableSorter)conferenceLogTable.getModel();
			File xlsFile = model.writeXLS();
			SoftPhoneManager.runExcel(xlsFile.getAbsolutePath());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
}
