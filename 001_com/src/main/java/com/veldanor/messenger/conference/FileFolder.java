/*
 * Tracks the files of one folder in a name-to-FileInfo map; deleteFile removes a file or directory
 * from disk as well as from the map.
 */
package com.veldanor.messenger.conference;

import java.io.File;
import java.util.Hashtable;

public class FileFolder {
	/**
	 * Set by ConferenceServer.init to "document" plus the separator.
	 */
	public static String FILE_ROOT;

	public String folder_name = null;

	public Hashtable file_list = new Hashtable();

	public FileFolder(String folder_name) {
		super();
		this.folder_name = folder_name;
	}

	public FileInfo FindFile(String file_name) {
		return (FileInfo) file_list.get(file_name);
	}

	public FileInfo putFile(FileInfo file_info) {
		return (FileInfo) file_list.put(file_info.file_name, file_info);
	}
	
	public FileInfo deleteFile(String file_name) {
		// The path is plain concatenation, so folder_name must end with a separator.
		File f = new File(folder_name + file_name);
		delete(f);
		// The map entry is removed even when the disk delete is deferred; returns the old entry or
		// null.
		return (FileInfo) file_list.remove(file_name);
	}
	
	/**
	 * Deletes depth first, children before their directory; anything that cannot be deleted now is
	 * marked for deletion at JVM exit.
	 */
	public void delete(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
		}
		if (!f.delete()) f.deleteOnExit();
	}
}
