/*
 * Handles drag and drop for the organization tree. The tree's own node selections travel as an
 * ArrayList under NODE_FLAVOR and are moved. Vectors of users from the table arrive under
 * USER_FLAVOR and become new nodes. importData resolves the group and the insert index from the
 * drop, inserts straight into the nodes, and then reloads the tree model for the touched parents.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.database.DBUser;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Organization tree drag and drop: moves tree nodes, and takes users dragged from the user
 * table. Users become UserNodes of the group dropped on; a user already there is skipped.
 */
class TreeTransferHandler extends TransferHandler {

  /**
   * Both flavors use the JVM-local object type, which differs only by class (Vector for users,
   * ArrayList for nodes), so the tree receives the very node and user objects the drag source
   * collected.
   */
  static final DataFlavor USER_FLAVOR = localFlavor(Vector.class);
  static final DataFlavor NODE_FLAVOR = localFlavor(ArrayList.class);

  static DataFlavor localFlavor(Class c) {
    try {
      return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + c.getName());
    }
    catch (ClassNotFoundException e) {
      // The exception is rethrown unchecked because these flavors are built in static
      // initializers.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Carries one object under exactly one flavor; asking for any other flavor throws
   * UnsupportedFlavorException.
   */
  static class LocalTransferable implements Transferable {
    DataFlavor flavor;
    Object data;

    LocalTransferable(DataFlavor flavor, Object data) {
      this.flavor = flavor;
      this.data = data;
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] {flavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return this.flavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
      if (!isDataFlavorSupported(flavor)) {
        throw new UnsupportedFlavorException(flavor);
      }
      return data;
    }
  }

  public int getSourceActions(JComponent c) {
    return MOVE;
  }

  protected Transferable createTransferable(JComponent c) {
    TreePath[] paths = ((JTree)c).getSelectionPaths();
    if (paths == null) {
      return null;
    }
    ArrayList nodes = new ArrayList();
    for (int i = 0; i < paths.length; i++) {
      // the root is never moved
      if (paths[i].getParentPath() != null) {
        nodes.add(paths[i].getLastPathComponent());
      }
    }
    // Returning null when only the root was selected starts no drag.
    return nodes.isEmpty() ? null : new LocalTransferable(NODE_FLAVOR, nodes);
  }

  public boolean canImport(TransferSupport support) {
    return (support.isDataFlavorSupported(USER_FLAVOR) || support.isDataFlavorSupported(NODE_FLAVOR))
        && targetPath(support) != null;
  }

  /** The drop path, or the selection when pasted. */
  TreePath targetPath(TransferSupport support) {
    if (support.isDrop()) {
      return ((JTree.DropLocation)support.getDropLocation()).getPath();
    }
    return ((JTree)support.getComponent()).getSelectionPath();
  }

  public boolean importData(TransferSupport support) {
    if (!canImport(support)) {
      return false;
    }
    JTree tree = (JTree)support.getComponent();
    TreePath path = targetPath(support);
    XMLNode parentNode = XMLNode.getGroupNode(path);
    // A child index of -1 means the drop landed on a node rather than between two nodes; a paste
    // also starts at -1.
    int index = support.isDrop() ? ((JTree.DropLocation)support.getDropLocation()).getChildIndex() : -1;
    if (index < 0) {
      // dropped on a node: after that user, or last in that group
      XMLNode targetNode = (XMLNode)path.getLastPathComponent();
      // A drop on the group itself appends to it, so a group with 5 children gives index 5; a drop
      // on its child at index 2 gives index 3, placing the new nodes after that child.
      index = targetNode == parentNode ? parentNode.getChildCount() : parentNode.getIndex(targetNode) + 1;
    }
    DefaultTreeModel treeModel = (DefaultTreeModel)tree.getModel();
    try {
      if (support.isDataFlavorSupported(USER_FLAVOR)) {
        Vector users = (Vector)support.getTransferable().getTransferData(USER_FLAVOR);
        for (int i = 0; i < users.size(); i++) {
          DBUser db_user = (DBUser)users.elementAt(i);
          XMLNode.UserNode makeNode = new XMLNode.UserNode(db_user.user);
          makeNode.name = db_user.name;
          makeNode.org_name = db_user.name;
          // A skipped duplicate does not advance index, so the remaining users stay together.
          if (parentNode.hasChild(makeNode)) {
            continue;
          }
          // Advancing index after each insert keeps the dragged users in their selection order.
          parentNode.insert(makeNode, index++);
        }
      }
      else {
        ArrayList nodes = (ArrayList)support.getTransferable().getTransferData(NODE_FLAVOR);
        for (int i = 0; i < nodes.size(); i++) {
          XMLNode node = (XMLNode)nodes.get(i);
          // never into the node itself or below it
          if (node.isNodeDescendant(parentNode)) {
            continue;
          }
          XMLNode oldParent = (XMLNode)node.getParent();
          // insert removes the node from its old place first, which shifts later siblings up. For
          // children A,B,C,D,E, moving B with index 4 gives index 3, and the result is A,C,D,B,E,
          // with B before E as dropped.
          if (oldParent == parentNode && parentNode.getIndex(node) < index) {
            index--;
          }
          parentNode.insert(node, index++);
          if (oldParent != parentNode) {
            // The nodes were changed directly rather than through the model, so the old parent's
            // view needs its own reload.
            treeModel.reload(oldParent);
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    // Reloading and expanding the target group shows the inserted nodes; both run only when no
    // exception occurred.
    treeModel.reload(parentNode);
    tree.expandPath(new TreePath(parentNode.getPath()));
    return true;
  }
}
