/*
 * Fills a FileUploadInfo from one row's upload id, size, original name and on-disk name.
 */
package com.syratec.agentconsole.db.mapper;

import com.syratec.agentconsole.email.FileUploadInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a stored upload row to a FileUploadInfo. A read failure is logged and rethrown.
 */
public class FileUploadsRowMapper implements RowMapper<FileUploadInfo> {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileUploadsRowMapper.class);

	public FileUploadInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
		FileUploadInfo fileUploadInfo = new FileUploadInfo();
		try {

			// Set regardless of the row, because no inline column is read, so each mapped upload
			// counts as a regular, non-inline file.
			fileUploadInfo.setInline(false);
			fileUploadInfo.setUploadId(rs.getString("upload_id"));
			// file_size reads as 0 when the column is SQL NULL.
			fileUploadInfo.setFileSize(rs.getLong("file_size"));
			fileUploadInfo.setOrigFileName(rs.getString("orig_file_name"));
			fileUploadInfo.setDiskFileName(rs.getString("disk_file_name"));
		}catch(Exception e) {
			LOGGER.error("Processing result set Exception",e);
			throw e;
		}
		
		return fileUploadInfo;

	}

}
