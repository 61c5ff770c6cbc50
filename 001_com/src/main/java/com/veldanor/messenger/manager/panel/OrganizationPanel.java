/*
 * Builds a Swing panel for editing an organization tree: a split pane shows a JTree of XMLNode
 * groups and users on the left and a table of DBUser rows on the right. Toolbar buttons and a
 * popup menu over the tree share the same handlers, which add groups, copy selected table users
 * into the tree, rename through the tree's cell editor, delete leaves and reorder siblings. The
 * search buttons send requests through SoftPhoneManagerFrame.messengerHandler, and the two handle_
 * methods fill the table and replace the tree root from the replies. Saving serializes the whole
 * tree to XML and sends it back as an update.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.database.DBUser;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;
import com.veldanor.messenger.manager.table.OrganizationUserTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class OrganizationPanel
    extends JPanel {
  
  /**
   * Public and unset at construction, so toString returns null until setString is called.
   */
  public String name;
  public String toString()
  {
    return name;
  }
  public void setString(String name)
  {
    this.name = name;
  }



  /* Constructor - Public */
  public OrganizationPanel() {
    // jbInit must run first: it builds the layout and wires listeners, and OnInitDialog then
    // overwrites the hardcoded labels and configures the tree it placed.
    try {
      jbInit();
      // Any exception from either step is printed and swallowed, so a failure leaves a partly
      // built panel rather than failing construction.
      OnInitDialog();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /* Initializing - Private */
  private void OnInitDialog()
  {
    // Every toolbar button gets the same preferred size from the frame so the row lines up; the
    // label lookups fall back to the given default text when the key has no entry.
    Dimension button_dimension = SoftPhoneManagerFrame.getButtonDimension();

    jButton_delete.setPreferredSize(button_dimension);
    jButton_delete.setText(SoftPhoneManagerFrame.getPropertyString("static.delete", "delete"));
    jButton_down.setPreferredSize(button_dimension);
    jButton_down.setText(SoftPhoneManagerFrame.getPropertyString("static.down", "down"));
    jButton_rename.setPreferredSize(button_dimension);
    jButton_rename.setText(SoftPhoneManagerFrame.getPropertyString("static.rename", "rename"));
    jButton_group_add.setPreferredSize(button_dimension);
    jButton_group_add.setText(SoftPhoneManagerFrame.getPropertyString("static.group.add", "add group"));
    jButton_org_record.setPreferredSize(button_dimension);
    jButton_org_record.setText(SoftPhoneManagerFrame.getPropertyString("static.record", "record"));
    jButton_org_search.setPreferredSize(button_dimension);
    jButton_org_search.setText(SoftPhoneManagerFrame.getPropertyString("static.search", "search"));
    jButton_up.setPreferredSize(button_dimension);
    jButton_up.setText(SoftPhoneManagerFrame.getPropertyString("static.up", "up"));
    jButton_user_add.setPreferredSize(button_dimension);
    jButton_user_add.setText(SoftPhoneManagerFrame.getPropertyString("static.user.add", "add user"));
    jButton_user_search.setPreferredSize(button_dimension);
    jButton_user_search.setText(SoftPhoneManagerFrame.getPropertyString("static.search", "search"));

    jMenuItem_search.setText(SoftPhoneManagerFrame.getPropertyString("static.search", "search"));
    jMenuItem_record.setText(SoftPhoneManagerFrame.getPropertyString("static.record", "record"));
    jMenuItem_add_group.setText(SoftPhoneManagerFrame.getPropertyString("static.group.add", "add group"));
    jMenuItem_add_user.setText(SoftPhoneManagerFrame.getPropertyString("static.user.add", "add user"));
    jMenuItem_delete.setText(SoftPhoneManagerFrame.getPropertyString("static.delete", "delete"));
    jMenuItem_collapse.setText(SoftPhoneManagerFrame.getPropertyString("static.collapse", "collapse"));
    jMenuItem_rename.setText(SoftPhoneManagerFrame.getPropertyString("static.rename", "rename"));
    jMenuItem_expand.setText(SoftPhoneManagerFrame.getPropertyString("static.expand", "expand"));
    // The menu defaults here ("move up", "move down") differ from the button defaults for the same
    // keys, so the two show different text only when the key is missing.
    jMenuItem_up.setText(SoftPhoneManagerFrame.getPropertyString("static.up", "move up"));
    jMenuItem_down.setText(SoftPhoneManagerFrame.getPropertyString("static.down", "move down"));

    titledBorder1.setTitle(SoftPhoneManagerFrame.getPropertyString("static.organization", "Organization"));      
    titledBorder2.setTitle(SoftPhoneManagerFrame.getPropertyString("static.user", "User"));      

    
    HashProperties.setFont(jPopupMenu_org, SoftPhoneManagerFrame.font);
    
    // The cast assumes the tree still uses Swing's default renderer; the icons are loaded from
    // relative file names, so they resolve against the working directory.
    DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)jTree.getCellRenderer();
    renderer.setOpenIcon(new ImageIcon("openFolder.gif"));
    renderer.setClosedIcon(new ImageIcon("closedFolder.gif"));
    renderer.setLeafIcon(new ImageIcon("feedIcon.gif"));
    // the cell editor only exists while the tree is editable
    jTree.setEditable(true);
    jTree.getCellEditor().addCellEditorListener(new OrganizationEditorListener());
    jTree.setEditable(false);
    // Drag is enabled on both the tree and the user table, with drop onto or between tree nodes;
    // the actual transfer rules sit in the two transfer handlers.
    jTree.setDragEnabled(true);
    jTree.setTransferHandler(new TreeTransferHandler());
    jTree.setDropMode(DropMode.ON_OR_INSERT);
    
    jTable_user.setDragEnabled(true);
    jTable_user.setTransferHandler(new TableTransferHandler());
    
    jTree.setShowsRootHandles(true);
    
    DefaultTreeModel treeModel = (DefaultTreeModel)jTree.getModel();
    
    // The tree starts empty and stays so until handle_OrganizationTreeResponse installs a root.
    treeModel.setRoot(null);
  }
  /**
   * Writes the edited text back into the selected node when in-place editing ends, so the rename
   * takes effect in the model that save serializes.
   */
  class OrganizationEditorListener
      implements CellEditorListener {
    public OrganizationEditorListener()
    {
    }

  public void editingStopped(ChangeEvent e) {
      // Reads the value from the editor rather than the event; the result is cast to String, which
      // holds for the default text-field editor.
      DefaultTreeCellEditor editor = (DefaultTreeCellEditor)jTree.getCellEditor();
      String value = (String)editor.getCellEditorValue();
      // Uses the selection as the edited node, which holds because group add and rename both start
      // editing at the selected path.
      TreePath treePath = jTree.getSelectionPath();
      XMLNode targetNode = (XMLNode)treePath.getLastPathComponent();
      // User nodes keep their name and get the edited text in org_name; any other node has its
      // name replaced.
      if (targetNode instanceof XMLNode.UserNode) {
        ( (XMLNode.UserNode) targetNode).org_name = value;
      }
      else {
        targetNode.name = value;
      }
      DefaultTreeModel treeModel = (DefaultTreeModel)jTree.getModel();
      // Reloading from the edited node makes the tree re-read and repaint its label.
      treeModel.reload(targetNode);
    }

    public void editingCanceled(ChangeEvent e) {
      // Turns editing back off after a cancel so a plain click cannot start editing a node.
      jTree.setEditable(false);
    }
  }

  /**
   * Builds the component hierarchy and connects each button and menu item to its handler; the
   * texts set here are placeholders that OnInitDialog replaces.
   */
  private void jbInit() throws Exception {
    this.setLayout(borderLayout1);
    jPanel1.setLayout(borderLayout3);
    jButton_user_add.setText("User add");
    jButton_user_add.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_user_add_actionPerformed(e);
      }
    });
    jScrollPane2.setBorder(null);
    jScrollPane2.setPreferredSize(new Dimension(400, 200));
    jPanel2.setLayout(borderLayout2);
    jButton_rename.setToolTipText("");
    jButton_rename.setText("Edit");
    jButton_rename.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_edit_actionPerformed(e);
      }
    });
    jButton_org_record.setText("Save");
    jButton_org_record.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_org_save_actionPerformed(e);
      }
    });
    jButton_delete.setText("Delete");
    jButton_delete.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_delete_actionPerformed(e);
      }
    });
    jButton_up.setText("Up");
    jButton_up.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_up_actionPerformed(e);
      }
    });
    jButton_org_search.setText("Search");
    jButton_org_search.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_org_search_actionPerformed(e);
      }
    });
    jButton_group_add.setText("Group add");
    jButton_group_add.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_group_add_actionPerformed(e);
      }
    });
    jButton_down.setText("Down");
    jButton_down.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_down_actionPerformed(e);
      }
    });
    jPanel1.setBorder(titledBorder2);
    jPanel1.setPreferredSize(new Dimension(200, 200));
    jPanel3.setLayout(gridBagLayout1);
    jPanel4.setLayout(gridBagLayout2);
    jButton_user_search.setText("search");
    jButton_user_search.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_user_search_actionPerformed(e);
      }
    });
    jScrollPane1.setBorder(BorderFactory.createEtchedBorder());
    titledBorder1.setTitle("Organization");
    titledBorder2.setTitle("User");
    jMenuItem_search.setText("search");
    jMenuItem_search.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem_search_actionPerformed(e);
      }
    });
    jMenuItem_record.setText("save");
    jMenuItem_record.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem_save_actionPerformed(e);
      }
    });
    jMenuItem_add_group.setText("add group");
    jMenuItem_add_group.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem_add_group_actionPerformed(e);
      }
    });
    jMenuItem_add_user.setText("add user");
    jMenuItem_add_user.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem_add_user_actionPerformed(e);
      }
    });
    jMenuItem_rename.setText("rename");
    jMenuItem_rename.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem_edit_actionPerformed(e);
      }
    });
    jMenuItem_delete.setText("delete");
    jMenuItem_delete.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem_delete_actionPerformed(e);
      }
    });
    jMenuItem_up.setText("up");
    jMenuItem_up.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem_up_actionPerformed(e);
      }
    });
    jMenuItem_down.setText("down");
    jMenuItem_down.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem_down_actionPerformed(e);
      }
    });
    jMenuItem_expand.setText("expand");
    jMenuItem_expand.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem_expand_actionPerformed(e);
      }
    });
    jMenuItem_collapse.setText("collapse");
    jMenuItem_collapse.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem_collapse_actionPerformed(e);
      }
    });

    // The user panel goes on the right and the tree panel on the left of the split pane; each
    // panel has its toolbar at NORTH and a scroll pane at CENTER.
    jSplitPane1.setBorder(null);
    jSplitPane1.setToolTipText("");
    jSplitPane1.setDividerSize(10);
    jPanel2.setBorder(titledBorder1);
    jTree.setBorder(border1);
    jPanel2.add(jScrollPane1, BorderLayout.CENTER);
    jPanel2.add(jPanel3, BorderLayout.NORTH);
    jScrollPane1.getViewport().add(jTree, null);
    jPanel1.add(jScrollPane2, BorderLayout.CENTER);
    jPanel1.add(jPanel4, BorderLayout.NORTH);
    jScrollPane2.getViewport().add(jTable_user, null);
    jSplitPane1.add(jPanel1, JSplitPane.RIGHT);
    jPanel4.add(jButton_user_search,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                       , GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 5, 5), 0, 0));
    // This last column has weightx 1.0 and anchors WEST, so it takes the spare width and keeps
    // both buttons packed to the left; the tree toolbar does the same with its last button.
    jPanel4.add(jButton_user_add,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                                       , GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 5, 5), 0, 0));
    jSplitPane1.add(jPanel2, JSplitPane.LEFT);
    jPopupMenu_org.add(jMenuItem_search);
    jPopupMenu_org.add(jMenuItem_record);
    jPopupMenu_org.addSeparator();
    jPopupMenu_org.add(jMenuItem_add_group);
    jPopupMenu_org.add(jMenuItem_add_user);
    jPopupMenu_org.add(jMenuItem_rename);
    jPopupMenu_org.add(jMenuItem_delete);
    jPopupMenu_org.addSeparator();
    jPopupMenu_org.add(jMenuItem_up);
    jPopupMenu_org.add(jMenuItem_down);
    jPopupMenu_org.addSeparator();
    jPopupMenu_org.add(jMenuItem_expand);
    jPopupMenu_org.add(jMenuItem_collapse);
    this.add(jSplitPane1, BorderLayout.CENTER);
    jPanel3.add(jButton_org_search,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                       , GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(5, 0, 5, 5), 0, 0));
    jPanel3.add(jButton_org_record,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                       , GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(5, 0, 5, 5), 0, 0));
    jPanel3.add(jButton_group_add,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                       , GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(5, 0, 5, 5), 0, 0));
    jPanel3.add(jButton_rename,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
                                       , GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(5, 0, 5, 5), 0, 0));
    jPanel3.add(jButton_delete,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                                       , GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(5, 0, 5, 5), 0, 0));
    jPanel3.add(jButton_up,
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
                                       , GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(5, 0, 5, 5), 0, 0));
    jPanel3.add(jButton_down,
                new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0
                                       , GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(5, 0, 5, 5), 0, 0));
    // The popup trigger is checked on both press and release because platforms differ on which
    // mouse event reports it.
    jTree.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
          jPopupMenu_org.show(evt.getComponent(), evt.getX(), evt.getY());
        }
      }
      public void mouseReleased(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
          jPopupMenu_org.show(evt.getComponent(), evt.getX(), evt.getY());
        }
      }
    });
    // Places the divider 600 pixels from the left, leaving the tree the larger share of an
    // 800-wide frame.
    jSplitPane1.setDividerLocation(600);
  }
  /**
   * Creates an empty group under the group found for the selection and starts in-place editing on
   * it so the user names it at once; nothing happens without a selection.
   */
  public void jButton_group_add_actionPerformed(ActionEvent e) {
    TreePath treePath = jTree.getSelectionPath();
    if (treePath == null) {
      return;
    }

    XMLNode parentNode = XMLNode.getGroupNode(treePath);
    XMLNode targetNode = (XMLNode)treePath.getLastPathComponent();
    XMLNode nextNode   = (XMLNode)targetNode.getNextSibling();
    XMLNode makeNode   = new XMLNode.GroupNode();

    // When the selected node is the group itself the new group is appended at its end; otherwise
    // it is placed right before the selection's next sibling, or appended when the selection is
    // last.
    if (targetNode == parentNode) {
      parentNode.add(makeNode);
    }
    else {
      if (nextNode == null) {
        parentNode.add(makeNode);
      }
      else {
        parentNode.insert(makeNode, parentNode.getIndex(nextNode));
      }
    }

    DefaultTreeModel treeModel = (DefaultTreeModel)jTree.getModel();
    treeModel.reload(parentNode);

    // Any edit still open is ended first so its value is committed before the new node takes the
    // editor.
    jTree.stopEditing();

    // Editing must be on before startEditingAtPath, or the tree will not open the editor; the
    // editor listener turns it off again only on cancel.
    jTree.setEditable(true);
    TreePath makePath = new TreePath(makeNode.getPath());

    jTree.setSelectionPath(makePath);
    jTree.startEditingAtPath(makePath);

  }
  /**
   * Opens the cell editor on the selected node; editingStopped in the listener then stores the
   * result.
   */
  public void jButton_edit_actionPerformed(ActionEvent e) {
    TreePath treePath = jTree.getSelectionPath();
    if (treePath == null) {
      return;
    }
    jTree.stopEditing();
    jTree.setEditable(true);
    jTree.startEditingAtPath(treePath);
  }

  /**
   * Adds every selected table user as a user node under the group found for the tree selection,
   * then selects the new nodes.
   */
  public void jButton_user_add_actionPerformed(ActionEvent e) {
    TreePath treePath = jTree.getSelectionPath();
    if (treePath == null) {
      return;
    }

    int[] rows = jTable_user.getSelectedRows();

    XMLNode parentNode = XMLNode.getGroupNode(treePath);
    XMLNode targetNode = (XMLNode)treePath.getLastPathComponent();
    XMLNode nextNode   = (XMLNode)targetNode.getNextSibling();
    XMLNode.UserNode makeNode = null;

    Vector v = new Vector();

    for (int i = 0; i < rows.length; i++) {
      // Selected rows are view indexes; converting them to model indexes keeps the right DBUser
      // when the table is sorted or filtered.
      rows[i] = jTable_user.convertRowIndexToModel(rows[i]);
    }

    for (int i = 0; i < rows.length; i++) {
      DBUser db_user = (DBUser) jTable_user.getDataVector().elementAt(rows[i]);
      makeNode = new XMLNode.UserNode(db_user.user);
      makeNode.name = db_user.name;
      makeNode.org_name = db_user.name;
      // A user the group already holds, as judged by hasChild, is skipped and gets no path in the
      // new selection.
      if (parentNode.hasChild(makeNode) == true)
      {
        continue;
      }
      
      // All new nodes are inserted before the same next sibling, so they keep table order after
      // the selection: with children A, T, B, selection T and users u1, u2, the result is A, T,
      // u1, u2, B.
      if (targetNode == parentNode) {
        parentNode.add(makeNode);
      }
      else {
        if (nextNode == null) {
          parentNode.add(makeNode);
        }
        else {
          parentNode.insert(makeNode, parentNode.getIndex(nextNode));
        }
      }
      v.addElement(new TreePath(makeNode.getPath()));
    }
    // If every chosen user was already present, or no row was selected, the tree is left
    // unreloaded and the selection unchanged.
    if (v.size() == 0) {
      return;
    }

    DefaultTreeModel treeModel = (DefaultTreeModel)jTree.getModel();

    treeModel.reload(parentNode);
    // The selected path is expanded so the added users are visible when they get selected.
    jTree.expandPath(treePath);

    TreePath[] paths = new TreePath[v.size()];

    v.copyInto(paths);

    jTree.setSelectionPaths(paths);
  }

  /**
   * Removes each selected node that has no children; a node with children is only expanded, and a
   * node without a parent is kept.
   */
  public void jButton_delete_actionPerformed(ActionEvent e) {
    TreePath[] paths = jTree.getSelectionPaths();
    if (paths == null || paths.length == 0) {
      return;
    }

    for (int i = 0; i < paths.length; i++) {
      XMLNode targetNode = (XMLNode)paths[i].getLastPathComponent();

      // nodes with children are only expanded, never removed
      if (targetNode.getChildCount() > 0) {
        jTree.expandPath(new TreePath(targetNode.getPath()));
        continue;
      }

      XMLNode parentNode = (XMLNode)targetNode.getParent();
      if (parentNode != null) {
        parentNode.remove(targetNode);
        DefaultTreeModel treeModel = (DefaultTreeModel)jTree.getModel();
        // The model is reloaded from each parent after every removal so the view matches the
        // changed children.
        treeModel.reload(parentNode);
      }
    }
  }

  /**
   * Moves only the first selected node one place up among its siblings and narrows the selection
   * to it; a first child or a parentless node stays put.
   */
  public void jButton_up_actionPerformed(ActionEvent e) {
    TreePath[] paths = jTree.getSelectionPaths();
    if (paths == null || paths.length == 0) {
      return;
    }

    jTree.setSelectionPath(paths[0]);
    XMLNode targetNode = (XMLNode)paths[0].getLastPathComponent();

    XMLNode parentNode = (XMLNode)targetNode.getParent();
    if (parentNode == null || targetNode == parentNode.getFirstChild()) {
      return;
    }
    XMLNode prevNode = (XMLNode)targetNode.getPreviousSibling();

    // The previous sibling's index is taken before the move, so the node lands just ahead of it:
    // with children A, B, C and C selected, B's index is 1 and C ends at 1, giving A, C, B.
    parentNode.insert(targetNode, parentNode.getIndex(prevNode));
    DefaultTreeModel treeModel = (DefaultTreeModel)jTree.getModel();
    treeModel.reload(parentNode);
    // The reload collapses changes under parentNode, so the moved node is selected again by a
    // fresh path.
    jTree.setSelectionPath(new TreePath(targetNode.getPath()));
  }
  /**
   * Moves the first selected node one place down by moving its next sibling to the node's own
   * index; a last child or parentless node stays put.
   */
  public void jButton_down_actionPerformed(ActionEvent e) {
    TreePath[] paths = jTree.getSelectionPaths();
    if (paths == null || paths.length == 0) {
      return;
    }

    jTree.setSelectionPath(paths[0]);
    XMLNode targetNode = (XMLNode)paths[0].getLastPathComponent();

    XMLNode parentNode = (XMLNode)targetNode.getParent();
    if (parentNode == null || parentNode.getLastChild() == targetNode) {
      return;
    }
    XMLNode nextNode = (XMLNode)targetNode.getNextSibling();

    // With children A, B, C and B selected, B is at index 1, so C is put at 1, giving A, C, B and
    // leaving B one place lower.
    parentNode.insert(nextNode, parentNode.getIndex(targetNode));
    DefaultTreeModel treeModel = (DefaultTreeModel)jTree.getModel();
    treeModel.reload(parentNode);
    jTree.setSelectionPath(new TreePath(targetNode.getPath()));
  }

  /**
   * Shows the panel alone in an 800 by 600 frame; the search and save actions go through
   * SoftPhoneManagerFrame.messengerHandler.
   */
  public static void main(String args[])
  {
    JFrame frame = new JFrame("Organization Panel");

    frame.getContentPane().add(new OrganizationPanel());
    frame.pack();
    frame.setSize(800, 600);
    frame.setVisible(true);
  }
  
  /* Event - Handle - Event Handler - Public */
  
  public void handle_OrganizationUserResponse(PacketHandler p_handler) {
    /* Handle NFProtocol.OrganizationUserResponse */
    //packet: pairs of user and name strings, ended by null
    
    jTable_user.clear();
    // Each user string is followed by its name string; both go into a fresh DBUser appended
    // straight to the table's data vector.
    while(true){
      String user = p_handler.getString();
      if(user == null)
      {
        break;
      }
      DBUser db_user = new DBUser();
      db_user.user = user;
      db_user.name = p_handler.getString();
      jTable_user.getDataVector().addElement(db_user);
    }
    // Rows were added to the data vector directly, so refresh is needed before the table shows
    // them.
    jTable_user.refresh();
  }
  
  /* Event - Handle - Event Handler - Public */
  public void handle_OrganizationTreeResponse(PacketHandler p_handler) {
    /* Handle NFProtocol.OrganizationTreeResponse */
    //packet:String (XML)
    
    String xml = p_handler.getString();
    // The parsed tree replaces the whole root, dropping any unsaved edits in the current tree.
    XMLNode root = XMLNode.loadXML(xml);
    DefaultTreeModel treeModel = (DefaultTreeModel)jTree.getModel();
    treeModel.setRoot(root);
    treeModel.reload();
    // getRowCount grows as rows expand, so the loop also reaches rows made visible by earlier
    // expansions and opens the whole tree.
    for(int i = 0; i < jTree.getRowCount(); i++){
      jTree.expandRow(i);
    }
  }
  /**
   * The fields below hold the panel's components; jPanel2 holds the tree side and jPanel1 the user
   * side, with jPanel3 and jPanel4 as their toolbars.
   */
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel1 = new JPanel();
  JButton jButton_user_add = new JButton();
  Border border1 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
  JScrollPane jScrollPane2 = new JScrollPane();
  /**
   * Its data vector holds DBUser objects, which the user-add and user-response methods read and
   * write by model index.
   */
  OrganizationUserTable jTable_user = new OrganizationUserTable();
  JPanel jPanel2 = new JPanel();
  JScrollPane jScrollPane1 = new JScrollPane();
  JTree jTree = new JTree();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel jPanel3 = new JPanel();
  JButton jButton_rename = new JButton();
  JButton jButton_org_record = new JButton();
  JButton jButton_delete = new JButton();
  JButton jButton_up = new JButton();
  JButton jButton_org_search = new JButton();
  JButton jButton_group_add = new JButton();
  JButton jButton_down = new JButton();
  BorderLayout borderLayout3 = new BorderLayout();
  JPanel jPanel4 = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  JButton jButton_user_search = new JButton();
  TitledBorder titledBorder1 = new TitledBorder("");
  TitledBorder titledBorder2 = new TitledBorder("");
  JPopupMenu jPopupMenu_org = new JPopupMenu();
  JMenuItem jMenuItem_search = new JMenuItem();
  JMenuItem jMenuItem_record = new JMenuItem();
  JMenuItem jMenuItem_add_group = new JMenuItem();
  JMenuItem jMenuItem_add_user = new JMenuItem();
  JMenuItem jMenuItem_rename = new JMenuItem();
  JMenuItem jMenuItem_delete = new JMenuItem();
  JMenuItem jMenuItem_up = new JMenuItem();
  JMenuItem jMenuItem_down = new JMenuItem();
  JMenuItem jMenuItem_expand = new JMenuItem();
  JMenuItem jMenuItem_collapse = new JMenuItem();
  JSplitPane jSplitPane1 = new JSplitPane();
  /**
   * Asks the server for the organization tree; the request carries only the command, and the tree
   * comes back as the response that handle_OrganizationTreeResponse reads.
   */
  public void jButton_org_search_actionPerformed(ActionEvent e) {

    PacketHandler p_handler = new PacketHandler();
    p_handler.setCommand(NFProtocol.OrganizationTreeRequest);
    SoftPhoneManagerFrame.messengerHandler.sendPacket(p_handler);
  }

  /**
   * Serializes the tree from the model's root, so the whole organization is sent as one XML string
   * with each save, not just the changed nodes.
   */
  public void jButton_org_save_actionPerformed(ActionEvent e) {
    DefaultTreeModel treeModel = (DefaultTreeModel)jTree.getModel();
    XMLNode root = (XMLNode)treeModel.getRoot();
    String xml = XMLNode.writeXML(root);


    PacketHandler p_handler = new PacketHandler();
    p_handler.setCommand(NFProtocol.OrganizationTreeUpdate);
    p_handler.putString(xml);
    SoftPhoneManagerFrame.messengerHandler.sendPacket(p_handler);

  }
  /**
   * Requests the user list; the reply's user and name pairs are the ones
   * handle_OrganizationUserResponse reads into the table.
   */
  public void jButton_user_search_actionPerformed(ActionEvent e) {
    PacketHandler p_handler = new PacketHandler();
    p_handler.setCommand(NFProtocol.OrganizationUserRequest);
    SoftPhoneManagerFrame.messengerHandler.sendPacket(p_handler);
  }
  /**
   * The menu handlers pass a null event to the button handlers, which never read it.
   */
  public void jMenuItem_search_actionPerformed(ActionEvent e) {
    jButton_org_search_actionPerformed(null);
  }
  public void jMenuItem_add_group_actionPerformed(ActionEvent e) {
    jButton_group_add_actionPerformed(null);
  }
  public void jMenuItem_edit_actionPerformed(ActionEvent e) {
    jButton_edit_actionPerformed(null);
  }
  public void jMenuItem_save_actionPerformed(ActionEvent e) {
    jButton_org_save_actionPerformed(null);
  }
  public void jMenuItem_add_user_actionPerformed(ActionEvent e) {
    jButton_user_add_actionPerformed(null);
  }
  public void jMenuItem_delete_actionPerformed(ActionEvent e) {
    jButton_delete_actionPerformed(null);
  }
  public void jMenuItem_up_actionPerformed(ActionEvent e) {
    jButton_up_actionPerformed(null);
  }
  public void jMenuItem_down_actionPerformed(ActionEvent e) {
    jButton_down_actionPerformed(null);
  }
  /**
   * Expands each selected path; an empty selection gives null and returns here.
   */
  public void jMenuItem_expand_actionPerformed(ActionEvent e) {
    TreePath[] paths = jTree.getSelectionPaths();
    if (paths == null) {
      return;
    }
    for (int i = 0; i < paths.length; i++) {
      jTree.expandPath(paths[i]);
    }
  }

  /**
   * Collapses each selected path in turn; the nodes stay in the model, only their display closes.
   */
  public void jMenuItem_collapse_actionPerformed(ActionEvent e) {
    TreePath[] paths = jTree.getSelectionPaths();
    if (paths == null) {
      return;
    }
    for (int i = 0; i < paths.length; i++) {
      jTree.collapsePath(paths[i]);
    }
  }
}
