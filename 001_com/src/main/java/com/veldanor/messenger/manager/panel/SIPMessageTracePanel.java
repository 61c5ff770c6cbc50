/*
 * Collects traced SIP messages into one table row per Call-ID and shows the messages of the
 * selected call in a text area below the table. The Start/Stop toggle opens a modal option dialog
 * and sends trace start or stop packets through the frame's proxy handler. putSIPMessage takes
 * each traced message: it parses it, appends it to its call's row or opens a new row for a
 * request, and refreshes the text when that row is selected. Clear empties the table and the text
 * area but leaves tracing as it was.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.manager.SIPMessageVector;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;
import com.veldanor.messenger.manager.TraceOptionDialog;
import com.veldanor.messenger.manager.table.SIPMessageTable;

import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.parser.StringMsgParser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Vector;

import javax.sip.header.CallIdHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;

public class SIPMessageTracePanel extends JPanel {

	/**
	 * True after a start packet and false after a stop; setTrace sets it, and the toggle handler
	 * reads it to choose between starting and stopping.
	 */
	boolean traceEnabled = false;
	
	/**
	 * Created once in the constructor and reused to parse every traced message.
	 */
	public StringMsgParser parser = null;
	
	public String name;
	
	/**
	 * Each element of its data vector is a SIPMessageVector holding one call's messages. The
	 * selection listener and putSIPMessage both read it.
	 */
	public SIPMessageTable sipMessageTable = new SIPMessageTable();

	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JSplitPane jSplitPane1 = new JSplitPane();
	JScrollPane jScrollPane1 = new JScrollPane();
	JScrollPane jScrollPane2 = new JScrollPane();
	JTextArea jTextArea_trace = new JTextArea();
	JToggleButton jToggleButton_trace = new JToggleButton();
	JButton jButton_clear = new JButton();
	
	public SIPMessageTracePanel() {
		try {
			jbInit();
			OnInitDialog();
			
			ListSelectionModel rowSM = sipMessageTable.getSelectionModel();
			// Single selection lets the listener treat the minimum selected index as the one
			// selected row.
			sipMessageTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			SIPMessageTableSelectionListener listener = new SIPMessageTableSelectionListener(this);
			rowSM.addListSelectionListener(listener);
			
			parser = new StringMsgParser();
		} catch (Exception e) {
			e.printStackTrace();
			}
	}
	private void OnInitDialog()
	{
		Dimension  dimension = SoftPhoneManagerFrame.getButtonDimension();
		jButton_clear.setPreferredSize(dimension);
		jToggleButton_trace.setPreferredSize(dimension);
		
		jButton_clear.setText(SoftPhoneManagerFrame.getPropertyString("static.clear", "clear"));
		jToggleButton_trace.setText(SoftPhoneManagerFrame.getPropertyString("static.start", "start"));
		
	}

	private void jbInit() throws Exception {
		this.setLayout(borderLayout1);
	
		jPanel1.setLayout(gridBagLayout1);
		jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jSplitPane1.setBorder(null);
		jSplitPane1.setDividerSize(5);
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				this_componentResized(e);
			}
		});
		jToggleButton_trace.setText("Start");
		jToggleButton_trace.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jToggleButton_trace_actionPerformed(e);
			}
			});
		jButton_clear.setText("Clear");
		jButton_clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButton_clear_actionPerformed(e);
			}
		});
		jScrollPane1.getViewport().add(sipMessageTable);
		this.add(jSplitPane1,  java.awt.BorderLayout.CENTER);
		this.add(jPanel1, java.awt.BorderLayout.NORTH);
		jSplitPane1.add(jScrollPane1, JSplitPane.TOP);
		jSplitPane1.add(jScrollPane2, JSplitPane.BOTTOM);
		jScrollPane2.getViewport().add(jTextArea_trace);
		jPanel1.add(jToggleButton_trace,		 
		        new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,
		        					   GridBagConstraints.NONE,new Insets(0,0,5,5),0,0));
		
		jPanel1.add(jButton_clear,
		        new GridBagConstraints(1,0,1,1,1.0,0.0,GridBagConstraints.WEST,
					                   GridBagConstraints.NONE,new Insets(0,0,5,5),0,0));		
		
		// Initial divider position; this_componentResized moves it to half the height whenever the
		// panel is resized.
		jSplitPane1.setDividerLocation(150);
	}

	/*
	 *	trace button handler... 
	 */
	public void jToggleButton_trace_actionPerformed(ActionEvent e) {
		
		// The click has already flipped the toggle's selected state, so traceEnabled, not that
		// state, decides which branch runs.
		if (!traceEnabled){
			
			
			TraceOptionDialog dlg = new TraceOptionDialog(SoftPhoneManagerFrame.frame, "Trace Option Dialog", true);			
			// The dialog is modal, so this call blocks until it closes, and its fields can be read
			// right after.
			dlg.setVisible(true);
			if (!dlg.traceFlag){
				// A cancelled dialog leaves tracing off, so the toggle the click just selected is
				// unselected again.
				jToggleButton_trace.setSelected(false);
				return;
				}

			
			setTrace(true, dlg.phone, dlg.ip);
		} 
		else{
				setTrace(false, null, null);
			}	
	}

	public void setTrace(boolean enabled, String phone, String ip)
	{
		traceEnabled =  enabled;
		if (traceEnabled)
		{
			PacketHandler p_handler = new PacketHandler();
			
			p_handler.setCommand(NFProtocol.TraceStartIndication);  
			
			// The phone is written before the IP, so the start packet carries both strings in that
			// order.
			p_handler.putString(phone);
			p_handler.putString(ip);
			
			SoftPhoneManagerFrame.proxyHandler.sendPacket(p_handler);
			
			jToggleButton_trace.setText(SoftPhoneManagerFrame.getPropertyString("static.stop", "stop"));
			// Setting the selection here keeps the toggle in step with traceEnabled, even when
			// setTrace is called directly rather than from a click.
			jToggleButton_trace.setSelected(true);
		}
		else{
			PacketHandler p_handler = new PacketHandler();
			
			p_handler.setCommand(NFProtocol.TraceStopIndication);  
		
			SoftPhoneManagerFrame.proxyHandler.sendPacket(p_handler);
			
			jToggleButton_trace.setText(SoftPhoneManagerFrame.getPropertyString("static.start", "start"));
			jToggleButton_trace.setSelected(false);
		}
	}

	public void setString(String n){
		name = n;
	}
	
	public String toString(){
		return name;
	}
	
	public void this_componentResized(ComponentEvent componentEvent) {
		// For example, a split pane 600 pixels high gets its divider at 300, which replaces the
		// initial 150.
		jSplitPane1.setDividerLocation(jSplitPane1.getHeight() / 2);
	}
	
	public void putSIPMessage(String ioFlag, String time, String address, String traceMsg) {
		
		SIPMessage message = null;
		try{
		// A message that fails to parse is logged and dropped, adding no row and no text.
		message = parser.parseSIPMessage(traceMsg);
		}
		catch (ParseException ex){
			LogManager.printStackTrace(ex);
			return;
		}

		
		CallIdHeader callIdHeader = (CallIdHeader)message.getHeader("Call-ID");
	
		// The Call-ID header's string form is the key matched against each row's CallId and stored
		// in new rows.
		String callId = callIdHeader.toString();
		
		com.veldanor.messenger.manager.SIPMessage sipMessage = new com.veldanor.messenger.manager.SIPMessage(ioFlag, time, address, traceMsg);
		
		// traverse vector list
		Vector v = sipMessageTable.getDataVector();
		Enumeration e = v.elements();
		
		SIPMessageVector sipList;
		
		while (e.hasMoreElements()) {
			sipList = (SIPMessageVector) e.nextElement();
			
			// At most one row takes the message: the loop returns on the first row with this
			// Call-ID, whether or not the text is refreshed.
			if  (callId.equals(sipList.CallId)){
				// add the SIP message vector
				sipList.list.addElement(sipMessage);
				// refresh the trace text area
				int row = sipMessageTable.getSelectedRow();
				// With no row selected, the message is only stored and the text area is left as it
				// is.
				if (row < 0)
					return;
				row = sipMessageTable.convertRowIndexToModel(row);

				SIPMessageVector selectedList = (SIPMessageVector) sipMessageTable.getDataVector().elementAt(row);
				// The text is rebuilt only when the call just extended is the one shown, in the
				// same format the selection listener uses.
				if (sipList == selectedList) {
					Vector list = sipList.list;
					String text = "";

					Enumeration en = list.elements();
					while (en.hasMoreElements()) {
						sipMessage = (com.veldanor.messenger.manager.SIPMessage) en.nextElement();

						text += sipMessage.ioFlag.equals("R") ? "[READ] " : "[SEND] ";
						text += sipMessage.time + "\t";
						text += sipMessage.address + "\r\n";
						text += sipMessage.msg + "\r\n";
						}
					jTextArea_trace.setText(text);
					// A rectangle starting at the area's bottom-right corner scrolls the view to
					// its end, where the new message is.
					jTextArea_trace.scrollRectToVisible(new Rectangle(
							jTextArea_trace.getWidth(),
							jTextArea_trace.getHeight(),
							jTextArea_trace.getWidth(),
							jTextArea_trace.getHeight()
					));
				}
				return;
			}
		}

		// the sip message vector is new...
		if (message instanceof Response)
				return;
			
		Request request = (Request)message;
		SIPMessageVector list = new SIPMessageVector();
		
		// A new row's columns come from the first request: its time, method, Call-ID, and the From
		// and To headers as strings.
		list.Time = time;
		list.Method = request.getMethod();
		list.CallId = callId;
		list.From = request.getHeader("From").toString();
		list.To = request.getHeader("To").toString();
		list.list.addElement(sipMessage);
		
		// add this SIP message vector to the table... 
		v.addElement(list);
		
		// The row is added straight to the data vector, then refresh is called to redraw the
		// table.
		this.sipMessageTable.refresh();
	}
	
	/*
	 *	clear button handle...
	 */
	public void jButton_clear_actionPerformed(ActionEvent e) {
	
		// sip message table
		Vector v = sipMessageTable.getDataVector();
		// Tracing keeps running, so after a clear a response to an earlier call finds no row and
		// is dropped.
		v.clear();
		sipMessageTable.refresh();

		// sip message text area
		jTextArea_trace.setText("");
	}
}
