// Stand-in for gov.nist.sip.proxy.RequestForwarding of the NIST JAIN-SIP example proxy as modified
// by the product (not in any published jar), written from its callers. It is compiled with
// 001_com (stubs/sip-proxy), because it calls the NAT relay (NatManager) on each request it forwards.
// RFC 3261 16.6: the request is copied, sent to the target (or by its Route / Request-URI), with
// Max-Forwards decreased, the proxy's Via and (proxy.recordRoute) a Record-Route with an explicit
// port. With a server transaction it is forwarded statefully (a client transaction mapped to it
// in TransactionsMapping), without one statelessly; ACK always statelessly. A CANCEL for an INVITE
// forwarded statefully is answered here and sent on as CANCELs of the mapped client transactions.
// A BYE or NOTIFY inside a dialog the stack keeps cannot have a client transaction of its own in
// 1.2.1 (the stack wants Dialog.sendRequest, which would route it by the dialog's route set, i.e.
// back to the proxy); it is sent statelessly and its responses go back on its server transaction,
// found by the branch of the proxy's Via (getServerTransaction).
package gov.nist.sip.proxy;

import com.veldanor.messenger.nat.NatManager;

import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.stack.SIPTransactionStack;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.ListeningPoint;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.Transaction;
import javax.sip.TransactionState;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class RequestForwarding {

	protected Proxy proxy;

	/** branch of the proxy's Via -> server transaction, for requests sent statelessly that have one */
	private static final Hashtable serverTransactions = new Hashtable();

	public RequestForwarding(Proxy proxy) {
		this.proxy = proxy;
	}

	public void forwardRequest(SipURI targetURI, SipProvider sipProvider, Request request, ServerTransaction serverTransaction)
			throws Exception {
		String method = request.getMethod();
		if (method.equals(Request.CANCEL) && cancelClientTransactions(sipProvider, request, serverTransaction))
			return;

		String branch = ProxyUtilities.getBranch(request);
		Request forwarded = (Request) request.clone();
		if (targetURI != null)
			forwarded.setRequestURI((URI) targetURI.clone());

		MaxForwardsHeader maxForwards = (MaxForwardsHeader) forwarded.getHeader(MaxForwardsHeader.NAME);
		if (maxForwards == null)
			forwarded.setHeader(proxy.getHeaderFactory().createMaxForwardsHeader(70));
		else
			maxForwards.decrementMaxForwards();

		RouteHeader route = (RouteHeader) forwarded.getHeader(RouteHeader.NAME);
		String transport = ProxyUtilities.getTransport(route != null ? route.getAddress().getURI() : forwarded.getRequestURI());
		SipProvider provider = ProxyUtilities.getProvider(sipProvider, transport);
		ListeningPoint lp = provider.getListeningPoint(transport);
		if (lp == null)
			lp = provider.getListeningPoints()[0];
		String address = Proxy.getSipStack().getIPAddress();

		forwarded.addFirst(proxy.getHeaderFactory().createViaHeader(address, lp.getPort(), lp.getTransport(), branch));

		if (Proxy.recordRoute && !method.equals(Request.REGISTER)) {
			SipURI recordRouteURI = proxy.getAddressFactory().createSipURI(null, address);
			recordRouteURI.setPort(lp.getPort());
			recordRouteURI.setLrParam();
			if (!lp.getTransport().equalsIgnoreCase(ListeningPoint.UDP))
				recordRouteURI.setTransportParam(lp.getTransport());
			RecordRouteHeader recordRoute = proxy.getHeaderFactory().createRecordRouteHeader(
					proxy.getAddressFactory().createAddress(recordRouteURI));
			forwarded.addFirst(recordRoute);
		}

		NatManager.updateContactHeader(forwarded, serverTransaction);
		NatManager.handleMapping(forwarded);

		boolean inDialog = (method.equals(Request.BYE) || method.equals(Request.NOTIFY))
				&& ((SIPTransactionStack) Proxy.getSipStack()).getDialog(((SIPRequest) forwarded).getDialogId(false)) != null;
		if (serverTransaction == null || method.equals(Request.ACK) || method.equals(Request.CANCEL) || inDialog) {
			if (serverTransaction != null && inDialog)
				putServerTransaction(branch, serverTransaction);
			provider.sendRequest(forwarded);
			return;
		}

		ClientTransaction clientTransaction = provider.getNewClientTransaction(forwarded);
		TransactionsMapping transactionsMapping = TransactionsMapping.getMapping(serverTransaction);
		if (transactionsMapping == null)
			transactionsMapping = new TransactionsMapping(serverTransaction);
		transactionsMapping.addMapping(serverTransaction, clientTransaction);
		seen(serverTransaction);
		seen(clientTransaction);
		clientTransaction.sendRequest();
	}

	/**
	 * If the INVITE this CANCEL is for was forwarded statefully: answers 200 to the CANCEL and
	 * cancels each client transaction of the INVITE. False if there is no such INVITE.
	 */
	private boolean cancelClientTransactions(SipProvider sipProvider, Request cancel, ServerTransaction serverTransaction)
			throws Exception {
		SIPTransactionStack stack = (SIPTransactionStack) Proxy.getSipStack();
		ServerTransaction inviteTransaction = (ServerTransaction) stack.findCancelTransaction((SIPRequest) cancel, true);
		TransactionsMapping transactionsMapping = inviteTransaction == null ? null : TransactionsMapping.getMapping(inviteTransaction);
		Vector clientTransactions = transactionsMapping == null ? new Vector() : transactionsMapping.getClientTransactions(inviteTransaction);
		if (clientTransactions.isEmpty())
			return false;

		RequestValidation.answer(proxy.getMessageFactory().createResponse(Response.OK, cancel), sipProvider, cancel, serverTransaction);

		for (int i = 0; i < clientTransactions.size(); i++) {
			ClientTransaction clientTransaction = (ClientTransaction) clientTransactions.elementAt(i);
			try {
				Request request = clientTransaction.createCancel();
				ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
				ClientTransaction cancelTransaction = ProxyUtilities.getProvider(sipProvider, via.getTransport())
						.getNewClientTransaction(request);
				seen(cancelTransaction);
				cancelTransaction.sendRequest();
			} catch (Exception e) {
				com.veldanor.messenger.common.LogManager.printStackTrace(e);
			}
		}
		return true;
	}

	/**
	 * The server transaction of a request sent statelessly with this branch (of the proxy's Via), or
	 * null; a final response (remove) forgets it.
	 */
	public static ServerTransaction getServerTransaction(String branch, boolean remove) {
		if (branch == null)
			return null;
		return (ServerTransaction) (remove ? serverTransactions.remove(branch) : serverTransactions.get(branch));
	}

	private static void putServerTransaction(String branch, ServerTransaction serverTransaction) {
		synchronized (serverTransactions) {
			Enumeration e = serverTransactions.keys();
			while (e.hasMoreElements()) {		// forget those that ended without a final response
				Object key = e.nextElement();
				if (((ServerTransaction) serverTransactions.get(key)).getState() == TransactionState.TERMINATED)
					serverTransactions.remove(key);
			}
			serverTransactions.put(branch, serverTransaction);
		}
	}

	/** Records when the transaction and its dialog were first met (see ProxyUtilities.getCreateTime). */
	private static void seen(Transaction transaction) {
		ProxyUtilities.getCreateTime(transaction);
		if (transaction.getDialog() != null)
			ProxyUtilities.getCreateTime(transaction.getDialog());
	}
}
