/*
 * Lets the user start and stop tracing with a toggle button and collects trace lines in a wrapped
 * text area. A click goes through jToggleButton_trace_actionPerformed to setTrace, which records
 * the state in traceEnabled, relabels and selects or deselects the button, and sends
 * TraceStartIndication or TraceStopIndication through managerHandler when one is set. putTrace
 * appends lines to the area, and Clear empties it without changing the trace state.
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
import javax.swing.JToggleButton;

public class TracePanel extends JPanel {
    public String name;

    /**
     * Assigned from outside this class. While it is null, setTrace still updates the button and
     * traceEnabled but sends no packet.
     */
    public ManagerChannelHandler managerHandler;

    /**
     * Holds the trace state that decides each toggle. setTrace resets the button's own selected
     * flag from this value.
     */
    boolean traceEnabled = false;
    BorderLayout borderLayout1 = new BorderLayout();
    JScrollPane jScrollPane1 = new JScrollPane();
    JPanel jPanel1 = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    public JTextArea jTextArea_trace = new JTextArea();
    JButton jButton_clear = new JButton();
    JToggleButton jToggleButton_trace = new JToggleButton();

    public TracePanel() {
        try {
            jbInit();
            // Runs after jbInit so the localized labels replace "Clear" and "Start".
            OnInitDialog();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void OnInitDialog() {
        Dimension dimension = SoftPhoneManagerFrame.getButtonDimension();

        jButton_clear.setPreferredSize(dimension);
        jToggleButton_trace.setPreferredSize(dimension);

        jButton_clear.setText(SoftPhoneManagerFrame.getPropertyString(
            "static.clear", "clear"));
        jToggleButton_trace.setText(SoftPhoneManagerFrame.getPropertyString(
            "static.start", "start"));
    }

    private void jbInit() throws Exception {
        this.setLayout(borderLayout1);
        jPanel1.setLayout(gridBagLayout1);
        jButton_clear.setText("Clear");
        jButton_clear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton_clear_actionPerformed(e);
            }
        });
        jToggleButton_trace.setText("Start");
        jToggleButton_trace.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jToggleButton_trace_actionPerformed(e);
            }
        });
        jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.
            HORIZONTAL_SCROLLBAR_NEVER);
        jTextArea_trace.setLineWrap(true);
        jTextArea_trace.setWrapStyleWord(true);
        this.add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(jTextArea_trace);
        this.add(jPanel1, BorderLayout.NORTH);
        jScrollPane1.getViewport().add(jTextArea_trace);
        jPanel1.add(jToggleButton_trace,
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                           , GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 5, 5), 0, 0));
        // weightx 1.0 on Clear takes the spare width, and the WEST anchor keeps both buttons
        // packed on the left.
        jPanel1.add(jButton_clear,
                    new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                                           , GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 5, 5), 0, 0));
    }

    public void setString(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public void jButton_clear_actionPerformed(ActionEvent e) {
        jTextArea_trace.setText("");
    }

    public void jToggleButton_trace_actionPerformed(ActionEvent e) {
        // The choice is based on traceEnabled rather than on the button's selected state, so
        // starts and stops alternate correctly even after setTrace was called directly.
        if (!traceEnabled) {
            setTrace(true);
        }
        else {
            setTrace(false);
        }
    }

    // toggles the button state and tells the manager to start or stop tracing
    public void setTrace(boolean enabled) {
        // Public so other code can force a state. For example, setTrace(true) labels the button
        // "stop", keeps it pressed and sends a start packet. setSelected is called so the button's
        // state matches traceEnabled.
        traceEnabled = enabled;
        if (traceEnabled) {
            jToggleButton_trace.setText(SoftPhoneManagerFrame.
                                        getPropertyString(
                                            "static.stop", "stop"));
            jToggleButton_trace.setSelected(true);

            PacketHandler p_handler = new PacketHandler();
            p_handler.setCommand(NFProtocol.TraceStartIndication);
            if (managerHandler != null) managerHandler.sendPacket(p_handler);
        }
        else {
            jToggleButton_trace.setText(SoftPhoneManagerFrame.
                                        getPropertyString(
                                            "static.start", "start"));
            jToggleButton_trace.setSelected(false);

            PacketHandler p_handler = new PacketHandler();
            p_handler.setCommand(NFProtocol.TraceStopIndication);
            if (managerHandler != null) managerHandler.sendPacket(p_handler);
        }
    }

    public void putTrace(String log) {
	    // Each entry gets a CRLF. For example, putTrace("a") followed by putTrace("b") leaves the
	    // text as "a\r\nb\r\n".
	    log += "\r\n";
        // The whole current text is read, extended and written back on every call.
        String text = jTextArea_trace.getText();
        text += log;
        jTextArea_trace.setText(text);
    }
}
