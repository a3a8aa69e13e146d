package com.wellaren.mobile.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Persisted row for one file to download for an item or a feed, such as an inline image. The row
 * is tied to its owner only by CacheGuid.
 */
@DatabaseTable(tableName = "FileCache")
public class FileCache {

	/**
	 * Null until inserted, when the database assigns it.
	 */
	public final static String COLUMN_FILE_CACHE_ID = "FileCacheId";
	public final static String COLUMN_CACHE_GUID = "CacheGuid";
	public final static String COLUMN_DOWNLOAD_ATTEMPT = "DownloadAttempt";
	public final static String COLUMN_DOWNLOAD_STATUS = "DownloadStatus";
	public final static String COLUMN_FILE_CACHE_NAME = "FileCacheName";
	public final static String COLUMN_FILE_LINK = "FileLink";
	public final static String COLUMN_FILE_TYPE = "FileType";

	/**
	 * Stored by name; raw SQL matches the literal 'Pending'.
	 */
	public enum DownloadStatusEnum {
		Pending, Completed, Failed
	}

	@DatabaseField(columnName = COLUMN_FILE_CACHE_ID, generatedId = true, useGetSet = false)
	private Long mFileCacheId;

	/**
	 * Equal to the CacheGuid of the owning item or feed; rows sharing a value belong to the same
	 * owner.
	 */
	@DatabaseField(columnName = COLUMN_CACHE_GUID, useGetSet = false)
	private String mCacheGuid;

	/**
	 * Starts at 0 for a new row.
	 */
	@DatabaseField(columnName = COLUMN_DOWNLOAD_ATTEMPT, canBeNull = false, useGetSet = false)
	private int mDownloadAttempt;

	/**
	 * A new row starts as Pending, the value raw SQL looks for.
	 */
	@DatabaseField(columnName = COLUMN_DOWNLOAD_STATUS, canBeNull = false, useGetSet = false)
	private DownloadStatusEnum mDownloadStatus = DownloadStatusEnum.Pending;

	/**
	 * The name of the file in its cache folder.
	 */
	@DatabaseField(columnName = COLUMN_FILE_CACHE_NAME, canBeNull = false, useGetSet = false)
	private String mFileCacheName;

	@DatabaseField(columnName = COLUMN_FILE_LINK, canBeNull = false, useGetSet = false)
	private String mFileLink;

	@DatabaseField(columnName = COLUMN_FILE_TYPE, canBeNull = false, useGetSet = false)
	private String mFileType;

	public FileCache() {
	}

	public String getCacheGuid() {
		return mCacheGuid;
	}

	public int getDownloadAttempt() {
		return mDownloadAttempt;
	}

	public DownloadStatusEnum getDownloadStatus() {
		return mDownloadStatus;
	}

	public String getFileCacheName() {
		return mFileCacheName;
	}

	public Long getFileCacheId() {
		return mFileCacheId;
	}

	public String getFileLink() {
		return mFileLink;
	}

	public String getFileType() {
		return mFileType;
	}

	public void setCacheGuid(String cacheGuid) {
		mCacheGuid = cacheGuid;
	}

	public void setDownloadAttempt(int downloadAttempt) {
		mDownloadAttempt = downloadAttempt;
	}

	public void setDownloadStatus(DownloadStatusEnum downloadStatus) {
		mDownloadStatus = downloadStatus;
	}

	/**
	 * Takes the stored name, as raw queries return it; an unknown name throws.
	 */
	public void setDownloadStatus(String downloadStatus) {
		// Null throws NullPointerException, and the name must match a constant exactly, case
		// included.
		mDownloadStatus = DownloadStatusEnum.valueOf(downloadStatus);
	}

	public void setFileCacheId(Long fileCacheId) {
		mFileCacheId = fileCacheId;
	}

	public void setFileCacheName(String fileCacheName) {
		mFileCacheName = fileCacheName;
	}

	public void setFileLink(String fileLink) {
		mFileLink = fileLink;
	}

	public void setFileType(String fileType) {
		mFileType = fileType;
	}
}
