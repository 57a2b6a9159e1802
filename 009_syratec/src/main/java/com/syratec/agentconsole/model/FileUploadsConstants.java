/*
 * String key names for upload metadata fields, such as ids, sizes and file names. The private
 * constructor blocks instantiation.
 */
package com.syratec.agentconsole.model;

public final class FileUploadsConstants {
	public static final String UPLOAD_ID = "uploadId";
	public static final String TENANT_ID = "tenantId";
	public static final String USER_ID = "userId";
	public static final String FILE_SIZE = "fileSize";
	public static final String ORIG_FILE_NAME = "origFileName";
	public static final String DISK_FILE_NAME = "diskFileName";
	public static final String INLINE = "inline";
	public static final String FILE_UPLOADS = "fileUploads";
	
	private FileUploadsConstants(){

	}
}
