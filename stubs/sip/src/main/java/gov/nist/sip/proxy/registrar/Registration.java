// Stand-in for gov.nist.sip.proxy.registrar.Registration of the NIST JAIN-SIP example proxy as
// modified by the product (not in any published jar), written from its callers: the bindings of
// one address-of-record (key). Each binding is a Contact header, kept with the time it expires.
// RegistrationsTable (in 001_com, next to ExpiresTask and NatTimerTask) keeps these.
package gov.nist.sip.proxy.registrar;

import java.util.Vector;

import javax.sip.address.URI;
import javax.sip.header.ContactHeader;

public class Registration {

	public String key;

	private final Vector contactHeaders = new Vector();
	private final Vector expiresAt = new Vector();

	public Registration(String key) {
		this.key = key;
	}

	/** The first binding, or null when there is none. */
	public synchronized ContactHeader getContactHeader() {
		return contactHeaders.isEmpty() ? null : (ContactHeader) contactHeaders.firstElement();
	}

	/** All bindings (a copy). */
	public synchronized Vector getContactHeaders() {
		return new Vector(contactHeaders);
	}

	public synchronized boolean isEmpty() {
		return contactHeaders.isEmpty();
	}

	/** The binding for this contact URI, or null. */
	public synchronized ContactHeader findContactHeader(URI uri) {
		for (int i = 0; i < contactHeaders.size(); i++) {
			ContactHeader contactHeader = (ContactHeader) contactHeaders.elementAt(i);
			if (contactHeader.getAddress().getURI().equals(uri))
				return contactHeader;
		}
		return null;
	}

	/** Adds the binding, or replaces the one with the same URI in its place. */
	public synchronized void addContactHeader(ContactHeader contactHeader, long expiresTime) {
		int i = indexOf(findContactHeader(contactHeader.getAddress().getURI()));
		if (i < 0) {
			contactHeaders.addElement(contactHeader);
			expiresAt.addElement(Long.valueOf(expiresTime));
		} else {
			contactHeaders.setElementAt(contactHeader, i);
			expiresAt.setElementAt(Long.valueOf(expiresTime), i);
		}
	}

	/** Removes this very binding object (not an equal one); true if it was there. */
	public synchronized boolean removeContactHeader(ContactHeader contactHeader) {
		int i = indexOf(contactHeader);
		if (i < 0)
			return false;
		contactHeaders.removeElementAt(i);
		expiresAt.removeElementAt(i);
		return true;
	}

	/** When the binding expires (ms), or -1 if it is not here. */
	public synchronized long getExpiresTime(ContactHeader contactHeader) {
		int i = indexOf(contactHeader);
		return i < 0 ? -1 : ((Long) expiresAt.elementAt(i)).longValue();
	}

	/** The binding that expires first, or null. */
	public synchronized ContactHeader getFirstToExpire() {
		int first = -1;
		for (int i = 0; i < expiresAt.size(); i++)
			if (first < 0 || ((Long) expiresAt.elementAt(i)).longValue() < ((Long) expiresAt.elementAt(first)).longValue())
				first = i;
		return first < 0 ? null : (ContactHeader) contactHeaders.elementAt(first);
	}

	private int indexOf(ContactHeader contactHeader) {
		for (int i = 0; i < contactHeaders.size(); i++)
			if (contactHeaders.elementAt(i) == contactHeader)
				return i;
		return -1;
	}
}
