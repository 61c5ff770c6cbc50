/*
 * Makes the organization user table a drag source. Its payload is a Vector of the selected model
 * rows, wrapped under USER_FLAVOR in the tree handler's LocalTransferable so the tree can accept
 * it.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.manager.table.OrganizationUserTable;

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import java.awt.datatransfer.Transferable;

/**
 * Drags the selected users (DBUser rows) of the organization user table into the tree.
 */
class TableTransferHandler extends TransferHandler {

  public int getSourceActions(JComponent c) {
    return COPY;
  }

  protected Transferable createTransferable(JComponent c) {
    OrganizationUserTable table = (OrganizationUserTable)c;
    int[] rows = table.getSelectedRows();
    if (rows.length == 0) {
      return null;
    }
    Vector users = new Vector();
    for (int i = 0; i < rows.length; i++) {
      // Each view index is mapped to its model row first, so a sorted table still hands over the
      // rows the user actually selected.
      users.addElement(table.getDataVector().elementAt(table.convertRowIndexToModel(rows[i])));
    }
    return new TreeTransferHandler.LocalTransferable(TreeTransferHandler.USER_FLAVOR, users);
  }
}
