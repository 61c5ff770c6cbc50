/*
 * Serves file upload and download requests over a secure channel, storing uploads under
 * DB_FILE_ROOT and recording them in the database. An upload is checked against the size limit and
 * given a key made from the user key and a millisecond timestamp. It is answered with a per-file
 * seed and then received by the inherited uploadFile. A download looks the path up by key and
 * streams the file back through downloadFile with the seed for that same key.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecretManager;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.database.DBFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileServant extends com.veldanor.messenger.conference.FileServant{

	// Shared by every servant thread and the file task, so formatting is serialized.
	static public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSS") {
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};
	
	public FileServant(SecureSocketChannel secureChannel) throws Exception
	{
		super(secureChannel);
	}	

	/**
	 * The limit is DB_FILE_LIMIT in millions of bytes: a limit of 5 rejects any declared length
	 * above 5,000,000 with FileUploadError.
	 */
	public void handle_FileUploadRequest(PacketHandler packet_handler)
	{
		String user_key = packet_handler.getString();
		String file_name = packet_handler.getString();
		int file_length = Integer.parseInt(packet_handler.getString());
		
		File f = null;
		try{
			if(file_length > (MessengerServer.DB_FILE_LIMIT * 1000000))
			{
				packet_handler.setCommand(NFProtocol.FileUploadError);
				packet_handler.putString(user_key);
				packet_handler.putString(file_name);
				packet_handler.putString(String.valueOf(file_length));
				packet_handler.putString(MessengerServer.DB_FILE_LIMIT + ErrorMsg.FILE_SIZE_LIMIT_ERROR);
				secureChannel.sendPacket(packet_handler);
				
				return;
			}

			Calendar serverTime = Calendar.getInstance();
			String file_time = dateFormat.format(serverTime.getTime());
			// The key is the user key, a dash and the timestamp, and the path is root, user key,
			// then timestamp. Two uploads by one user in the same millisecond therefore share a
			// path, and the second gets DUPLICATE_FILE_ERROR.
			String file_key = user_key + "-" + file_time;
			
			String file_path = MessengerServer.DB_FILE_ROOT + File.separator + user_key +
				File.separator + file_time;
			
			// Rejects user keys whose parent-directory parts would put the file outside the root.
			if(!isInsideFileRoot(new File(file_path)))
				throw new IOException("Invalid file path : " + user_key);
			
			f = new File(file_path);
			if(f.exists())
			{
				packet_handler.setCommand(NFProtocol.FileUploadError);
				packet_handler.putString(user_key);
				packet_handler.putString(file_name);
				packet_handler.putString(String.valueOf(file_length));
				packet_handler.putString(ErrorMsg.DUPLICATE_FILE_ERROR);
				secureChannel.sendPacket(packet_handler);
				
				return;
			}
			
			packet_handler.setCommand(NFProtocol.FileUploadResponse);
			packet_handler.putString(user_key);
			packet_handler.putString(file_name);
			packet_handler.putString(file_key);
			// An empty seed means the transfer is not encrypted and no padding is added.
			String seed = SecretManager.getSeed(file_key);
			packet_handler.putString(seed);
			secureChannel.sendPacket(packet_handler);

			// encrypted uploads arrive padded to a 16-byte block boundary
			if(seed.length() > 0)
				file_length += (16 - file_length % 16);
			
			// With padding, 100 declared bytes become 112, and an already aligned 96 also becomes
			// 112, a whole extra block. Only a transfer of exactly this many bytes is recorded,
			// and the stored size is the padded length.
			int sum_bytes = uploadFile(f, file_length, file_path);
			if(sum_bytes == file_length)
			{
				DBFile db_file = new DBFile();
				db_file.file_user = user_key;
				db_file.file_time = file_time;
				db_file.file_name = file_name;
				db_file.file_size = file_length;
				db_file.file_path = file_path;
				
				MessengerServer.db_manager.insertDBFile(db_file);
			}
			
		}catch(Exception ex){
			// A failed transfer or database insert deletes the partial file; a path rejected
			// before f was set deletes nothing.
			if(f != null)
				f.delete();
			
			LogManager.printStackTrace(ex);
		}
	}

	/**
	 * Canonical paths resolve dot segments and symbolic links. The added trailing separator keeps
	 * a sibling such as root2 from passing as inside root.
	 */
	private static boolean isInsideFileRoot(File file) throws IOException
	{
		String root = new File(String.valueOf(MessengerServer.DB_FILE_ROOT)).getCanonicalPath();
		if(!root.endsWith(File.separator))
			root = root + File.separator;
		return file.getCanonicalPath().startsWith(root);
	}

	public void handle_FileDownloadRequest(PacketHandler packet_handler)
	{
		String user_key = packet_handler.getString();
		String file_key = packet_handler.getString();
		String file_name = packet_handler.getString();

		try{
			// The path comes from the database record for the key, not from the request.
			String file_path = MessengerServer.db_manager.getDBFile(file_key);
			if(file_path == null)
			{
				packet_handler.setCommand(NFProtocol.FileDownloadError);
				packet_handler.putString(user_key);
				packet_handler.putString(file_key);
				packet_handler.putString(file_name);
				packet_handler.putString(ErrorMsg.FILE_FIND_ERROR);
				secureChannel.sendPacket(packet_handler);
				
				return;
			}
			
			File f = new File(file_path);
			if(!f.exists())
			{
				packet_handler.setCommand(NFProtocol.FileDownloadError);
				packet_handler.putString(user_key);
				packet_handler.putString(file_key);
				packet_handler.putString(file_name);
				packet_handler.putString(ErrorMsg.FILE_FIND_ERROR);
				secureChannel.sendPacket(packet_handler);
				
				return;
			}

			FileInputStream fis = new FileInputStream(f);
			// The length sent to the client is taken from available() on the stream that was just
			// opened.
			int file_length = fis.available();
			
			packet_handler.setCommand(NFProtocol.FileDownloadResponse);
			packet_handler.putString(user_key);
			packet_handler.putString(file_key);
			packet_handler.putString(file_name);
			packet_handler.putString(String.valueOf(file_length));

			// Uses the same key as the upload, so the seed matches the one the uploader used.
			String seed = SecretManager.getSeed(file_key);
			packet_handler.putString(seed);
			secureChannel.sendPacket(packet_handler);
			
			downloadFile(fis, file_length, file_path);
			
		}catch(Exception ex){
			LogManager.printStackTrace(ex);
		}
	}
}
