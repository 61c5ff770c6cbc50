// Stand-in for gov.nist.sip.proxy.registrar.RegistrationsTable of the NIST JAIN-SIP example proxy as
// modified by the product (not in any published jar), written from its callers. It is compiled with 001_com
// (stubs/sip-proxy), because it starts the project's ExpiresTask and NatTimerTask.
// key -> Registration; one pending ExpiresTask per key, for the binding of that key that expires
// first (a new one replaces and cancels the old); a NatTimerTask every NAT_PING_PERIOD ms.
package gov.nist.sip.proxy.registrar;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sip.address.URI;
import javax.sip.header.ContactHeader;

public class RegistrationsTable {

	/** NAT keep-alive period (ms) for UDP bindings behind a NAT. */
	public static final long NAT_PING_PERIOD = 20000;

	/** key -> Registration */
	Hashtable registrations = new Hashtable();
	/** key -> ExpiresTask */
	Hashtable expiresTaskTable = new Hashtable();

	private final Timer expiresTimer = new Timer("Registrar Expires Timer", true);
	// its own timer, so that a failing keep-alive cannot stop the expiries
	private final Timer natTimer = new Timer("Registrar NAT Timer", true);

	public RegistrationsTable() {
		natTimer.schedule(new NatTimerTask(this), NAT_PING_PERIOD, NAT_PING_PERIOD);
	}

	public Hashtable getRegistrations() {
		return registrations;
	}

	public boolean hasRegistration(String key) {
		return registrations.containsKey(key);
	}

	public Registration getRegistration(String key) {
		return (Registration) registrations.get(key);
	}

	/** The binding of this key for this contact URI, or null. */
	public ContactHeader findContactHeader(String key, URI uri) {
		Registration registration = getRegistration(key);
		return registration == null ? null : registration.findContactHeader(uri);
	}

	/**
	 * Adds or refreshes a binding for expires seconds; with replaceOthers the key keeps only this
	 * binding.
	 */
	public synchronized void addContact(String key, ContactHeader contactHeader, int expires, boolean replaceOthers) {
		Registration registration = getRegistration(key);
		if (registration == null || replaceOthers)
			registration = new Registration(key);
		registration.addContactHeader(contactHeader, System.currentTimeMillis() + expires * 1000L);
		registrations.put(key, registration);
		schedule(key);
	}

	/** Removes this binding object; the registration goes when it has no binding left. */
	public synchronized boolean removeContact(String key, ContactHeader contactHeader) {
		Registration registration = getRegistration(key);
		if (registration == null || !registration.removeContactHeader(contactHeader))
			return false;
		if (registration.isEmpty())
			registrations.remove(key);
		schedule(key);
		return true;
	}

	public synchronized void removeRegistration(String key) {
		registrations.remove(key);
		schedule(key);
	}

	/** Seconds left of a binding (at least 0). */
	public int getExpires(String key, ContactHeader contactHeader) {
		Registration registration = getRegistration(key);
		long left = registration == null ? 0 : registration.getExpiresTime(contactHeader) - System.currentTimeMillis();
		return (int) Math.max(0, (left + 999) / 1000);
	}

	public Vector getContactHeaders(String key) {
		Registration registration = getRegistration(key);
		return registration == null ? new Vector() : registration.getContactHeaders();
	}

	/** Cancels the key's pending expiry and starts one for the binding that expires first. */
	private void schedule(String key) {
		TimerTask old = (TimerTask) expiresTaskTable.remove(key);
		if (old != null)
			old.cancel();
		Registration registration = getRegistration(key);
		ContactHeader first = registration == null ? null : registration.getFirstToExpire();
		if (first == null)
			return;
		long delay = registration.getExpiresTime(first) - System.currentTimeMillis();
		expiresTimer.schedule(new ExpiresTask(key, first, this), Math.max(0, delay));
	}
}
