/*
 * Pairs two client connections that share a conference, channel type and optional file into one
 * relay: the first arrival is registered in a shared table, and the second links both channels to
 * each other. Type 3 connections carry document traffic. Upload and delete notices update a
 * per-conference folder under a document root and are forwarded to the partner, while file list
 * requests are answered on the same socket. Type 5 connections copy raw media bytes to the
 * partner's socket. The constructor does the pairing before run relays traffic, and close removes
 * the table entries and, once both sides are shut, the shared folder.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.conference.FileFolder;
import com.veldanor.messenger.conference.FileInfo;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class PhoneChannel {

	/**
	 * Shared by every channel and keyed by phone_key; it holds the first channel of each pair
	 * until close removes it.
	 */
	Hashtable phoneTable;
	/**
	 * Set here when a partner is already registered, or later by the partner's constructor when
	 * this channel arrived first.
	 */
	PhoneChannel pairChannel;
	SecureSocketChannel safeChannel;
	String conference_key;
	String user_key;
	String file_key;
	int channelFlag;
	String phone_key;

	//document channel 시작할때 두 채널 연결되기 전까지 document 전송을 위해 필요
	FileFolder file_folder;
	
	public PhoneChannel(Hashtable table, SecureSocketChannel channel, String conference, String user, int flag, String file) {
		phoneTable = table;
		safeChannel = channel;
		conference_key = conference;
		user_key = user;
		channelFlag = flag;
		file_key = file;
		
		// With conference "c1", flag 3 and file "f" the key is "c1:3:f"; with flag 5 and no file
		// it is "c1:5", so only connections whose parts all match become partners.
		phone_key = conference_key + ":" + channelFlag + (file_key == null ? "" : ":" + file_key);

		LogManager.println(LogManager.logDebug, "Phone Channel Open : " + phone_key + ":" + user_key);
		
		//set pairChannel to other side of PhoneChannel 
		synchronized (table) {
			pairChannel	= (PhoneChannel) table.get(phone_key);
			if (pairChannel == null) {
				table.put(phone_key, this);
				if (flag == 3) {

					// The root is rebuilt as ./document/ with the platform separator each time a
					// first document channel opens; it is a static field shared by every channel.
					FileFolder.FILE_ROOT=".";
					FileFolder.FILE_ROOT+=File.separator;
					FileFolder.FILE_ROOT+="document";
					FileFolder.FILE_ROOT+=File.separator;
					
					File root_dir = new File(FileFolder.FILE_ROOT);
					if (!root_dir.exists())
						root_dir.mkdirs();
					
					// A folder is created only for a conference directory whose canonical path
					// lies under the root; a name like ../x resolves outside it and leaves
					// file_folder null.
					if (isInside(root_dir, new File(FileFolder.FILE_ROOT + conference)))
						file_folder = new FileFolder(FileFolder.FILE_ROOT + conference + File.separator);
					else
						LogManager.println(LogManager.logDebug, "Phone Channel Invalid Conference : " + phone_key + ":" + user_key);
				}
			}
			else {
				pairChannel.pairChannel = this;
				// The second document channel reuses the first one's folder instead of opening its
				// own.
				if (flag == 3)
					file_folder = pairChannel.file_folder;
			}
		}

		//send ready message to client, then wait for the pair channel or wake it up
		if (flag == 5) {
		    try {
                PacketHandler p_handler = new PacketHandler();
                p_handler.setCommand(NFProtocol.ConnectionInfoRequest);
                safeChannel.sendPacket(p_handler);
                p_handler = safeChannel.readPacket();
                if (pairChannel == null) {
                    synchronized (this) {
                        // Blocks up to five seconds for the partner's constructor to call notify;
                        // after a timeout it continues, with pairChannel still null unless the
                        // partner set it meanwhile.
                        this.wait(5000);
                    }
                }
                else {
                    synchronized (pairChannel) {
                        pairChannel.notify();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                close();
            }
		}
	}
	
	public void run() {
	    try {
    		switch (channelFlag) {
    			//document channel

    			
    			
    			
    		case 3:
    		    while(true) {
    		        PacketHandler p_handler = safeChannel.readPacket();
    		        int command = p_handler.getCommand();
    		        switch (command) {
    		        case NFProtocol.ConferenceLeaveIndication:
    		            close();
    		            return;
    		        case NFProtocol.FileUploadIndication:
    		            // The first two strings are skipped before the file entries.
    		            p_handler.getString();
    		            p_handler.getString();
    		            String file_name;
    		            while((file_name = p_handler.getString()) != null) {
    		                // Names and page counts alternate until getString returns null, and
    		                // each pair is recorded in the folder.
    		                int page_count = Integer.parseInt(p_handler.getString());
    		                FileInfo file_info = new FileInfo(file_name, page_count);
    		                file_folder.putFile(file_info);
    		            }
    		            if (pairChannel != null)
    		                pairChannel.safeChannel.sendPacket(p_handler);
    		            break;

    		            
                    case NFProtocol.FileDeleteIndication:
                        p_handler.getString();
                        p_handler.getString();
                        while((file_name = p_handler.getString()) != null) {
                            file_folder.deleteFile(file_name);
                        }
                        if (pairChannel != null)
                            pairChannel.safeChannel.sendPacket(p_handler);
                        break;

                    case NFProtocol.PingTimer:
                        break;
                        
    		        case NFProtocol.FileListRequest : {
    		            // These locals shadow the fields, so the response echoes the request's own
    		            // keys.
    		            String user_key = p_handler.getString();
    		            String conference_key = p_handler.getString();
    		            
        		        p_handler.setCommand(NFProtocol.FileListResponse);
                        p_handler.putString(user_key);
                        p_handler.putString(conference_key);
                        Enumeration e = file_folder.file_list.elements();
                        while(e.hasMoreElements()) {
                            FileInfo fileInfo = (FileInfo) e.nextElement();
                            p_handler.putString(fileInfo.file_name);
                        }
                        // The FileListResponse goes back to the requester, not to the pair.
                        safeChannel.sendPacket(p_handler);
    		            break;
    		        }
                        
    		        default:
        		        if (pairChannel != null)
        		            pairChannel.safeChannel.sendPacket(p_handler);
    		        }
    		        
    		        
    		    }
	        //media channel
    		case 5:
    			// Each chunk of up to 4096 bytes is forwarded as it is read; a length of -1 means
    			// the client closed, which ends the loop and leads to close.
    			for (byte[] buffer = new byte[4096]; true; ) {
    				int len = safeChannel.read(buffer, 0, buffer.length);
    				if (len == -1)
    					break;
    				// The 50 ms pause comes before every forward, so each chunk reaches the
    				// partner at least that late.
    				Thread.sleep(50);
    				// Bytes are dropped while there is no partner or the partner's channel is
    				// null.
    				if (pairChannel != null && pairChannel.safeChannel.channel != null)
    				    pairChannel.safeChannel.write(buffer, 0, len);
    			}
    			break;
    		}
	    }
	    catch (IOException e) {
	    }
	    catch (Exception e) {
	        // Other exceptions are logged while an IOException is ignored; both paths fall through
	        // to close.
	        LogManager.printStackTrace(e);
	    }
	    
		close();
	}

	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			// The trailing separator makes this a whole-directory test: a base of /srv/document/
			// accepts /srv/document/c1 but not /srv/documents/c1.
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private void close() {
		// A null channel is treated as already closed, so nothing further runs.
		if (safeChannel.channel == null)
			return;
	
		safeChannel.close();
		
		// Removing this pair's key lets a later channel with this key register fresh; a newer
		// channel registered under the key keeps its entry.
		phoneTable.remove(phone_key, this);
		// The key may still map to the partner if it registered first, so that entry is removed
		// too, again only if it is still the current one.
		if (pairChannel != null)
			phoneTable.remove(phone_key, pairChannel);

		LogManager.println(LogManager.logDebug, "Phone Channel Close : " + phone_key + ":" + user_key);
		
		// The pair shares the folder, so it goes only when the other side is closed too.
		if (file_folder != null && (pairChannel == null || pairChannel.safeChannel.channel == null))
			file_folder.delete(new File(file_folder.folder_name));
	}
}
