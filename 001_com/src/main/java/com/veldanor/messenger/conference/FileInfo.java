/*
 * Holds a file name and its page count.
 */
package com.veldanor.messenger.conference;

public class FileInfo {

	public String file_name = null;
	
	public int page_count;

	public FileInfo(String file_name, int page_count) {
		super();
		this.file_name = file_name;
		this.page_count = page_count;
	}
	
}
