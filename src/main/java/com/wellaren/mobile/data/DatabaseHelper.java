/*
 * Opens the SQLite file through ORMLite, builds each table's DAO on first request and caches it. A
 * new database gets the earliest tables by raw SQL and then runs upgradeDB from version 0. An
 * existing database runs upgradeDB from its stored version. Either path reaches the same final
 * schema through the same chain of ordered steps. Every open sets the locale and runs extra
 * statements.
 */
package com.wellaren.mobile.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.wellaren.mobile.R;
import com.wellaren.mobile.helper.LoggingHelper;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Locale;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	/**
	 * Raising this value triggers onUpgrade. Each schema change needs a matching oldVer < N block
	 * in upgradeDB, where N is the new version.
	 */
	private static final int DATABASE_VERSION = 32;
	public static final String DATABASE_NAME = "data.db";

	/**
	 * Used to read localized strings when the default categories are seeded in upgradeDB.
	 */
	private Context mContext;
	private Dao<Feed, Long> mFeedDao;
	private Dao<Category, Long> mCategoryDao;
	private Dao<Widget, Long> mWidgetDao;
	private Dao<FeedItem, Long> mFeedItemDao;
	private Dao<FileCache, Long> mFileCacheDao;

	/** The following statements should be executed immediately after open the database */
	private static final String OPTIMIZATION_SQL = "PRAGMA count_changes=OFF; VACUUM;";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Each DAO getter creates its DAO through getDao on the first call and returns the cached
	 * instance afterwards. If getDao throws, the field stays null, so the next call tries again.
	 */
	public Dao<Category, Long> getCategoryDao() throws SQLException {
		if (mCategoryDao == null) {
			mCategoryDao = getDao(Category.class);
		}
		return mCategoryDao;
	}

	public Dao<Feed, Long> getFeedDao() throws SQLException {
		if (mFeedDao == null) {
			mFeedDao = getDao(Feed.class);
		}
		return mFeedDao;
	}
	
	public Dao<Widget, Long> getWidgetDao() throws SQLException {
		if (mWidgetDao == null) {
			mWidgetDao = getDao(Widget.class);
		}
		return mWidgetDao;
	}

	public Dao<FeedItem, Long> getFeedItemDao() throws SQLException {
		if (mFeedItemDao == null) {
			mFeedItemDao = getDao(FeedItem.class);
		}
		return mFeedItemDao;
	}

	public Dao<FileCache, Long> getFileCacheDao() throws SQLException {
		if (mFileCacheDao == null) {
			mFileCacheDao = getDao(FileCache.class);
		}
		return mFileCacheDao;
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
		// These statements build only the earliest layout. Every later column and table comes from
		// upgradeDB, so new schema changes belong there rather than here.
		sqliteDatabase.execSQL("CREATE TABLE 'Feed' ('Encoding' VARCHAR , 'FavIcon' VARCHAR , 'FeedId' INTEGER PRIMARY KEY AUTOINCREMENT , 'FeedType' VARCHAR , 'Link' VARCHAR NOT NULL , 'PubDate' BIGINT , 'Title' VARCHAR , 'TotalCount' INTEGER DEFAULT 0 , 'UnreadCount' INTEGER DEFAULT 0 );");
		sqliteDatabase.execSQL("CREATE TABLE 'FeedItem' ('Author' VARCHAR , 'CommentsLink' VARCHAR , 'Description' VARCHAR , 'EnclosureCurrentPosition' INTEGER , 'EnclosureDuration' INTEGER , 'EnclosureLength' INTEGER , 'EnclosureLink' VARCHAR , 'EnclosureType' VARCHAR , 'FeedId' INTEGER , 'FeedItemId' INTEGER PRIMARY KEY AUTOINCREMENT , 'Title' VARCHAR , 'Thumbnail' VARCHAR , 'Snippet' VARCHAR , 'PubDate' BIGINT NOT NULL , 'Key' VARCHAR , 'Link' VARCHAR , 'IsStar' SMALLINT , 'IsRead' SMALLINT , 'IsDeleted' SMALLINT );");
		sqliteDatabase.execSQL("CREATE TABLE 'FileCache' ('DownloadAttempt' INTEGER DEFAULT 0 NOT NULL , 'DownloadStatus' VARCHAR NOT NULL , 'FeedItemId' INTEGER , 'FileCacheId' INTEGER PRIMARY KEY AUTOINCREMENT , 'FileCacheName' VARCHAR NOT NULL , 'FileLink' VARCHAR NOT NULL , 'FileType' VARCHAR NOT NULL );");
		// Starting from 0 runs every upgrade block in order, so a fresh install ends with the same
		// schema as an upgraded one.
		upgradeDB(sqliteDatabase, 0);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// The locale is set before super.onOpen, and the optimization statements run after it, on
		// every open. VACUUM rewrites the whole file, so this cost grows with the database size.
		db.setLocale(Locale.getDefault());
		super.onOpen(db);
		db.execSQL(OPTIMIZATION_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource,
			int oldVer, int newVer) {
		// Blocks are chosen from oldVer alone. For example, a database at version 28 runs the 29,
		// 30, 31 and 32 blocks in that order.
		upgradeDB(sqliteDatabase, oldVer);
	}

	/**
	 * The blocks are cumulative. Each one assumes the schema left by the blocks before it; for
	 * example, the version 30 block copies the Widget table created at 28. Blocks must keep their
	 * order and none may be skipped.
	 */
	private void upgradeDB(SQLiteDatabase sqliteDatabase, int oldVer) {

		// Upgrading from before 22 resets every stored PubDate to the current time. It also
		// empties FeedItem and FileCache, so old items and cached files are lost.
		if (oldVer < 22) {
			// PubDate holds milliseconds.
			sqliteDatabase.execSQL("UPDATE Feed SET PubDate = strftime('%s','now') * 1000;");
			sqliteDatabase.execSQL("UPDATE FeedItem SET PubDate = strftime('%s','now') * 1000;");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'WebLink' VARCHAR;");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'StreamHash' VARCHAR;");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'SyncDate' BIGINT;");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'IsHidden' SMALLINT;");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'ImageLink' VARCHAR;");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'IsDownloadNewArticle' SMALLINT;");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'IsDownloadNewEnclosure' SMALLINT;");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'HttpAuthUserName' VARCHAR;");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'HttpAuthPassword' VARCHAR;");

			sqliteDatabase.execSQL("ALTER TABLE FeedItem ADD COLUMN 'IsQueued' SMALLINT;");
			sqliteDatabase.execSQL("ALTER TABLE FeedItem ADD COLUMN 'QueueOrder' INTEGER;");
			sqliteDatabase.execSQL("ALTER TABLE FeedItem ADD COLUMN 'ArticleStatus' SMALLINT;");
			sqliteDatabase.execSQL("ALTER TABLE FeedItem ADD COLUMN 'EnclosureStatus' SMALLINT;");
			sqliteDatabase.execSQL("ALTER TABLE FeedItem ADD COLUMN 'Article' VARCHAR;");

			sqliteDatabase.execSQL("DELETE FROM FileCache;");
			sqliteDatabase.execSQL("DELETE FROM FeedItem;");

			sqliteDatabase.execSQL("CREATE TABLE Tag ('TagId' INTEGER PRIMARY KEY AUTOINCREMENT , 'Name' VARCHAR NOT NULL , 'TotalCount' INTEGER DEFAULT 0 , 'UnreadCount' INTEGER DEFAULT 0 );");
			sqliteDatabase.execSQL("CREATE TABLE FeedItemTag ('TagId' INTEGER, 'FeedItemId' INTEGER);");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'CacheGuid' VARCHAR;");
			sqliteDatabase.execSQL("ALTER TABLE FeedItem ADD COLUMN 'CacheGuid' VARCHAR;");
			sqliteDatabase.execSQL("ALTER TABLE FileCache ADD COLUMN 'CacheGuid' VARCHAR;");
		}

		// FeedItemTag is recreated with its own generated key, which discards any rows from the
		// previous step.
		if (oldVer < 23) {
			sqliteDatabase.execSQL("DROP TABLE FeedItemTag");
			sqliteDatabase.execSQL("CREATE TABLE FeedItemTag ('FeedItemTagId' INTEGER PRIMARY KEY AUTOINCREMENT, 'TagId' INTEGER, 'FeedItemId' INTEGER);");
			sqliteDatabase.execSQL("CREATE TABLE FeedTag ('FeedTagId' INTEGER PRIMARY KEY AUTOINCREMENT, 'TagId' INTEGER, 'FeedId' INTEGER);");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'Key' VARCHAR;");
		}

		if (oldVer < 24) {
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'HTTPLastModified' VARCHAR;");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'HTTPETag' VARCHAR;");
		}

		if (oldVer < 25) {
			sqliteDatabase.execSQL("CREATE INDEX IDX_FeedItem_FeedId ON FeedItem('FeedId')");

			// The tag link tables created by earlier blocks are dropped here and not recreated.
			// Category is rebuilt without Color, which the version 29 block adds.
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS 'Category'");
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS 'FeedItemTag'");
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS 'FeedTag'");
			sqliteDatabase.execSQL("CREATE TABLE 'Category' ('CategoryId' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'Name' VARCHAR, 'Order' INTEGER, 'IsExpand' SMALLINT);");

			// A failure adding this column, such as the column already existing, is only logged,
			// and the upgrade continues.
			try {
				sqliteDatabase.execSQL("ALTER TABLE 'Feed' ADD COLUMN 'CategoryId' INTEGER;");
			} catch (Exception e) {
				LoggingHelper.logError(e);
			}

			sqliteDatabase.execSQL("ALTER TABLE 'FeedItem' ADD COLUMN 'CreatedDate' INTEGER;");
			// Existing items get their publication date as their creation date.
			sqliteDatabase.execSQL("UPDATE 'FeedItem' SET 'CreatedDate' = PubDate;");

			sqliteDatabase.execSQL("ALTER TABLE 'FeedItem' ADD COLUMN 'ReadDate' INTEGER;");
			sqliteDatabase.execSQL("UPDATE 'FeedItem' SET 'ReadDate' = strftime('%s','now') WHERE IsRead = 1;");
		}

		if (oldVer < 26) {
			// Seeds two fixed categories. Id 0 sorts last with order 32767, and id -1 sorts first
			// with order -1. Their names come from string resources in the device language at
			// upgrade time, quoted with sqlEscapeString.
			sqliteDatabase.execSQL("INSERT INTO Category ( CategoryId , Name, [Order], IsExpand) VALUES (0, " + DatabaseUtils.sqlEscapeString(mContext.getString(R.string.others)) + ", 32767, 1) ;");
			sqliteDatabase.execSQL("INSERT INTO Category ( CategoryId , Name, [Order], IsExpand) VALUES (-1, " + DatabaseUtils.sqlEscapeString(mContext.getString(R.string.favorites)) + ", -1, 1) ;");
			// Every existing feed is moved into category 0.
			sqliteDatabase.execSQL("UPDATE 'Feed' SET 'CategoryId' = 0;");
		}

		if (oldVer < 27) {
			// DEFAULT 0 lets existing rows read as 0 without a separate backfill.
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'IsSkipAutoUpdate' SMALLINT DEFAULT 0;");
		}

		if (oldVer < 28) {
			sqliteDatabase.execSQL("CREATE TABLE Widget ('WidgetId' INTEGER, 'FeedId' INTEGER, 'Position' INTEGER);");
			sqliteDatabase.execSQL("ALTER TABLE Feed ADD COLUMN 'Order' INTEGER;");
		}

		if (oldVer < 29) {
			sqliteDatabase.execSQL("ALTER TABLE Category ADD COLUMN 'Color' INTEGER;");
		}

		if (oldVer < 30) {
			// Widget is rebuilt so that WidgetId becomes an autoincrement primary key. The table
			// is renamed, recreated, copied back, and the old copy is dropped.
			sqliteDatabase.execSQL("ALTER TABLE Widget RENAME TO Widget_TMP;");
			sqliteDatabase.execSQL("CREATE TABLE Widget ('WidgetId' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'FeedId' INTEGER, 'Position' INTEGER);");

			// Existing ids are kept. A NULL WidgetId receives a generated id, while duplicate ids
			// would make this INSERT fail on the primary key constraint.
			sqliteDatabase.execSQL("INSERT INTO Widget (WidgetId, FeedId, Position) SELECT WidgetId, FeedId, Position FROM Widget_TMP;");
			sqliteDatabase.execSQL("DROP TABLE Widget_TMP;");
		}

		if (oldVer < 31) {
			sqliteDatabase.execSQL("UPDATE Feed SET StreamHash = '';");
		}
		
		if (oldVer < 32) {
			// Rebuilds FileCache through a temporary copy so that the new table no longer has the
			// FeedItemId column. All other columns and their values, including ids, are carried
			// across.
			sqliteDatabase.execSQL("CREATE TEMPORARY TABLE FileCache_TMP(DownloadAttempt INTEGER DEFAULT 0 NOT NULL , DownloadStatus VARCHAR NOT NULL , FileCacheId INTEGER PRIMARY KEY AUTOINCREMENT , FileCacheName VARCHAR NOT NULL , FileLink VARCHAR NOT NULL , FileType VARCHAR NOT NULL, CacheGuid VARCHAR); ");
			sqliteDatabase.execSQL("INSERT INTO FileCache_TMP (DownloadAttempt, DownloadStatus, FileCacheId, FileCacheName, FileLink, FileType, CacheGuid) SELECT DownloadAttempt, DownloadStatus, FileCacheId, FileCacheName, FileLink, FileType, CacheGuid FROM FileCache; ");
			sqliteDatabase.execSQL("DROP TABLE FileCache;");
			sqliteDatabase.execSQL("CREATE TABLE FileCache(DownloadAttempt INTEGER DEFAULT 0 NOT NULL , DownloadStatus VARCHAR NOT NULL , FileCacheId INTEGER PRIMARY KEY AUTOINCREMENT , FileCacheName VARCHAR NOT NULL , FileLink VARCHAR NOT NULL , FileType VARCHAR NOT NULL, CacheGuid VARCHAR); ");
			sqliteDatabase.execSQL("INSERT INTO FileCache (DownloadAttempt, DownloadStatus, FileCacheId, FileCacheName, FileLink, FileType, CacheGuid) SELECT DownloadAttempt, DownloadStatus, FileCacheId, FileCacheName, FileLink, FileType, CacheGuid FROM FileCache_TMP; ");
			sqliteDatabase.execSQL("DROP TABLE FileCache_TMP;");
		}

	}

}
