/*
 * Serves one file-sharing connection of a conference: run reads packets from secureChannel and
 * dispatches upload requests, upload indications and download requests until the peer disconnects
 * or sends an unknown command, then closes the channels. Uploads are stored under the folder and,
 * depending on the constructor and proxyFlag, are also streamed to one upstream proxyChannel or
 * fanned out to the channels in proxyTable that accepted the request. Downloads are served from
 * the folder; in proxy mode a missing file is first fetched from the source server by temporarily
 * swapping the two channels so that uploadFile reads from the source. folderFile confines each
 * file name to the folder.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecureSocketChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class FileServant 
{
	/**
	 * Client connection; requests, replies and streamed file bytes go through it.
	 * downloadFile(String) temporarily replaces it with the upstream channel.
	 */
	protected SecureSocketChannel secureChannel;
	/**
	 * Single upstream connection used in proxy mode; once opened it is reused across requests and
	 * closed in close.
	 */
	protected SecureSocketChannel proxyChannel;
	protected boolean proxyFlag = false;
	/**
	 * Set of fan-out connections to the conference's other proxies, each stored as both key and
	 * value; created on the first upload of a non-proxy member and kept for later uploads.
	 */
	private Hashtable proxyTable;
	private UserChannelInfo member;
	private FileFolder folder;
	
	public FileServant(SecureSocketChannel secureChannel)
	{
		this.secureChannel = secureChannel;
		LogManager.println(LogManager.logDebug, "[File Servant Start " + secureChannel.channel.socket().getRemoteSocketAddress() + "]");		
	}
	
	/**
	 * The storage folder is taken from the member's conference channel, so member must be non-null
	 * here.
	 */
	public FileServant(UserChannelInfo member, SecureSocketChannel secureChannel, boolean proxyFlag)
	{
		this(secureChannel);
		this.proxyFlag = proxyFlag;
		this.member = member;
		this.folder = member.channel.file_folder;
	}
	
	public FileServant(FileFolder folder, SecureSocketChannel secureChannel)
	{
		this(secureChannel);
		this.folder = folder;
	}	
	public void close()
	{		
		// A closed socket means close already ran, so repeated calls return here and do nothing.
		if(secureChannel.channel.socket().isClosed())
			return;
					
		LogManager.println(LogManager.logDebug, "[File Servant Stop " + secureChannel.channel.socket().getRemoteSocketAddress() + "]");
		secureChannel.close();
		if(proxyChannel != null)
		{
			proxyChannel.close();
			proxyChannel = null;
		}
		
		if(proxyTable != null)
		{

			Enumeration e = proxyTable.elements();
			while(e.hasMoreElements())
			{
				SecureSocketChannel proxyChannel = (SecureSocketChannel)e.nextElement();
				proxyChannel.close();
			}
			proxyTable.clear();	
			proxyTable = null;
		}
	}
	
	public void run()
	{	
		try
		{
			// Each handler returns after answering and continue reads the next packet; the default
			// branch's break only leaves the switch, so the break after it ends the loop on an
			// unknown command.
			while(true)
			{
				PacketHandler packet_handler = secureChannel.readPacket();
				if(packet_handler == null)
					break;		
				int command = packet_handler.getCommand();
				switch(command)
				{
				case(NFProtocol.FileUploadRequest) :
					handle_FileUploadRequest(packet_handler);
					continue;
				case(NFProtocol.FileUploadIndication) :
					handle_FileUploadIndication(packet_handler);
					continue;
				case(NFProtocol.FileDownloadRequest) :
					handle_FileDownloadRequest(packet_handler);
					continue;
				default :
					LogManager.println(LogManager.logMessage, "[Packet Header Parse Error]" + 
								packet_handler.returnString());
					break;
				}
				break;
			}
		}
		catch(IOException e)
		{
			
		}
		catch(Exception e)
		{
			LogManager.printStackTrace(e);
		}
		// Reached on disconnect, unknown command or any exception (IOExceptions are not logged),
		// so the channels are released in every case.
		close();
	}
	
	/**
	 * Reads exactly file_length bytes from secureChannel into f (when given) and into
	 * proxyChannel (when set). Returns the byte count, which is less than file_length if
	 * the stream ended early.
	 */
	public int uploadFile(File f, int file_length, String file_path) throws Exception
	{
		int sum_bytes = 0;
		FileOutputStream fos = null;
		try
		{			
			if(f != null)
			{				
				f.getParentFile().mkdirs();	
				fos = new FileOutputStream(f);
			}
			int bytes_read;
			byte [] file_buffer = new byte[4096];
			while(sum_bytes < file_length)
			{
				// Reads at most the remaining count, so bytes of the next packet are not consumed:
				// with file_length 10000 the reads ask for 4096, 4096, then 1808.
				int remain_bytes = file_length - sum_bytes;
				int limit = (remain_bytes > file_buffer.length) ? file_buffer.length : remain_bytes;
				bytes_read = secureChannel.read(file_buffer, 0, limit);
				if(bytes_read == -1)
					return sum_bytes;
				if(fos != null)
				{
					fos.write(file_buffer, 0, bytes_read);
				}
				if(proxyChannel != null)
				{
					proxyChannel.write(file_buffer, 0, bytes_read);
				}
				// A proxy whose write fails is closed and removed from proxyTable so later chunks
				// skip it, while the file and the other proxies keep receiving the body.
				if(proxyTable != null)
				{
					Enumeration e = proxyTable.elements();
					while(e.hasMoreElements())
					{
						SecureSocketChannel proxyChannel = (SecureSocketChannel)e.nextElement();
						try {
							proxyChannel.write(file_buffer, 0, bytes_read);
						} catch (Exception ex) {
							ex.printStackTrace();
							proxyChannel.close();
							proxyTable.remove(proxyChannel);
						}
					}
				}
				sum_bytes += bytes_read;
			}
		}
		finally
		{
			if(fos != null)
				fos.close();

			// A short transfer deletes the partial file, so a truncated upload is not kept under
			// that name.
			if(sum_bytes == file_length)
			{
				LogManager.println(LogManager.logDebug, "File Upload Success [" + file_path + "] : " + sum_bytes);			
			}
			else
			{
				LogManager.println(LogManager.logDebug, "File Upload Error [" + file_path + "] : " + sum_bytes + "/" + file_length);				
				if(f != null)
					f.delete();
			}
		}
		return sum_bytes;
	}
	
	public int downloadFile(FileInputStream fis, int file_length, String file_path) throws Exception
	{
		
		int sum_bytes = 0;		
		try
		{			
			byte [] buffer = new byte[4096];
			// Forwards chunks from the file or, with no stream, from proxyChannel to the client
			// until file_length bytes are sent; -1 ends early with a short count.
			while(sum_bytes < file_length)
			{
				int bytes_read = 0;
				if(fis != null)
					bytes_read = fis.read(buffer, 0, buffer.length);
				else
					bytes_read = proxyChannel.read(buffer, 0, buffer.length);
				if(bytes_read == -1)
					return sum_bytes;
				secureChannel.write(buffer, 0, bytes_read);
				sum_bytes += bytes_read;
			}
		}
		finally
		{
			// The stream is closed here whatever the outcome, so callers hand ownership of fis to
			// this method.
			if(fis != null)
				fis.close();
			if(sum_bytes == file_length)
			{
				LogManager.println(LogManager.logDebug, "File Download Success [" + file_path + "] : " + file_length);			
			}
			else
			{
				LogManager.println(LogManager.logDebug, "File Download Error [" + file_path + "] : " + sum_bytes + "/" + file_length);				
			}
		}
		return sum_bytes;		
	}
	
	public void handle_FileUploadRequest(PacketHandler packet_handler)
	{
		File f = null;
		try
		{
			String user_key = packet_handler.getString();
			String conference_key = packet_handler.getString();
			String file_name = packet_handler.getString();
			// Fields are read in order: user key, conference key, file name, decimal length; a
			// non-numeric length throws into the catch.
			int file_length = Integer.parseInt(packet_handler.getString());
			String file_path = folder.folder_name + file_name;
			// folderFile rejects names that resolve outside the folder; that exception lands in
			// the catch with f still null and no reply is sent.
			f = folderFile(file_name);
			if(f.exists())
			{	
				f = null; // an earlier upload's file: the catch must not delete it
				packet_handler.setCommand(NFProtocol.FileUploadError);
				packet_handler.putString(user_key);
				packet_handler.putString(conference_key);
				packet_handler.putString(file_name);
				packet_handler.putString(ErrorMsg.DUPLICATE_FILE_ERROR);
				secureChannel.sendPacket(packet_handler);
				return;
			}
			else if(member != null && proxyFlag == false && proxyTable == null)
			{
				// First upload by a non-proxy member: each other proxy in the conference is
				// connected, joined as a file-share channel and sent this request, and only those
				// answering FileUploadResponse are kept so uploadFile also streams the body to
				// them.
				proxyTable = new Hashtable();
				Enumeration e = member.channel.proxyList.elements();	
				while(e.hasMoreElements())
				{
					ProxyChannelInfo proxy = (ProxyChannelInfo)e.nextElement();
					if(member.proxy == proxy)
						continue;
					try {

						SecureSocketChannel proxyChannel = ConferenceServer.connect(proxy);
						PacketHandler join_packet = new PacketHandler();
						join_packet.setCommand(NFProtocol.ConferenceJoinAdditional);
						join_packet.putString(member.user_key);
						join_packet.putString(member.channel.conference_key);
						join_packet.putString(String.valueOf(ChannelSelector.FileShareChannel));
						proxyChannel.sendPacket(join_packet);
						
						proxyChannel.sendPacket(packet_handler);
						PacketHandler p_handler = proxyChannel.readPacket();
						// A refusal closes that proxy's connection and leaves it out of the table;
						// an exception only skips that proxy.
						if(p_handler.getCommand() != NFProtocol.FileUploadResponse)
						{
							proxyChannel.close();
							continue;
						}
						else
						{
							proxyTable.put(proxyChannel,proxyChannel);
						}
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}				
			}
			else if(member != null && proxyFlag == true && member.proxy == null)	
			{				
				// Proxy mode with no member.proxy: the request goes upstream and a refusal is
				// relayed to the client unchanged; on acceptance uploadFile writes the body both
				// to the file and to proxyChannel.
				proxyChannel = ProxyServer.connect(member.channel.conference_key);
				// 1. SEND User Key to Connecting Conference Server
				PacketHandler join_packet = new PacketHandler();
				join_packet.setCommand(NFProtocol.ConferenceJoinAdditional);
				join_packet.putString(member.user_key);
				join_packet.putString(member.channel.conference_key);
				join_packet.putString(String.valueOf(ChannelSelector.FileShareChannel));
				proxyChannel.sendPacket(join_packet);
				
				// Request File Upload 
				proxyChannel.sendPacket(packet_handler);
				packet_handler = proxyChannel.readPacket();
				if(packet_handler.getCommand() != NFProtocol.FileUploadResponse)
				{
					secureChannel.sendPacket(packet_handler);
					return;	
				}
				
			}	
			
			// The client is told to send only after the upstream side has accepted; uploadFile
			// then reads the body that follows on secureChannel.
			packet_handler.setCommand(NFProtocol.FileUploadResponse);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_key);
			packet_handler.putString(file_name);
			secureChannel.sendPacket(packet_handler);			
			
			uploadFile(f, file_length, file_path);			
		}
		catch(Exception e)
		{			
			// Deletes a file this request created; f is null when the name already existed or
			// never resolved.
			if(f != null)
				f.delete();		
			LogManager.printStackTrace(e);
		}
	}
	
	public void handle_FileUploadIndication(PacketHandler packet_handler)
	{
		try
		{
			// With an upstream proxy, the upstream's reply rather than the original indication is
			// returned to the client.
			if(proxyChannel != null)
			{
				// Relay through the proxy connection
				proxyChannel.sendPacket(packet_handler);
				packet_handler = proxyChannel.readPacket();
				secureChannel.sendPacket(packet_handler);
				return;
			}

			if(proxyTable != null)
			{
				Enumeration e = proxyTable.elements();
				while(e.hasMoreElements())
				{
					// Replies from fan-out proxies are read to keep each connection in step, then
					// discarded.
					SecureSocketChannel proxyChannel = (SecureSocketChannel)e.nextElement();
					try {					
						proxyChannel.sendPacket(packet_handler);
					    proxyChannel.readPacket();
					} catch (Exception ex) {
						ex.printStackTrace();
						proxyChannel.close();
						proxyTable.remove(proxyChannel);
					}
				}
			}
			// The client gets its own indication back as the acknowledgment.
			secureChannel.sendPacket(packet_handler);
		}	
		catch(Exception e)
		{
			LogManager.printStackTrace(e);
		}
	}
	
	public void handle_FileDownloadRequest(PacketHandler packet_handler)
	{
		String user_key = packet_handler.getString();
		String conference_key = packet_handler.getString();
		String file_name = packet_handler.getString();			
		
		try
		{
			FileInfo file_info = null;
			// Locking the folder makes concurrent requests for the same missing file wait for one
			// fetch and then find the registered entry.
			if(proxyFlag)
			{
				synchronized(folder)
				{
					file_info = folder.FindFile(file_name);
					if(file_info == null)
					{
						downloadFile(file_name);					
						file_info = folder.FindFile(file_name);					
					}
				}
			}
			else
				file_info = folder.FindFile(file_name);

			// Still null when the name is unknown or the fetch failed, since only a complete fetch
			// registers the file.
			if (file_info == null) {
				packet_handler.setCommand(NFProtocol.FileDownloadError);
				packet_handler.putString(user_key);
				packet_handler.putString(conference_key);
				packet_handler.putString(file_name);
				packet_handler.putString(ErrorMsg.FILE_FIND_ERROR);
				secureChannel.sendPacket(packet_handler);
				return;

			}

			String file_path = folder.folder_name + file_info.file_name;
			try {
				FileInputStream fis = new FileInputStream(folderFile(file_info.file_name));
				// The length sent to the client is what available() reports on the freshly opened
				// stream, and downloadFile sends exactly that many bytes.
				int file_length = fis.available();

				packet_handler.setCommand(NFProtocol.FileDownloadResponse);
				packet_handler.putString(user_key);
				packet_handler.putString(conference_key);
				packet_handler.putString(file_name);
				packet_handler.putString(String.valueOf(file_info.page_count));
				packet_handler.putString(String.valueOf(file_length));
				secureChannel.sendPacket(packet_handler);

				downloadFile(fis, file_length, file_path);
			} catch (FileNotFoundException e) {
				LogManager.printStackTrace(e);
				packet_handler.setCommand(NFProtocol.FileDownloadError);
				packet_handler.putString(user_key);
				packet_handler.putString(conference_key);
				packet_handler.putString(file_name);
				packet_handler.putString(ErrorMsg.FILE_FIND_ERROR);
				secureChannel.sendPacket(packet_handler);
			}
		}
		catch(Exception e)
		{
			LogManager.printStackTrace(e);
		}
	}
	
	/* Download File From Source Server. */
	private void downloadFile(String file_name)
	{
		try
		{
			File f = folderFile(file_name);
			PacketHandler packet = new PacketHandler();
			// The upstream connection is opened and joined only once, then kept in proxyChannel
			// for later fetches.
			if (proxyChannel == null) {
				proxyChannel = ProxyServer.connect(member.channel.conference_key);
				// 1. SEND User Key to Connecting Conference Server
				packet.setCommand(NFProtocol.ConferenceJoinAdditional);
				packet.putString(member.user_key);
				packet.putString(member.channel.conference_key);
				packet.putString(String.valueOf(ChannelSelector.FileShareChannel));
				proxyChannel.sendPacket(packet);
			}
			packet.setCommand(NFProtocol.FileDownloadRequest);
			packet.putString(member.user_key);
			packet.putString(member.channel.conference_key);
			packet.putString(file_name);
			proxyChannel.sendPacket(packet);
			packet = proxyChannel.readPacket();
			// Any other reply leaves the file unregistered, so the caller's second FindFile
			// returns null.
			if(packet.getCommand() != NFProtocol.FileDownloadResponse)
				return;
			// skip user key, conference key and file name
			packet.getString();
			packet.getString();
			packet.getString();
			// Page count and length arrive as decimal strings; the page count is stored with the
			// file.
			int page_count = Integer.parseInt(packet.getString());
			int file_length = Integer.parseInt(packet.getString());	
			
			String file_path = folder.folder_name + file_name;
			// the body comes from the source server: read it as an upload from proxyChannel
			SecureSocketChannel client = secureChannel;
			secureChannel = proxyChannel;
			// Clearing proxyChannel keeps uploadFile from echoing the body back to the source; the
			// finally restores both channels even when the transfer throws.
			proxyChannel = null;
			int sum_bytes = 0;
			try {
				sum_bytes = uploadFile(f, file_length, file_path);
			} finally {
				proxyChannel = secureChannel;
				secureChannel = client;
			}
			// uploadFile has already deleted a short file, so only a complete transfer is
			// registered.
			if(sum_bytes == file_length)
			{
				folder.putFile(new FileInfo(file_name, page_count));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private File folderFile(String file_name) throws IOException
	{
		// An empty folder name resolves against the current directory; the separator suffix stops
		// a sibling such as /srv/docs2 from matching base /srv/docs.
		String base = new File(folder.folder_name.length() == 0 ? "." : folder.folder_name).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		File f = new File(folder.folder_name + file_name);
		// With folder docs/ and name ../a.txt the canonical path leaves docs and this throws.
		if(!f.getCanonicalPath().startsWith(prefix))
			throw new IOException("Invalid file name : " + file_name);
		return f;
	}
}
