/*
 * Builds the manager's main window: a tree of five sections (database, messenger, SIP proxy,
 * conference, alarm) whose leaf nodes each carry a panel, and a split pane whose right side shows
 * the panel of the selected leaf. At construction it reads fonts, captions and four server
 * addresses from the shared property map, then starts the selector thread. The Connect menu
 * collects a login, opens the database channel, sends it MonitorOpenRequest and registers its
 * handler with the selector thread. connect() then sets the edit buttons from the login level and
 * opens the messenger, proxy and conference channels the same way. Frame, settings, handlers and
 * panels sit in static fields so other classes can reach them.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.database.DBManagerInfo;
import com.veldanor.messenger.manager.panel.AlarmLogPanel;
import com.veldanor.messenger.manager.panel.AlarmPanel;
import com.veldanor.messenger.manager.panel.ButtonPanel;
import com.veldanor.messenger.manager.panel.ConferenceListPanel;
import com.veldanor.messenger.manager.panel.ConferenceLogPanel;
import com.veldanor.messenger.manager.panel.DatabaseUserPanel;
import com.veldanor.messenger.manager.panel.ManagerPanel;
import com.veldanor.messenger.manager.panel.MessengerUserPanel;
import com.veldanor.messenger.manager.panel.OrganizationPanel;
import com.veldanor.messenger.manager.panel.PropertiesPanel;
import com.veldanor.messenger.manager.panel.ProxyClientTransactionPanel;
import com.veldanor.messenger.manager.panel.ProxyDialogPanel;
import com.veldanor.messenger.manager.panel.ProxyNatMappingPanel;
import com.veldanor.messenger.manager.panel.ProxyRegistrationPanel;
import com.veldanor.messenger.manager.panel.ProxyServerTransactionPanel;
import com.veldanor.messenger.manager.panel.SIPMessageTracePanel;
import com.veldanor.messenger.manager.panel.SystemEventPanel;
import com.veldanor.messenger.manager.panel.TracePanel;
import com.veldanor.messenger.manager.panel.UserLogPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * <p>Title: Soft Phone Manager Frame</p>
 *
 * <p>This is the main frame of the soft-phone manager application.<br>
 * It shows a tree of the database, messenger, proxy, conference and alarm
 * sections and connects to the servers after login.</p>
 */

public class SoftPhoneManagerFrame extends JFrame {

    /**
     * Set in the constructor to the frame being built; setCenterLocation positions dialogs against
     * it and does nothing while it is null.
     */
    static public JFrame frame;

    /**
     * Built from the font.name, font.style and font.size properties and applied to the frame once
     * it is fully built.
     */
    static public Font font;

    /**
     * Shared configuration; getButtonDimension and getPropertyString fall back to their defaults
     * while it is null.
     */
    static public HashProperties rc_map;

    /**
     * Replaced on each confirmed login with the dialog's user and password; connect() reads its
     * level, so level must be set before connect() runs.
     */
    static public DBManagerInfo loginInfo;

    /**
     * Started at the end of OnInitDialog before any handler exists; each server handler is added
     * with putHandler only after its MonitorOpenRequest has been sent.
     */
    public SelectorThread selectorThread = new SelectorThread();

    /**
     * Parsed from the "database" property; the Connect menu opens the first channel to this
     * address.
     */
    public InetSocketAddress databaseAddress;

    /**
     * Parsed from the "messenger" property and used by connect().
     */
    public InetSocketAddress messengerAddress;

    /**
     * Parsed from the "proxy" property and used by connect().
     */
    public InetSocketAddress proxyAddress;

    /**
     * Parsed from the "conference" property and used by connect().
     */
    public InetSocketAddress conferenceAddress;

    /**
     * A handler counts as live while it and its socket_channel are non-null; every connect path
     * opens a new channel only when that test fails, so a repeated Connect reuses live handlers.
     */
    public static gatekeeperHandler gatekeeperHandler = null;

    public static MessengerHandler messengerHandler = null;

    public static ProxyHandler proxyHandler = null;

    public static ConferenceHandler conferenceHandler = null;

    /**
     * One of four PropertiesPanel instances, one per server section; connect() enables or disables
     * their jButton_record together according to the login level.
     */
    public static PropertiesPanel gatekeeperPropertiesPanel;

    public static ConferenceLogPanel conferenceLogPanel;

    public static UserLogPanel userLogPanel;

    /**
     * Its insert, delete and edit buttons are disabled for MONITOR logins and enabled for any
     * other level.
     */
    public static ManagerPanel managerPanel;

    public static ManagerStatusDialog managerStatusDialog;

    public static PropertiesPanel messengerPropertiesPanel;

    public static DatabaseUserPanel databaseUserPanel;

    public static OrganizationPanel organizationPanel;

    public static MessengerUserPanel messengerUserPanel;

    public static TracePanel messengerTracePanel;

    public static ButtonPanel buttonPanel;

    public static SystemEventPanel eventPanel;

    public static PropertiesPanel proxyPropertiesPanel;

    public static ProxyRegistrationPanel proxyRegistrationPanel;

    public static ProxyDialogPanel proxyDialogPanel;

    public static ProxyClientTransactionPanel proxyClientTransactionPanel;

    public static ProxyServerTransactionPanel proxyServerTransactionPanel;

    public static ProxyNatMappingPanel proxyNatMappingPanel;

    public static SIPMessageTracePanel proxyTracePanel;

    public static PropertiesPanel conferencePropertiesPanel;

    public static ConferenceListPanel conferenceListPanel;

    public static TracePanel conferenceTracePanel;

    public static AlarmPanel alarmPanel;

    /**
     * Its delete button follows the same level rule as the manager buttons.
     */
    public static AlarmLogPanel alarmLogPanel;

    /**
     * Cast from the frame's default content pane, which Swing creates as a JPanel.
     */
    JPanel contentPane;

    BorderLayout borderLayout1 = new BorderLayout();

    JMenuBar jMenuBar1 = new JMenuBar();

    JMenu jMenuFile = new JMenu();

    JMenuItem jMenuFileExit = new JMenuItem();

    JMenu jMenuHelp = new JMenu();

    JMenuItem jMenuHelpAbout = new JMenuItem();

    JToolBar jToolBar = new JToolBar();

    JButton jButton1 = new JButton();

    JButton jButton2 = new JButton();

    JButton jButton3 = new JButton();

    /**
     * Loaded through the class loader relative to this class's package, so the image files must
     * sit beside the class.
     */
    ImageIcon image1 = new ImageIcon(SoftPhoneManagerFrame.class.getResource("openFile.png"));

    ImageIcon image2 = new ImageIcon(SoftPhoneManagerFrame.class.getResource("closeFile.png"));

    ImageIcon image3 = new ImageIcon(SoftPhoneManagerFrame.class.getResource("help.png"));

    /**
     * Status text is rewritten by the connect, connect-failure and disconnect paths.
     */
    JLabel statusBar = new JLabel();

    /**
     * Left side holds the tree's scroll pane; right side holds jPanel1 until a tree selection
     * swaps in a leaf's panel.
     */
    JSplitPane jSplitPane_main = new JSplitPane();

    JScrollPane jScrollPane1 = new JScrollPane();

    /**
     * Static so other classes can reach it; it stays disabled until connect() succeeds.
     */
    public static JTree jTree_server = new JTree();

    /**
     * Lowered bevel with a 5-pixel inner margin, framing the whole split pane.
     */
    Border border1 = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white, new Color(116, 116, 116), new Color(166, 166, 166)), BorderFactory.createEmptyBorder(5, 5, 5, 5));

    /**
     * Plain 5-pixel margin shared by the tree and every section panel.
     */
    Border border2 = BorderFactory.createEmptyBorder(5, 5, 5, 5);

    JMenuItem jMenuFileConnect = new JMenuItem();

    /**
     * Empty placeholder shown on the right before the first leaf is selected.
     */
    JPanel jPanel1 = new JPanel();

    JMenuItem jMenFileDisconnect = new JMenuItem();

    /**Construct the frame*/
    public SoftPhoneManagerFrame(HashProperties rc_map) {

        // Any exception from parsing or building is printed and swallowed, so a bad setting leaves
        // the frame partly built rather than failing the caller.
        try {

            // Assigned first so the static helpers see this frame during the rest of construction.
            frame = this;

            SoftPhoneManagerFrame.rc_map = rc_map;

            // font.style and font.size must be integer strings, e.g. style "1" and size "12" give
            // a 12-point Font.BOLD; a non-number throws and skips the remaining steps.
            font = new Font(rc_map.getProperty("font.name"), Integer.parseInt(rc_map.getProperty("font.style")), Integer.parseInt(rc_map.getProperty("font.size")));

            // Closing the window ends the JVM, the same as File > Exit.
            this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

            // Layout comes first; OnInitDialog then fills the tree, parses addresses and starts
            // the selector thread.
            jbInit();

            OnInitDialog();

            // Runs after both builders so the font reaches the finished frame.
            HashProperties.setFont(this, font);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Default 80x25 when no map is loaded; each side also defaults separately, e.g. only
     * button.width "100" set gives 100x25, and a non-numeric value throws NumberFormatException.
     */
    public static Dimension getButtonDimension() {

        if (rc_map == null) {
            return new Dimension(80, 25);
        }

        int width = Integer.parseInt(rc_map.getProperty("button.width", "80"));

        int height = Integer.parseInt(rc_map.getProperty("button.height", "25"));

        return new Dimension(width, height);
    }

    /**
     * Returns defaultValue when no map is loaded, otherwise the map's lookup with that same
     * default.
     */
    public static String getPropertyString(String key, String defaultValue) {

        if (rc_map == null) {
            return defaultValue;
        }

        return rc_map.getProperty(key, defaultValue);
    }

    /**Component initialization*/
    private void jbInit() throws Exception {

        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        this.setSize(new Dimension(600, 480));
        this.setTitle("Soft Phone Manager");

        // A single space keeps the label one text line tall before any status message appears.
        statusBar.setText(" ");

        jMenuFile.setText("File");
        jMenuFileExit.setText("Exit");
        // Each adapter receives this frame and forwards the event to the matching handler method
        // below.
        jMenuFileExit.addActionListener(new SoftPhoneManagerFrame_jMenuFileExit_ActionAdapter(this));

        jMenuHelp.setText("Help");
        jMenuHelpAbout.setText("About");
        jMenuHelpAbout.addActionListener(new SoftPhoneManagerFrame_jMenuHelpAbout_ActionAdapter(this));

        jSplitPane_main.setBorder(border1);
        jSplitPane_main.setDividerSize(10);

        // Selection changes are routed to jTree_server_valueChanged, which swaps the right-hand
        // panel.
        jTree_server.addTreeSelectionListener(new SoftPhoneManagerFrame_jTree_server_treeSelectionAdapter(this));
        jTree_server.setBorder(border2);

        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());

        jMenuFileConnect.setText("Connect");
        jMenuFileConnect.addActionListener(new SoftPhoneManagerFrame_jMenuFileConnect_actionAdapter(this));

        jMenFileDisconnect.setText("Disconnect");
        // Disconnect uses an inline listener that forwards to jMenFileDisconnect_actionPerformed.
        jMenFileDisconnect.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    jMenFileDisconnect_actionPerformed(e);
                }
            });

        // Resulting menus: File holds Connect, Disconnect and Exit in that order; Help holds
        // About.
        jMenuBar1.add(jMenuFile);
        jMenuFile.add(jMenuFileConnect);
        jMenuFile.add(jMenFileDisconnect);
        jMenuFile.add(jMenuFileExit);
        jMenuBar1.add(jMenuHelp);
        jMenuHelp.add(jMenuHelpAbout);
        this.setJMenuBar(jMenuBar1);

        jButton1.setIcon(image1);
        jButton1.setToolTipText("Open File");
        jButton2.setIcon(image2);
        jButton2.setToolTipText("Close File");
        jButton3.setIcon(image3);
        jButton3.setToolTipText("Help");

        jToolBar.add(jButton1);
        jToolBar.add(jButton2);
        jToolBar.add(jButton3);

        contentPane.add(jToolBar, BorderLayout.NORTH);
        contentPane.add(statusBar, BorderLayout.SOUTH);
        contentPane.add(jSplitPane_main, BorderLayout.CENTER);
        // Tree on the left, placeholder panel on the right.
        jSplitPane_main.add(jScrollPane1, JSplitPane.LEFT);
        jSplitPane_main.add(jPanel1, JSplitPane.RIGHT);

        jScrollPane1.getViewport().add(jTree_server);

        // Divider starts 200 pixels from the left edge.
        jSplitPane_main.setDividerLocation(200);
    }

    private void OnInitDialog() {

        // The cast holds while the tree keeps its default renderer; these ImageIcon constructors
        // load by file path, relative to the working directory.
        DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) jTree_server.getCellRenderer();
        renderer.setOpenIcon(new ImageIcon("openFolder.gif"));
        renderer.setClosedIcon(new ImageIcon("closedFolder.gif"));
        renderer.setLeafIcon(new ImageIcon("feedIcon.gif"));

        // Disabled until connect() completes; Disconnect disables it again.
        jTree_server.setEnabled(false);

        StringTokenizer tokenizer = null;

        // server addresses are configured as "<ip> <port>"
        String database = rc_map.getProperty("database");
        tokenizer = new StringTokenizer(database);
        String ip = tokenizer.nextToken();
        int port = Integer.parseInt(tokenizer.nextToken());
        databaseAddress = new InetSocketAddress(ip, port);

        String messenger = rc_map.getProperty("messenger");
        tokenizer = new StringTokenizer(messenger);
        ip = tokenizer.nextToken();
        port = Integer.parseInt(tokenizer.nextToken());
        messengerAddress = new InetSocketAddress(ip, port);

        String proxy = rc_map.getProperty("proxy");
        tokenizer = new StringTokenizer(proxy);
        ip = tokenizer.nextToken();
        port = Integer.parseInt(tokenizer.nextToken());
        proxyAddress = new InetSocketAddress(ip, port);

        String conference = rc_map.getProperty("conference");
        tokenizer = new StringTokenizer(conference);
        ip = tokenizer.nextToken();
        port = Integer.parseInt(tokenizer.nextToken());
        conferenceAddress = new InetSocketAddress(ip, port);

        // The root node carries only a caption, so selecting it leaves the right side unchanged.
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(rc_map.getProperty("tree.top.name", "Soft Phone Manager"));

        // A new JTree holds a DefaultTreeModel with sample data; setRoot replaces it with this
        // tree.
        DefaultTreeModel model = (DefaultTreeModel) jTree_server.getModel();
        model.setRoot(top);

        // Section nodes hold Strings, which jTree_server_valueChanged ignores; only leaf nodes
        // hold panels.
        DefaultMutableTreeNode server = new DefaultMutableTreeNode(rc_map.getProperty("tree.database.name", "Database"));
        top.add(server);

        // Each leaf's user object is its panel; the renderer labels the node from that object's
        // toString.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode();

        // The Database section's properties panel is the one stored in gatekeeperPropertiesPanel;
        // all four properties panels share the static.properties caption.
        gatekeeperPropertiesPanel = new PropertiesPanel();
        gatekeeperPropertiesPanel.setString(rc_map.getProperty("static.properties", "Properties"));
        gatekeeperPropertiesPanel.setBorder(border2);
        node.setUserObject(gatekeeperPropertiesPanel);
        server.add(node);

        // A fresh node is needed for every leaf because adding an existing node to a parent moves
        // it out of its old place.
        node = new DefaultMutableTreeNode();
        managerPanel = new ManagerPanel();
        managerPanel.setString(rc_map.getProperty("tree.database.manager.name", "Manager"));
        managerPanel.setBorder(border2);
        node.setUserObject(managerPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        conferenceLogPanel = new ConferenceLogPanel();
        conferenceLogPanel.setString(rc_map.getProperty("tree.database.log.conference.name", "Conference Log"));
        conferenceLogPanel.setBorder(border2);
        node.setUserObject(conferenceLogPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        userLogPanel = new UserLogPanel();
        userLogPanel.setString(rc_map.getProperty("tree.database.log.user.name", "User Log"));
        userLogPanel.setBorder(border2);
        node.setUserObject(userLogPanel);
        server.add(node);

        // Messenger section, built the same way under a new section node.
        server = new DefaultMutableTreeNode(rc_map.getProperty("tree.messenger.name", "Messenger"));
        top.add(server);

        node = new DefaultMutableTreeNode();
        messengerPropertiesPanel = new PropertiesPanel();
        messengerPropertiesPanel.setString(rc_map.getProperty("static.properties", "Properties"));
        messengerPropertiesPanel.setBorder(border2);
        // Only the messenger properties panel gets the extra file panel.
        messengerPropertiesPanel.addFilePanel();
        node.setUserObject(messengerPropertiesPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        databaseUserPanel = new DatabaseUserPanel();
        databaseUserPanel.setString(rc_map.getProperty("tree.database.user.name", "Registered User"));
        databaseUserPanel.setBorder(border2);
        node.setUserObject(databaseUserPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        organizationPanel = new OrganizationPanel();
        organizationPanel.setString(rc_map.getProperty("tree.database.organization.name", "Organization Tree"));
        organizationPanel.setBorder(border2);
        node.setUserObject(organizationPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        messengerUserPanel = new MessengerUserPanel();
        messengerUserPanel.setString(rc_map.getProperty("tree.messenger.user.name", "Login User"));
        messengerUserPanel.setBorder(border2);
        node.setUserObject(messengerUserPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        messengerTracePanel = new TracePanel();
        messengerTracePanel.setString(rc_map.getProperty("tree.messenger.trace.name", "Trace"));
        messengerTracePanel.setBorder(border2);
        node.setUserObject(messengerTracePanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        buttonPanel = new ButtonPanel();
        buttonPanel.setString(rc_map.getProperty("tree.messenger.button.name", "Button"));
        buttonPanel.setBorder(border2);
        node.setUserObject(buttonPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        eventPanel = new SystemEventPanel();
        eventPanel.setString(rc_map.getProperty("tree.messenger.event.name", "System Event"));
        eventPanel.setBorder(border2);
        node.setUserObject(eventPanel);
        server.add(node);

        // SIP proxy section.
        server = new DefaultMutableTreeNode(rc_map.getProperty("tree.proxy.name", "SIP Proxy"));
        top.add(server);

        node = new DefaultMutableTreeNode();
        proxyPropertiesPanel = new PropertiesPanel();
        proxyPropertiesPanel.setString(rc_map.getProperty("static.properties", "Properties"));
        proxyPropertiesPanel.setBorder(border2);
        node.setUserObject(proxyPropertiesPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        proxyRegistrationPanel = new ProxyRegistrationPanel();
        proxyRegistrationPanel.setString(rc_map.getProperty("tree.proxy.registrar.name", "SIP Registrations"));
        proxyRegistrationPanel.setBorder(border2);
        node.setUserObject(proxyRegistrationPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        proxyDialogPanel = new ProxyDialogPanel();
        proxyDialogPanel.setString(rc_map.getProperty("tree.proxy.dialog.name", "SIP Dialog"));
        proxyDialogPanel.setBorder(border2);
        node.setUserObject(proxyDialogPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        proxyClientTransactionPanel = new ProxyClientTransactionPanel();
        proxyClientTransactionPanel.setString(rc_map.getProperty("tree.proxy.transaction.client.name", "Client Transactions"));
        proxyClientTransactionPanel.setBorder(border2);
        node.setUserObject(proxyClientTransactionPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        proxyServerTransactionPanel = new ProxyServerTransactionPanel();
        proxyServerTransactionPanel.setString(rc_map.getProperty("tree.proxy.transaction.server.name", "Server Transactions"));
        proxyServerTransactionPanel.setBorder(border2);
        node.setUserObject(proxyServerTransactionPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        proxyNatMappingPanel = new ProxyNatMappingPanel();
        proxyNatMappingPanel.setString(rc_map.getProperty("tree.proxy.natMapping.name", "Nat Mapping"));
        proxyNatMappingPanel.setBorder(border2);
        node.setUserObject(proxyNatMappingPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        proxyTracePanel = new SIPMessageTracePanel();
        proxyTracePanel.setString(rc_map.getProperty("tree.proxy.trace.name", "Trace"));
        proxyTracePanel.setBorder(border2);
        node.setUserObject(proxyTracePanel);
        server.add(node);

        // Conference section.
        server = new DefaultMutableTreeNode(rc_map.getProperty("tree.conference.name", "Conference"));
        top.add(server);

        node = new DefaultMutableTreeNode();
        conferencePropertiesPanel = new PropertiesPanel();
        conferencePropertiesPanel.setString(rc_map.getProperty("static.properties", "Properties"));
        conferencePropertiesPanel.setBorder(border2);
        node.setUserObject(conferencePropertiesPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        conferenceListPanel = new ConferenceListPanel();
        conferenceListPanel.setString(rc_map.getProperty("tree.conference.list.name", "Conference List"));
        conferenceListPanel.setBorder(border2);
        node.setUserObject(conferenceListPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        conferenceTracePanel = new TracePanel();
        conferenceTracePanel.setString(rc_map.getProperty("tree.conference.trace.name", "Trace"));
        conferenceTracePanel.setBorder(border2);
        node.setUserObject(conferenceTracePanel);
        server.add(node);

        // Alarm section, the last one added under the root.
        server = new DefaultMutableTreeNode(rc_map.getProperty("tree.alarm.name", "Alarm"));
        top.add(server);

        node = new DefaultMutableTreeNode();
        alarmPanel = new AlarmPanel();
        alarmPanel.setString(rc_map.getProperty("tree.alarm.real.name", "Current Alarm"));
        alarmPanel.setBorder(border2);
        node.setUserObject(alarmPanel);
        server.add(node);

        node = new DefaultMutableTreeNode();
        alarmLogPanel = new AlarmLogPanel();
        alarmLogPanel.setString(rc_map.getProperty("tree.alarm.log.name", "Alarm Log"));
        alarmLogPanel.setBorder(border2);
        node.setUserObject(alarmLogPanel);
        server.add(node);

        // At this point node refers to the last leaf added, the Alarm Log entry.
        jTree_server.expandPath(new TreePath(node));
        // The sections were added after setRoot without model events, so reload is needed for the
        // tree to show them.
        model.reload();

        // Started once the tree is built; handlers are added to it later by the connect paths.
        selectorThread.start();

    }

    //File | Exit action performed
    void jMenuFileExit_actionPerformed(ActionEvent actionEvent) {
        // Ends the JVM immediately; open handlers are not closed first.
        System.exit(0);
    }

    //Help | About action performed
    void jMenuHelpAbout_actionPerformed(ActionEvent actionEvent) {
        SoftPhoneManagerFrame_AboutBox dlg = new SoftPhoneManagerFrame_AboutBox(this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();
        // Centers the dialog over the frame, e.g. a 600x480 frame at (100,50) and a 300x200 dialog
        // give (250,190); the preferred size is read before pack.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        // Modal, so setVisible below blocks until the dialog is closed.
        dlg.setModal(true);
        dlg.pack();
        dlg.setVisible(true);
    }

    public void jTree_server_valueChanged(TreeSelectionEvent e) {

        // Null when the selection is cleared, which leaves the current panel shown.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) jTree_server.getLastSelectedPathComponent();

        if (node == null) {
            return;
        }

        Object userObject = node.getUserObject();

        // Only leaves hold panels; the root and section nodes hold Strings and change nothing.
        if (userObject instanceof JPanel) {

            // The divider position is saved before the swap and restored after it, so changing
            // panels keeps the width the user chose.
            int location = jSplitPane_main.getDividerLocation();
            // The old right component is removed first so the new panel takes the freed right
            // slot.
            jSplitPane_main.remove(jSplitPane_main.getRightComponent());
            jSplitPane_main.add((JPanel) userObject, JSplitPane.RIGHT);
            jSplitPane_main.setDividerLocation(location);
        }
    }

    public void jMenuFileConnect_actionPerformed(ActionEvent actionEvent) {

        // Modal dialog, so the user and password fields are read only after it closes.
        LoginDialog dlg = new LoginDialog(this, "Login Dialog", true);

        dlg.setVisible(true);

        // Either value null ends the action without creating a login or opening any channel.
        if ((dlg.user == null) || (dlg.password == null)) {
            return;
        }

        // A new login object replaces any earlier one; its level is left unset here and must be
        // filled before connect() runs.
        loginInfo = new DBManagerInfo();
        loginInfo.user = dlg.user;
        loginInfo.password = dlg.password;

        try {

            PacketHandler p_handler = new PacketHandler();

            // If the database handler is already live, Connect only replaces loginInfo and sends
            // nothing.
            if ((gatekeeperHandler == null) || (gatekeeperHandler.socket_channel == null)) {
                // SocketChannel.open blocks until the connection is made, so the UI waits during
                // this call.
                SocketChannel databaseChannel = SocketChannel.open(databaseAddress);
                // This handler, unlike the other three, is given the frame itself.
                gatekeeperHandler = new gatekeeperHandler(this, databaseChannel);
                // The open request is sent before the handler is registered with the selector
                // thread.
                p_handler.setCommand(NFProtocol.MonitorOpenRequest);
                gatekeeperHandler.sendPacket(p_handler);
                selectorThread.putHandler(gatekeeperHandler);
            }

        } catch (Exception e) {
            // Any failure shows the error text in a dialog and the status bar; the tree stays
            // disabled.
            e.printStackTrace();
            statusBar.setText("Server Connection Fail...");
            JOptionPane.showMessageDialog(this, e.toString(), "Server Connection Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Closes every non-null handler but keeps the references; the connect paths reopen a channel
     * only when a handler is null or its socket_channel is null.
     */
    public void jMenFileDisconnect_actionPerformed(ActionEvent e) {

        if (gatekeeperHandler != null) {
            gatekeeperHandler.close();
        }
        if (messengerHandler != null) {
            messengerHandler.close();
        }
        if (proxyHandler != null) {
            proxyHandler.close();
        }
        if (conferenceHandler != null) {
            conferenceHandler.close();
        }
        statusBar.setText("Server Disconnected...");
        // Disabling the tree blocks panel switching until the next successful connect().
        jTree_server.setEnabled(false);

    }

    /**
     * Requires loginInfo with a non-null level; a MONITOR level gets the edit and record buttons
     * disabled, any other level gets them enabled.
     */
    public void connect() {

        if (loginInfo.level.equals(DBManagerInfo.MONITOR)) {

            gatekeeperPropertiesPanel.jButton_record.setEnabled(false);
            messengerPropertiesPanel.jButton_record.setEnabled(false);
            conferencePropertiesPanel.jButton_record.setEnabled(false);
            proxyPropertiesPanel.jButton_record.setEnabled(false);

            managerPanel.jButton_insert.setEnabled(false);
            managerPanel.jButton_delete.setEnabled(false);
            managerPanel.jButton_edit.setEnabled(false);

            alarmLogPanel.jButton_delete.setEnabled(false);

        } else {

            gatekeeperPropertiesPanel.jButton_record.setEnabled(true);
            messengerPropertiesPanel.jButton_record.setEnabled(true);
            conferencePropertiesPanel.jButton_record.setEnabled(true);
            proxyPropertiesPanel.jButton_record.setEnabled(true);

            managerPanel.jButton_insert.setEnabled(true);
            managerPanel.jButton_delete.setEnabled(true);
            managerPanel.jButton_edit.setEnabled(true);

            alarmLogPanel.jButton_delete.setEnabled(true);
        }

        try {

            // One packet object is reused for all three servers. Each new channel gets command
            // MonitorOpenRequest before its handler is registered with the selector thread.
            PacketHandler p_handler = new PacketHandler();

            // Each of the three servers is skipped when its handler is still live, so calling
            // connect() again opens only the missing channels.
            if ((messengerHandler == null) || (messengerHandler.socket_channel == null)) {
                SocketChannel messengerChannel = SocketChannel.open(messengerAddress);
                messengerHandler = new MessengerHandler(messengerChannel);
                p_handler.setCommand(NFProtocol.MonitorOpenRequest);
                messengerHandler.sendPacket(p_handler);
                selectorThread.putHandler(messengerHandler);
            }

            // If an earlier open throws, the later servers are not tried; handlers already opened
            // stay registered with the selector thread.
            if ((proxyHandler == null) || (proxyHandler.socket_channel == null)) {
                SocketChannel proxyChannel = SocketChannel.open(proxyAddress);
                proxyHandler = new ProxyHandler(proxyChannel);
                p_handler.setCommand(NFProtocol.MonitorOpenRequest);
                proxyHandler.sendPacket(p_handler);
                selectorThread.putHandler(proxyHandler);
            }

            if ((conferenceHandler == null) || (conferenceHandler.socket_channel == null)) {
                SocketChannel conferenceChannel = SocketChannel.open(conferenceAddress);
                conferenceHandler = new ConferenceHandler(conferenceChannel);
                p_handler.setCommand(NFProtocol.MonitorOpenRequest);
                conferenceHandler.sendPacket(p_handler);
                selectorThread.putHandler(conferenceHandler);
            }

            // Reached only after all three servers are open or were already live, which is the
            // only point where the tree becomes enabled.
            statusBar.setText("Server Connected...");
            jTree_server.setEnabled(true);

        } catch (Exception e) {
            // Same failure handling as the Connect menu; the tree stays disabled.
            e.printStackTrace();
            statusBar.setText("Server Connection Fail...");
            JOptionPane.showMessageDialog(this, e.toString(), "Server Connection Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Uses the dialog's current size, so callers must size or pack it first, e.g. an 800x600 frame
     * at (0,0) and a 400x300 dialog give (200,150).
     */
    public static void setCenterLocation(JDialog jDialog) {

        if ((frame == null) || (jDialog == null)) {
            return;
        }

        Dimension dlgSize = jDialog.getSize();
        Dimension frmSize = frame.getSize();
        jDialog.setLocation((frmSize.width - dlgSize.width) / 2 + frame.getLocation().x, (frmSize.height - dlgSize.height) / 2 + frame.getLocation().y);
    }
}
