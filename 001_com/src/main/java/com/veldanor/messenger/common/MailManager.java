/*
 * Sends email notifications about conference changes and user notes without blocking the caller.
 * The public notifyConference and notifyNote calls each schedule a task with zero delay on a
 * shared daemon timer. When a task runs, it reloads the SMTP settings into mail_props, builds the
 * recipients from the database, and fills a template file under ini. In each template the first
 * line is the subject, the second line is skipped and the rest is the body; the result goes out
 * through sendMail. Init(DBManager) must be called before any notification, because it sets the
 * static timer and database manager that the tasks share.
 */
package com.veldanor.messenger.common;

import com.veldanor.messenger.conference.ConferenceDefinition;
import com.veldanor.messenger.conference.UserChannelInfo;
import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBNote;
import com.veldanor.messenger.database.DBUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailManager 
{
	/**
	 * Kinds passed as the type argument of notifyConference; each one picks a template file, and
	 * any other value makes the task return without sending mail.
	 */
	public static final int create_conference = 0;
	public static final int update_conference = 1;
	public static final int delete_conference = 2;
	public static final int invite_conference = 3;
	
	/**
	 * Set only by Init(DBManager); conference mail is skipped while it is null, but notifyNote
	 * dereferences it directly.
	 */
	private static DBManager db_manager;
	/**
	 * Created once and kept across later Init calls; its single thread runs tasks one at a time,
	 * so mails go out in scheduling order.
	 */
	private static Timer smtpTimer;
	/**
	 * Replaced with a freshly loaded Properties at the start of every task, so edits to smtp.conf
	 * take effect on the next notification.
	 */
	public static Properties mail_props;
	
	/**
	 * Calling this again replaces the database manager but keeps the existing timer.
	 */
	public static void Init(DBManager db_manager)
	{
		MailManager.db_manager = db_manager;
		
		if(MailManager.smtpTimer == null)
			MailManager.smtpTimer = new Timer("Mail Manager SMTP Timer", true);
	}
	
	/**
	 * Returns false after logging when smtp.conf cannot be opened or parsed, and the calling task
	 * then sends nothing; mail_props is already replaced by the new Properties before the load is
	 * attempted.
	 */
	private static boolean Init()
	{
		try
		{
			MailManager.mail_props = new Properties();

			FileInputStream fis = new FileInputStream("ini" + File.separator + "smtp.conf");
			MailManager.mail_props.load(fis);
			fis.close();
		}
		catch(Exception e)
		{
			LogManager.println(LogManager.logDebug, "SMTP NOTIFICATION FUNCTION IS DISABLED (File Not Found : smtp.conf)");
			return false;
		}
	
		return true;
	}
	
	/**
	 * Returns silently when the recipient text has no '@'; send failures are printed and logged,
	 * not thrown to the caller.
	 */
	public static void sendMail(String from, String to, String subject, String content)
	{
		if(to != null && to.indexOf('@') != -1)
		{
			try
			{
				Authenticator auth = null;
				// With SMTP auth enabled, the passed sender is overridden by the auth user.
				if(Boolean.valueOf(mail_props.getProperty("mail.smtp.auth")).booleanValue())
				{
					auth = new PasswordAuthenticator(mail_props.getProperty("mail.smtp.auth.user"), mail_props.getProperty("mail.smtp.auth.password"));
					from = mail_props.getProperty("mail.smtp.auth.user");
				}
				
				// Without auth, a missing sender also falls back to the auth user property.
				if(from == null)
					from = mail_props.getProperty("mail.smtp.auth.user");
				
				Session mailSession = Session.getInstance(mail_props, auth);
				MimeMessage message = new MimeMessage(mailSession);
				
				// Only the first parsed address becomes the sender; "Name <a@b>" parses into the
				// personal name "Name" and the address a@b.
				InternetAddress fromAddr = InternetAddress.parse(from)[0];
				// Re-sets each personal name with the configured charset, so names outside
				// US-ASCII are encoded in headers.
				fromAddr.setPersonal(fromAddr.getPersonal(), mail_props.getProperty("mail.personal.charset"));
				message.setFrom(fromAddr);
				
				InternetAddress[] toAddr = InternetAddress.parse(to);
				for(int i = 0; i < toAddr.length; i++)
					toAddr[i].setPersonal(toAddr[i].getPersonal(), mail_props.getProperty("mail.personal.charset"));
				message.setRecipients(Message.RecipientType.TO, toAddr);
				
				message.setSubject(subject, mail_props.getProperty("mail.subject.charset"));
				message.setContent(content, mail_props.getProperty("mail.content.type"));
				message.setHeader("Content-Transfer-Encoding", mail_props.getProperty("mail.content.transfer.encoding"));

				Transport.send(message);
				
				// After a successful send, the headers and body are echoed to standard output.
				for(Enumeration en = message.getAllHeaderLines(); en.hasMoreElements(); )
					System.out.println(en.nextElement().toString());
				System.out.println();
				System.out.println(message.getContent().toString());
				
			}
			catch(Exception e)
			{
				System.out.println("From: " + from);
				System.out.println("To: " + to);
				System.out.println("Subject: " + subject);
				LogManager.printStackTrace(e);
			}
		}
	}
	
	
	//-------------------------------------------------------------------------
	// Conference : Mail Notification
	//-------------------------------------------------------------------------
	private static class PasswordAuthenticator extends javax.mail.Authenticator
	{
		String user, password;
		
		public PasswordAuthenticator(String user, String password)
		{
			this.user = user;
			this.password = password;
		}
		
		public PasswordAuthentication getPasswordAuthentication() 
		{
			return new PasswordAuthentication(this.user, this.password);
		}
	}
	
	/**
	 * Carries one conference notification to the timer thread; the fields are read only when run
	 * is called.
	 */
	private static class ConferenceMailTask extends TimerTask
	{
		public int type;
		public ConferenceDefinition conf;
		public UserChannelInfo invitedUser;
		
		public ConferenceMailTask(int type, ConferenceDefinition conf, UserChannelInfo invitedUser)
		{	
			this.type = type;
			this.conf = conf;
			this.invitedUser = invitedUser;
		}
    
		public void run()
		{
			if(Init() == false)
				return;
			
			notifyConference(this);
		}
	}
	
	/**
	 * Returns the mail address only for an active user whose address contains '@'; otherwise null,
	 * so that user is neither a sender nor a recipient.
	 */
	private static String getMailAddr(String user_key)
	{
		DBUser db_user = db_manager.getActiveDBUser(user_key);
		if(db_user  != null && db_user.mail != null && db_user.mail.indexOf('@') != -1)
			return db_user.mail;
		return null;
	}
	
	private static void notifyConference(ConferenceMailTask task)
	{
		int type = task.type;
		ConferenceDefinition conf = task.conf;
		UserChannelInfo invitedUser = task.invitedUser;
		// Conferences with one member or none get no mail, and neither does any conference while
		// no database manager is set.
		if(conf.membersVector.size() > 1 && db_manager != null)
		{
			String file = null;
			switch(type)
			{
				case create_conference : file = "conf.create.txt"; break;
				case update_conference : file = "conf.update.txt"; break;
				case delete_conference : file = "conf.delete.txt"; break;
				case invite_conference : file = "conf.invite.txt"; break;
				default : return;
			}
			
			// A missing template disables only that kind of notification.
			if(!new File("ini" + File.separator + file).exists())
			{
				LogManager.println(LogManager.logDebug, "SMTP NOTIFICATION FUNCTION IS DISABLED (File Not Found : " + file + ")");
				return;
			}
			
			String from = null, to = null;
			StringBuilder toAddr = new StringBuilder();
			
			UserChannelInfo manager = null;
			StringBuilder buf = new StringBuilder();
			// Every member is listed in the members text whether or not it has an address. A
			// member in manager mode becomes the sender, and the last such member wins. Addressed
			// members become recipients only when nobody is being invited.
			for(int i=0; i<conf.membersVector.size(); i++)
			{
				UserChannelInfo member = (UserChannelInfo) conf.membersVector.elementAt(i);
				String mailAddr = getMailAddr(member.user_key);
				
				if(member.user_mode.equals(UserChannelInfo.managerMode))
				{
					manager = member;
					if(mailAddr != null)
						from = member.user_name + " <" + mailAddr + ">";
				}
				
				buf.append(member.user_key + "[" + member.user_name + "]\r\n");
				
				if(invitedUser == null && mailAddr != null)
					toAddr.append(member.user_name + " <" + mailAddr + ">" + ", ");
			}
			
			// For an invite, the invited user is the only recipient.
			if(invitedUser != null)
			{
				String mailAddr = getMailAddr(invitedUser.user_key);
				if(mailAddr != null)
					toAddr.append(invitedUser.user_name + " <" + mailAddr + ">" + ", ");
			}
			
			// No reachable recipient means no mail.
			if(toAddr.length() == 0)
				return;
			
			String members = buf.toString();
			// drop the trailing ", "
			to = toAddr.substring(0, toAddr.length() - 2);
			
			String time;
			// A start time of "0" means the current time; otherwise it is parsed as a long. The
			// last four characters of each formatted date are dropped.
			if(conf.start_time.equals("0"))
				time = LogManager.getMsDateString();
			else
				time = LogManager.getMsDateString(Long.parseLong(conf.start_time));
			time = time.substring(0, time.length() - 4);
			// An end time other than "0" turns the text into a range "start ~ end".
			if(!conf.end_time.equals("0"))
			{
				time += " ~ " + LogManager.getMsDateString(Long.parseLong(conf.end_time));
				time = time.substring(0, time.length() - 4);
			}
			
			try
			{
				String charset = mail_props.getProperty("mail.content.encoding");
				// The template is read in the configured encoding, and body lines are rejoined
				// with CRLF endings.
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("ini" + File.separator + file), charset));
				
				String subject = br.readLine();
				br.readLine(); // empty line
				
				buf = new StringBuilder();
				for(String line; (line = br.readLine()) != null; )
					buf.append(line + "\r\n");
				
				br.close();
				
				String content = buf.toString();
				// Each placeholder is replaced only at its first occurrence. A null description
				// leaves "<description>" in the text, and the time text is inserted without
				// quoting.
				content = content.replaceFirst("<subject>", replacement(conf.conference_name));
				if(conf.description != null)
					content = content.replaceFirst("<description>", replacement(conf.description));
				content = content.replaceFirst("<creator>", replacement(conf.creator_key + "[" + conf.creator_name + "]"));
				content = content.replaceFirst("<manager>", replacement(manager.user_key + "[" + manager.user_name + "]"));
				content = content.replaceFirst("<members>", replacement(members));
				content = content.replaceFirst("<time>", time);

				sendMail(from, to, subject, content);
			}
			catch(Exception e)
			{
				LogManager.printStackTrace(e);
			}
		}
	}
	
	/**
	 * Streaming and polling conferences never send mail. Other conferences are scheduled at zero
	 * delay, so the caller does not wait on SMTP; the timer must already exist through
	 * Init(DBManager).
	 */
	public static void notifyConference(int type, ConferenceDefinition conf, UserChannelInfo invitedUser)
	{
		if(         !conf.conference_type.equals(ConferenceDefinition.type_streaming)
				&& !conf.conference_type.equals(ConferenceDefinition.type_polling) )
		{
			ConferenceMailTask task = new ConferenceMailTask(type, conf, invitedUser);
			MailManager.smtpTimer.schedule(task, 0);
		}
	}
	
	
	//-------------------------------------------------------------------------
	// Note
	//-------------------------------------------------------------------------
	private static class NoteMailTask extends TimerTask
	{
		/**
		 * The note whose reader receives the mail and whose sender fills the template.
		 */
		public DBNote note;
		
		public NoteMailTask(DBNote note)
		{	
			this.note = note;
		}
    
		public void run()
		{
			if(Init() == false)
				return;
			
			notifyNote(this);
		}
	}
	
	/**
	 * Nothing is sent unless the reader is an active user with an address containing '@'. A sender
	 * without such an address leaves from null, so sendMail falls back to the auth user.
	 */
	private static void notifyNote(NoteMailTask task)
	{		
		String from = null, to = null;
		DBUser toUser = db_manager.getActiveDBUser(task.note.reader);
		if(toUser == null || toUser.mail == null || toUser.mail.indexOf('@') == -1)
			return;
		
		to = toUser.name + " <" + toUser.mail + ">";
		
		DBUser fromUser = db_manager.getActiveDBUser(task.note.sender);
		if(fromUser != null && fromUser.mail != null && fromUser.mail.indexOf('@') != -1)
			from = fromUser.name + " <" + fromUser.mail + ">";
		// A sender who is not an active user is named by the note's sender key.
		if(fromUser == null)
		{
			// A placeholder user carrying only the sender key as id and name; its other fields
			// keep whatever new DBUser() gives them, and replacement() turns null fields into
			// empty text.
			fromUser = new DBUser();
			fromUser.user = fromUser.name = task.note.sender;
		}
		
		
		try
		{
			String charset = mail_props.getProperty("mail.content.encoding");
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("ini" + File.separator + "note.txt"), charset));
			
			String subject = br.readLine();
			br.readLine(); // empty line
			
			StringBuilder buf = new StringBuilder();
			for(String line; (line = br.readLine()) != null; )
				buf.append(line + "\r\n");
			
			br.close();
			
			String content = buf.toString();
			content = content.replaceFirst("<sender_id>", replacement(fromUser.user));
			content = content.replaceFirst("<sender_name>", replacement(fromUser.name));
			content = content.replaceFirst("<home>", replacement(fromUser.home));
			content = content.replaceFirst("<office>", replacement(fromUser.office));
			content = content.replaceFirst("<handphone>", replacement(fromUser.handphone));
			
			// Unlike the fields above, title and msg go straight to quoteReplacement, so both must
			// be non-null.
			content = content.replaceFirst("<title>", java.util.regex.Matcher.quoteReplacement(task.note.title));
			content = content.replaceFirst("<msg>", java.util.regex.Matcher.quoteReplacement(task.note.msg));

			sendMail(from, to, subject, content);
		}
		catch(Exception e)
		{
			LogManager.printStackTrace(e);
		}
	}
	
	/** A field as literal replacement text; a missing one (NULL column) gives an empty text. */
	private static String replacement(String field)
	{
		// Quotes '$' and '\' so the text is inserted literally: "a$1" becomes "a\$1".
		return java.util.regex.Matcher.quoteReplacement(field == null ? "" : field);
	}
	
	/**
	 * The template is checked here at call time, whereas conference templates are checked inside
	 * the task.
	 */
	public static void notifyNote(DBNote note)
	{
		File f = new File("ini" + File.separator + "note.txt");
		if(!f.exists())
		{
			LogManager.println(LogManager.logDebug, "SMTP NOTIFICATION FUNCTION IS DISABLED (File Not Found : note.txt)");
			return;
		}
		
		NoteMailTask task = new NoteMailTask(note);
		MailManager.smtpTimer.schedule(task, 0);
	}
	
	
	
	/**
	 * Prints the subject and body of the note template as read, without filling any placeholders.
	 */
	public static void main(String[] args)
	{
		try
		{
			Init(null);

			String charset = mail_props.getProperty("mail.content.encoding");
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("ini" + File.separator + "note.txt"), charset));
			
			String subject = br.readLine();
			br.readLine(); // empty line
			
			StringBuilder buf = new StringBuilder();
			for(String line; (line = br.readLine()) != null; )
				buf.append(line + "\r\n");
			
			br.close();
			
			String content = buf.toString();
			
			System.out.println(subject);
			System.out.println(content);
		}
		catch(Exception e)
		{
			LogManager.printStackTrace(e);
		}
	}
}
