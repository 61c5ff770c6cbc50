// Stand-in for gov.nist.sip.proxy.TransactionsMapping of the NIST JAIN-SIP example proxy as
// modified by the product (not in any published jar), written from its callers: which client
// transactions a stateful proxy opened for a server transaction. One object per dialog; it is
// kept as the application data of the dialogs (and of the transactions, for requests outside a
// dialog), so a caller finds it with dialog.getApplicationData().
package gov.nist.sip.proxy;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.Transaction;

public class TransactionsMapping {

	/** ServerTransaction -> Vector of ClientTransaction */
	private final Hashtable table = new Hashtable();

	/** Creates the mapping and attaches it to the server transaction and its dialog. */
	public TransactionsMapping(ServerTransaction serverTransaction) {
		attach(serverTransaction);
	}

	/** The mapping attached to this transaction or to its dialog, or null. */
	public static TransactionsMapping getMapping(Transaction transaction) {
		Dialog dialog = transaction.getDialog();
		if (dialog != null && dialog.getApplicationData() instanceof TransactionsMapping)
			return (TransactionsMapping) dialog.getApplicationData();
		if (transaction.getApplicationData() instanceof TransactionsMapping)
			return (TransactionsMapping) transaction.getApplicationData();
		return null;
	}

	public synchronized void addMapping(ServerTransaction serverTransaction, ClientTransaction clientTransaction) {
		Vector clientTransactions = (Vector) table.get(serverTransaction);
		if (clientTransactions == null) {
			clientTransactions = new Vector();
			table.put(serverTransaction, clientTransactions);
		}
		clientTransactions.addElement(clientTransaction);
		attach(serverTransaction);
		attach(clientTransaction);
	}

	/** The client transactions opened for this server transaction (a copy; empty if none). */
	public synchronized Vector getClientTransactions(ServerTransaction serverTransaction) {
		Vector clientTransactions = (Vector) table.get(serverTransaction);
		return clientTransactions == null ? new Vector() : new Vector(clientTransactions);
	}

	/** The server transaction this client transaction was opened for, or null. */
	public synchronized ServerTransaction getServerTransaction(ClientTransaction clientTransaction) {
		Enumeration e = table.keys();
		while (e.hasMoreElements()) {
			ServerTransaction serverTransaction = (ServerTransaction) e.nextElement();
			if (((Vector) table.get(serverTransaction)).contains(clientTransaction))
				return serverTransaction;
		}
		return null;
	}

	public synchronized void removeMapping(ServerTransaction serverTransaction) {
		table.remove(serverTransaction);
	}

	public synchronized void removeMapping(ClientTransaction clientTransaction) {
		Enumeration e = table.keys();
		while (e.hasMoreElements()) {
			Object serverTransaction = e.nextElement();
			Vector clientTransactions = (Vector) table.get(serverTransaction);
			clientTransactions.removeElement(clientTransaction);
			if (clientTransactions.isEmpty())
				table.remove(serverTransaction);
		}
	}

	private void attach(Transaction transaction) {
		if (transaction.getApplicationData() == null)
			transaction.setApplicationData(this);
		Dialog dialog = transaction.getDialog();
		if (dialog != null && dialog.getApplicationData() == null)
			dialog.setApplicationData(this);
	}
}
