/*
 * Timer task that removes one contact from a registration when it fires. It records itself in the
 * table's expiresTaskTable under the registration key when built, and takes that entry out again
 * on run.
 */
package gov.nist.sip.proxy.registrar;

import com.veldanor.messenger.common.LogManager;

import java.util.TimerTask;

import javax.sip.header.ContactHeader;

public class ExpiresTask extends TimerTask
{
	private String key;
	private ContactHeader contactHeader;
	private RegistrationsTable registrationsTable;

	protected ExpiresTask( String key, ContactHeader contactHeader, RegistrationsTable registrationsTable)
	{
		this.registrationsTable = registrationsTable;
		this.key = key;
		this.contactHeader = contactHeader;
		registrationsTable.expiresTaskTable.put( key, this);
	}
	
	public void run()
	{
		try
		{
			registrationsTable.expiresTaskTable.remove(key);
			// The registration may already be gone when the timer fires; then the task ends
			// without touching the table.
			if (!registrationsTable.hasRegistration(key)) return;			
			boolean removed = registrationsTable.removeContact(key, contactHeader);
			if (removed) LogManager.println(LogManager.logDebug,"Timer expires Registration : " + key + ", " + contactHeader);
		}
		catch (Exception ex) { LogManager.printStackTrace(ex); };
	}
}
