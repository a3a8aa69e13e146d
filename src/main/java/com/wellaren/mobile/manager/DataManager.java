/*
 * Stores feeds, categories, feed items, widgets and cached-file records through ORMLite DAOs taken
 * from a DatabaseHelper, and keeps the derived data in step after each change. Open must run
 * first, because it is the only place mDatabaseHelper is assigned, and Close releases that helper.
 * Most writes run inside TransactionManager.callInTransaction, so their raw SQL, the UnreadCount
 * and TotalCount recalculation done by the innerSyncFeedCount helpers, and the orphan sweep in
 * clearFileCache commit or roll back together. Read methods leave out soft-deleted rows (IsDeleted
 * = 1) and the large Description and Article columns, and take sorting and read-hiding rules from
 * the SettingManager. Caught failures are logged and show up as false, -1 or null, or are only
 * logged by void methods.
 */
package com.wellaren.mobile.manager;

import android.os.Environment;

import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Category;
import com.wellaren.mobile.data.DatabaseHelper;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.FileCache;
import com.wellaren.mobile.data.Widget;
import com.wellaren.mobile.entity.FeedSummary;
import com.wellaren.mobile.entity.GoogleReaderSubscription;
import com.wellaren.mobile.entity.OpmlOutline;
import com.wellaren.mobile.entity.Source;
import com.wellaren.mobile.googlereader.SearchItem;
import com.wellaren.mobile.helper.IOHelper;
import com.wellaren.mobile.helper.LoggingHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

public class DataManager {
	/**
	 * Gives access to the SettingManager, FavoriteManager, ConfigManager and SyncManager that
	 * several methods consult. It is also the context passed to OpenHelperManager in Open.
	 */
	private ApplicationContext mApplicationContext;
	/**
	 * Null until Open runs, and used by every DAO lookup in the class. Close releases the helper
	 * through OpenHelperManager but leaves this reference set, so a later call after Close still
	 * reaches the released helper object.
	 */
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Projection for list views and bulk reads. It omits Description and Article, so FeedItem
	 * objects loaded with it have no body text until refreshFeedItemContent copies those two
	 * fields in. A new FeedItem column that a list screen needs has to be added here, or it comes
	 * back unset.
	 */
	private String[] mNoDescriptionColumns = new String[] { "Author",
			"CommentsLink", "EnclosureCurrentPosition", "EnclosureDuration",
			"EnclosureLength", "EnclosureLink", "EnclosureType", "FeedId",
			"FeedItemId", "IsDeleted", "IsRead", "IsStar", "Link", "PubDate",
			"Snippet", "Thumbnail", "Title", "Key", "ArticleStatus",
			"EnclosureStatus", "IsQueued", "QueueOrder" };

	/**
	 * Smallest projection: ids, Key and the status flags only. getFeedItemsWithMinCols uses it
	 * when a caller needs per-item state and not content.
	 */
	private String[] mMinimumColumns = new String[] { "FeedId", "FeedItemId",
			"IsDeleted", "IsRead", "IsStar", "Key", "ArticleStatus",
			"EnclosureStatus", "IsQueued" };

	/**
	 * Mutable holder for the count gathered inside cleanUp's Callable. Java lets an anonymous
	 * class read a captured local but not reassign it, so the count is written into this object's
	 * field and read after the transaction returns.
	 */
	class CleanUpResponse {
		public int NumArticles = 0;

	}

	public DataManager(ApplicationContext applicationContext) {
		this.mApplicationContext = applicationContext;
	}

	/**
	 * Soft-deletes old items in one transaction and returns the stored article count. A day count
	 * of 0 or less turns that age rule off. With both counts at 0, only the feed counts and the
	 * file cache are resynced. Any failure rolls the whole transaction back and returns -1.
	 */
	public int cleanUp(final int unreadDays, final int readDays,
			final boolean isKeepStarred) {
		// Stays 0 when both day counts are 0 or less. In that case only the feed counts and the
		// cache table are resynced, and 0 is returned.
		int numArticles = 0;
		try {
			final CleanUpResponse cleanUpResponse = new CleanUpResponse();
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();

							// unread days
							long last = 0;
							if (unreadDays > 0) {
								Date now = new Date();
								// The L suffix keeps the multiplication in long arithmetic. For
								// unreadDays = 30 the product is 2,592,000,000 ms, which is above
								// the int maximum of 2,147,483,647 and would overflow as an int.
								// The cutoff is now minus that amount, in epoch milliseconds, and
								// is compared directly against PubDate.
								last = now.getTime() - unreadDays * 86400000L;
								if (!isKeepStarred) {
									// The count runs before the UPDATE, in the same transaction
									// and with the same WHERE clause. It therefore equals the
									// number of rows the update is about to soft-delete.
									GenericRawResults<String[]> rawResults = feedItemDao
											.queryRaw(
													"SELECT COUNT(1) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 0 AND PubDate < "
															+ last, new String[] {});
									List<String[]> results = rawResults
											.getResults();
									// COUNT(1) always returns exactly one row, so reading index 0
									// works even when nothing matches. In that case the value
									// parses as 0.
									String[] resultArray = results.get(0);
									cleanUpResponse.NumArticles = Integer
											.parseInt(resultArray[0]);

									// Soft delete. The row stays with its ids, flags and Key,
									// while text and enclosure columns are set to NULL and Title
									// to an empty string. Every query in this class that filters
									// on IsDeleted = 0 stops returning the row, and the
									// innerSyncFeedCount counts exclude it.
									feedItemDao
											.updateRaw(
													"UPDATE FeedItem SET IsDeleted = 1, "
															+ "Author = NULL, "
															+ "CommentsLink = NULL, "
															+ "Description = NULL, "
															+ "EnclosureCurrentPosition = NULL, "
															+ "EnclosureDuration = NULL, "
															+ "EnclosureLength = NULL, "
															+ "EnclosureLink = NULL, "
															+ "EnclosureType = NULL, "
															+ "Title = '', "
															+ "Thumbnail = NULL, "
															+ "Snippet = NULL, "
															+ "Link = NULL, "
															+ "Article = NULL "
															+ "WHERE IsDeleted = 0 AND IsRead = 0 AND PubDate < "
															+ last);
								} else {
									// Same as the pass above, with IsStar = 0 added to both the
									// count and the update. Starred unread items therefore stay
									// whatever their age.
									GenericRawResults<String[]> rawResults = feedItemDao
											.queryRaw(
													"SELECT COUNT(1) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 0 AND IsStar = 0 AND PubDate < "
															+ last, new String[] {});
									List<String[]> results = rawResults
											.getResults();
									String[] resultArray = results.get(0);
									cleanUpResponse.NumArticles = Integer
											.parseInt(resultArray[0]);

									feedItemDao
											.updateRaw("UPDATE FeedItem SET IsDeleted = 1, "
													+ "Author = NULL, "
													+ "CommentsLink = NULL, "
													+ "Description = NULL, "
													+ "EnclosureCurrentPosition = NULL, "
													+ "EnclosureDuration = NULL, "
													+ "EnclosureLength = NULL, "
													+ "EnclosureLink = NULL, "
													+ "EnclosureType = NULL, "
													+ "Title = '', "
													+ "Thumbnail = NULL, "
													+ "Snippet = NULL, "
													+ "Link = NULL, "
													+ "Article = NULL "
													+ "WHERE IsDeleted = 0 AND IsRead = 0 AND IsStar = 0 AND PubDate < "
													+ last);
								}
							}

							// read days
							if (readDays > 0) {
								Date now = new Date();
								// Reuses last with the read-day cutoff. For example, readDays = 7
								// gives now minus 604,800,000 ms. This pass touches only IsRead =
								// 1 rows, so it never counts a row the unread pass already
								// handled, even when the two cutoffs differ.
								last = now.getTime() - readDays * 86400000L;
								if (!isKeepStarred) {
									GenericRawResults<String[]> rawResults = feedItemDao
											.queryRaw(
													"SELECT COUNT(1) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 1 AND PubDate < "
															+ last, new String[] {});
									List<String[]> results = rawResults
											.getResults();
									String[] resultArray = results.get(0);
									// Uses += so the returned number covers both passes. For
									// example, 12 old unread items plus 30 old read items returns
									// 42.
									cleanUpResponse.NumArticles += Integer
											.parseInt(resultArray[0]);

									feedItemDao
											.updateRaw("UPDATE FeedItem SET IsDeleted = 1, "
													+ "Author = NULL, "
													+ "CommentsLink = NULL, "
													+ "Description = NULL, "
													+ "EnclosureCurrentPosition = NULL, "
													+ "EnclosureDuration = NULL, "
													+ "EnclosureLength = NULL, "
													+ "EnclosureLink = NULL, "
													+ "EnclosureType = NULL, "
													+ "Title = '', "
													+ "Thumbnail = NULL, "
													+ "Snippet = NULL, "
													+ "Link = NULL, "
													+ "Article = NULL "
													+ "WHERE IsDeleted = 0 AND IsRead = 1 AND PubDate < "
													+ last);
								} else {
									// Read pass that also requires IsStar = 0, so starred read
									// items survive in the same way as starred unread ones in the
									// other branch.
									GenericRawResults<String[]> rawResults = feedItemDao
											.queryRaw(
													"SELECT COUNT(1) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 1 AND IsStar = 0 AND PubDate < "
															+ last, new String[] {});
									List<String[]> results = rawResults
											.getResults();
									String[] resultArray = results.get(0);
									cleanUpResponse.NumArticles += Integer
											.parseInt(resultArray[0]);

									feedItemDao
											.updateRaw("UPDATE FeedItem SET IsDeleted = 1, "
													+ "Author = NULL, "
													+ "CommentsLink = NULL, "
													+ "Description = NULL, "
													+ "EnclosureCurrentPosition = NULL, "
													+ "EnclosureDuration = NULL, "
													+ "EnclosureLength = NULL, "
													+ "EnclosureLink = NULL, "
													+ "EnclosureType = NULL, "
													+ "Title = '', "
													+ "Thumbnail = NULL, "
													+ "Snippet = NULL, "
													+ "Link = NULL, "
													+ "Article = NULL "
													+ "WHERE IsDeleted = 0 AND IsRead = 1 AND IsStar = 0 AND PubDate < "
													+ last);
								}
							}

							// sync feed count
							innerSyncFeedCount();

							// cleanup file cache
							clearFileCache();

							// Returning normally commits everything together: the soft deletes,
							// the recomputed UnreadCount and TotalCount, and the removal of
							// FileCache rows that no live item or feed references. clearFileCache
							// catches its own errors, so a failure there does not undo the
							// deletes. innerSyncFeedCount throws, so a failed recount rolls back
							// the whole run.
							return null;
						}
					});
			// Read only after the transaction returned without throwing, so a rolled-back run
			// never reports a partial count.
			numArticles = cleanUpResponse.NumArticles;
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
			// -1 tells a failed run apart from a successful run that removed nothing, which
			// returns 0.
			numArticles = -1;
		}
		return numArticles;
	}

	public void clearFeedItemIsQueued() {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							// Applies to every row, soft-deleted ones included. Afterwards
							// getPlaylistPodcasts, which filters on IsQueued = 1, returns nothing
							// until items are queued again.
							feedItemDao.updateRaw("UPDATE FeedItem SET IsQueued = 0");
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Removes FileCache rows whose CacheGuid matches neither a live FeedItem nor any Feed. Returns
	 * true only if the statement committed. Delete and sync methods call it after removing feeds
	 * or items, so cache rows tied only to those rows go too. It catches its own exceptions and
	 * never throws into a caller's surrounding work.
	 */
	public boolean clearFileCache() {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {

							Dao<FileCache, Long> fileCacheDao = mDatabaseHelper
									.getFileCacheDao();
							// Both subqueries drop NULL CacheGuid values. In SQL, NOT IN against a
							// list that contains a NULL is never true, so one NULL would stop
							// every row from being deleted. Soft-deleted items do not protect
							// their cache rows; feeds always do.
							fileCacheDao
									.updateRaw("DELETE FROM FileCache WHERE CacheGuid NOT IN ("
											+ "SELECT CacheGuid FROM FeedItem WHERE IsDeleted = 0 AND CacheGuid IS NOT NULL "
											+ "UNION ALL SELECT CacheGuid FROM Feed WHERE CacheGuid IS NOT NULL"
											+ ")");
							return null;
						}
					});
			result = true;

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	/**
	 * Releases the helper obtained in Open through OpenHelperManager, which reference-counts
	 * helpers. Each Open should be balanced by one Close.
	 */
	public void Close() {
		OpenHelperManager.releaseHelper();
	}

	public boolean createCategory(Category category) {
		boolean result = true;
		try {
			Dao<Category, Long> categoryDao = mDatabaseHelper
					.getCategoryDao();
			// create returns the number of rows inserted. Any value other than 1 is reported as
			// false, and a SQLException is also reported as false.
			if (categoryDao.create(category) != 1)
				result = false;

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
			result = false;
		}

		return result;
	}

	public boolean createFeed(Feed feed) {
		boolean result = true;
		try {
			Dao<Feed, Long> feedDao = mDatabaseHelper
					.getFeedDao();
			// Every new feed gets a fresh random CacheGuid, replacing any value already set.
			// clearFileCache matches on Feed.CacheGuid, so cache rows tied to this guid are kept
			// for as long as the feed exists.
			feed.setCacheGuid(UUID.randomUUID().toString());
			if (feedDao.create(feed) != 1)
				result = false;

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
			result = false;
		}

		return result;
	}

	public boolean createWidget(final Widget widget) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {

							Dao<Widget, Long> widgetDao = mDatabaseHelper
									.getWidgetDao();
							// Delete followed by create replaces any earlier row for the same
							// WidgetId. Both run in one transaction, so if create fails the delete
							// is rolled back too, and the method returns false.
							widgetDao.deleteById(widget.getWidgetId());
							widgetDao.create(widget);

							return null;
						}
					});
			result = true;

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	public boolean createFeedItem(FeedItem feeditem) {
		boolean result = true;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			// Unlike createFeed, an existing CacheGuid is kept here. A guid that FileCache rows
			// already use therefore stays linked to the item once it is stored.
			if (feeditem.getCacheGuid() == null) {
				feeditem.setCacheGuid(UUID.randomUUID().toString());
			}
			if (feedItemDao.create(feeditem) != 1)
				result = false;
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
			result = false;
		}

		return result;
	}

	public boolean createFeedItems(final List<FeedItem> feedItems) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {

							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							for (FeedItem feedItem : feedItems) {
								if (feedItem.getCacheGuid() == null) {
									feedItem.setCacheGuid(UUID.randomUUID()
											.toString());
								}
								// Errors for a single item are logged and swallowed inside the
								// loop. The transaction still commits the other items, and the
								// method returns true even when some inserts failed. Callers
								// cannot tell from the result which items were stored.
								try {
									if (feedItemDao.create(feedItem) != 1) {
										throw new Exception(
												"Failed on: feedItemDao.create(feedItem) != 1");
									}
								} catch (Exception ex) {
									LoggingHelper.logError(ex);
								}
							}

							return null;
						}
					});
			result = true;

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	public boolean createFileCache(final FileCache fileCache) {
		boolean result = false;
		try {

			// A null argument returns false without opening a transaction.
			if (fileCache != null) {
				TransactionManager.callInTransaction(
						mDatabaseHelper.getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {

								Dao<FileCache, Long> fileCacheDao = mDatabaseHelper
										.getFileCacheDao();
								// Throwing on any count other than 1 rolls the insert back and
								// sends control to the outer catch, which leaves the result false.
								if (fileCacheDao.create(fileCache) != 1) {
									throw new Exception();
								}

								return null;
							}
						});
				result = true;
			}

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	public boolean createFileCaches(final List<FileCache> fileCaches) {
		boolean result = false;
		try {
			// Null or empty input returns false without touching the database.
			if (fileCaches != null && fileCaches.size() != 0) {
				TransactionManager.callInTransaction(
						mDatabaseHelper.getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {

								Dao<FileCache, Long> fileCacheDao = mDatabaseHelper
										.getFileCacheDao();
								// All or nothing: the first failed insert throws, rolling back
								// every earlier insert in the same list.
								for (FileCache fileCache : fileCaches) {
									if (fileCacheDao.create(fileCache) != 1) {
										throw new Exception();
									}
								}

								return null;
							}
						});
				result = true;
			}

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	public boolean deleteCategory(final Category category) {
		boolean result = false;
		try {
			// Move the category's feeds to the default category, then delete it
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<Feed, Long> feedDao = mDatabaseHelper
									.getFeedDao();
							// Feeds are moved to CategoryId 0 before the category row is removed,
							// so no feed is left pointing at a missing category. syncSources uses
							// the same id 0 for sources that have no group title.
							feedDao.updateRaw(
									"UPDATE Feed SET CategoryId = ? WHERE CategoryId = ?",
									"0", category.getCategoryId().toString());

							Dao<Category, Long> categoryDao = mDatabaseHelper
									.getCategoryDao();
							categoryDao.delete(category);

							return null;
						}
					});
			result = true;
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	public boolean deleteFeed(final Feed feed) {
		boolean result = false;
		try {
			// Delete feed items and the feed
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							// Items are hard-deleted with raw SQL, then the feed row, and
							// clearFileCache runs last. It has to run after both deletes, because
							// it keeps any cache row still referenced by a live item or a feed.
							feedItemDao.updateRaw(
									"DELETE FROM FeedItem WHERE FeedId = ?",
									feed.getFeedId().toString());
							Dao<Feed, Long> feedDao = mDatabaseHelper
									.getFeedDao();
							feedDao.delete(feed);

							clearFileCache();

							return null;
						}
					});
			result = true;
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	public boolean deleteFeedItems(final List<Long> deleteFeedItemIds) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							// Deletes each id outright rather than soft-deleting it. An id with no
							// row deletes nothing. Feed counts are not recomputed here, so callers
							// that show counts may need syncFeedCount afterwards.
							for (Long feeditemId : deleteFeedItemIds) {
								feedItemDao.deleteById(feeditemId);
							}

							// Clear cache files
							clearFileCache();
							return null;
						}
					});
			result = true;
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	public boolean deleteWidgets(final List<Widget> deleteWidgets) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<Widget, Long> widgetDao = mDatabaseHelper
									.getWidgetDao();
							// Each widget's rows are removed by the WidgetId column with raw SQL,
							// and then the DAO delete is called with the same list of objects.
							for (Widget widget : deleteWidgets) {
								widgetDao.executeRaw(
										"DELETE FROM Widget WHERE WidgetId = ?",
										String.valueOf(widget.getWidgetId()));
							}
							widgetDao.delete(deleteWidgets);
							return null;
						}
					});
			result = true;
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	public boolean deleteWidgetsByIds(final List<Long> deleteWidgetIds) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<Widget, Long> widgetDao = mDatabaseHelper
									.getWidgetDao();
							// Deletes by the WidgetId column only. Ids with no matching row are
							// ignored, and any SQL error rolls back the whole list.
							for (long widgetId : deleteWidgetIds) {
								widgetDao.executeRaw(
										"DELETE FROM Widget WHERE WidgetId = ?",
										String.valueOf(widgetId));
							}
							return null;
						}
					});
			result = true;
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	/**
	 * Live items whose ArticleStatus is DownloadPending, with all columns loaded, Description and
	 * Article included. Returns null if the query fails.
	 */
	public List<FeedItem> getArticlePendingDownload() {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("ArticleStatus", FeedItem.ArticleStatusEnum.DownloadPending);
			where.and().eq("IsDeleted", false);
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Same filter as getArticlePendingDownload, with FeedId added as a third AND condition.
	 * Returns null if the query fails.
	 */
	public List<FeedItem> getArticlePendingDownloadByFeedId(Long feedId) {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("ArticleStatus", FeedItem.ArticleStatusEnum.DownloadPending);
			where.and().eq("IsDeleted", false);
			where.and().eq("FeedId", feedId);
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Every category row, or null on error. The id 0 used as the default elsewhere only appears
	 * here if such a row is stored.
	 */
	public List<Category> getCategories() {
		List<Category> categories = null;
		try {
			Dao<Category, Long> categoryDao = mDatabaseHelper
					.getCategoryDao();
			categories = categoryDao.queryForAll();
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return categories;
	}

	/**
	 * Primary-key lookup. Returns null both when no row has that id and when the query fails.
	 */
	public Category getCategoryById(long categoryId) {
		Category category = null;
		try {
			Dao<Category, Long> categoryDao = mDatabaseHelper
					.getCategoryDao();
			category = categoryDao.queryForId(categoryId);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return category;
	}

	/**
	 * Returns a list because the query is a plain equality on Name and does not assume names are
	 * unique. The list is empty when nothing matches, and the result is null on error.
	 */
	public List<Category> getCategoryByName(String categoryName) {
		List<Category> categories = null;
		try {
			Dao<Category, Long> categoryDao = mDatabaseHelper
					.getCategoryDao();
			categories = categoryDao.queryForEq("Name", categoryName);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return categories;
	}

	/**
	 * Live items whose EnclosureStatus is DownloadPending, with full columns. Returns null on
	 * error.
	 */
	public List<FeedItem> getEnclosurePendingDownload() {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("EnclosureStatus", FeedItem.EnclosureStatusEnum.DownloadPending);
			where.and().eq("IsDeleted", false);
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Same as getEnclosurePendingDownload, narrowed to one feed.
	 */
	public List<FeedItem> getEnclosurePendingDownloadByFeedId(Long feedId) {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("EnclosureStatus", FeedItem.EnclosureStatusEnum.DownloadPending);
			where.and().eq("IsDeleted", false);
			where.and().eq("FeedId", feedId);
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Primary-key lookup. Returns null when the feed is absent or the query fails.
	 */
	public Feed getFeedByFeedId(long feedId) {
		Feed feed = null;
		try {
			Dao<Feed, Long> feedDao = mDatabaseHelper
					.getFeedDao();
			feed = feedDao.queryForId(feedId);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feed;
	}

	public Feed getFeedByLink(String link) {
		Feed feed = null;
		try {
			Dao<Feed, Long> feedDao = mDatabaseHelper
					.getFeedDao();
			List<Feed> feeds = feedDao.queryForEq("Link", link);
			// When several feeds share the link, the first row returned wins. The result is null
			// when none match or on error.
			if (feeds.size() > 0) {
				feed = feeds.get(0);
			}
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feed;
	}

	/**
	 * Full row by primary key. Soft-deleted rows are returned too, since there is no IsDeleted
	 * filter.
	 */
	public FeedItem getFeedItemByFeedItemId(long feedItemId) {
		FeedItem feedItem = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			feedItem = feedItemDao.queryForId(feedItemId);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItem;
	}

	/**
	 * Every item with all columns, soft-deleted rows included. upgradeRssDemonV2 uses it to feed
	 * cache extraction.
	 */
	public List<FeedItem> getFeedItems() {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			feedItems = feedItemDao.queryForAll();
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * All items of one feed, soft-deleted rows included, with full columns.
	 */
	public List<FeedItem> getFeedItemsByFeedId(long feedId) {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			feedItems = feedItemDao.queryForEq("FeedId", feedId);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	public Widget getWidgetByWidgetId(long widgetId) {
		Widget widget = null;
		try {
			Dao<Widget, Long> widgetDao = mDatabaseHelper
					.getWidgetDao();
			QueryBuilder<Widget, Long> queryBuilder = widgetDao.queryBuilder();
			Where<Widget, Long> where = queryBuilder.where();
			where.eq("WidgetId", widgetId);
			PreparedQuery<Widget> preparedQuery = queryBuilder.prepare();
			// Filters on the WidgetId column and takes the first row. Returns null when no widget
			// matches or the query fails.
			widget = widgetDao.queryForFirst(preparedQuery);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return widget;
	}

	/**
	 * Every FeedItem row, soft-deleted ones included, loaded without Description and Article.
	 */
	public List<FeedItem> getFeedItemsWithNoDescription() {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			queryBuilder.selectColumns(mNoDescriptionColumns);
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * The feed must be non-null, because its id is read while the query is built. Soft-deleted
	 * rows are included.
	 */
	public List<FeedItem> getFeedItemsWithMinCols(Feed feed) {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			queryBuilder.selectColumns(mMinimumColumns);
			queryBuilder.where().eq("FeedId", feed.getFeedId());
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Same as the parameterless overload, narrowed to one feed's FeedId.
	 */
	public List<FeedItem> getFeedItemsWithNoDescription(Feed feed) {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			queryBuilder.selectColumns(mNoDescriptionColumns);
			queryBuilder.where().eq("FeedId", feed.getFeedId());
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	public List<Feed> getFeeds() {
		List<Feed> feeds = null;
		try {
			Dao<Feed, Long> feedDao = mDatabaseHelper
					.getFeedDao();
			feeds = feedDao.queryForAll();
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feeds;
	}

	public List<Widget> getWidgets() {
		List<Widget> widgets = null;
		try {
			Dao<Widget, Long> widgetDao = mDatabaseHelper
					.getWidgetDao();
			widgets = widgetDao.queryForAll();
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return widgets;
	}

	/**
	 * Every cache record regardless of download status, or null on error.
	 */
	public List<FileCache> getFileCacheForAll() {
		List<FileCache> fileCaches = null;
		try {
			Dao<FileCache, Long> fileCacheDao = mDatabaseHelper
					.getFileCacheDao();
			fileCaches = fileCacheDao.queryForAll();

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return fileCaches;
	}

	/**
	 * Cache records whose DownloadStatus equals Pending, across all feeds and items, live or
	 * soft-deleted.
	 */
	public List<FileCache> getFileCachePending() {
		List<FileCache> fileCaches = null;
		try {
			Dao<FileCache, Long> fileCacheDao = mDatabaseHelper
					.getFileCacheDao();
			QueryBuilder<FileCache, Long> queryBuilder = fileCacheDao
					.queryBuilder();
			Where<FileCache, Long> where = queryBuilder.where();
			where.eq("DownloadStatus", FileCache.DownloadStatusEnum.Pending);

			PreparedQuery<FileCache> preparedQuery = queryBuilder.prepare();
			fileCaches = fileCacheDao.query(preparedQuery);

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return fileCaches;
	}

	/**
	 * All records sharing one CacheGuid. An item or feed can own several cached files under the
	 * same guid.
	 */
	public List<FileCache> getFileCacheByCacheGuid(String cacheGuid) {
		List<FileCache> fileCaches = null;
		try {
			Dao<FileCache, Long> fileCacheDao = mDatabaseHelper
					.getFileCacheDao();
			QueryBuilder<FileCache, Long> queryBuilder = fileCacheDao
					.queryBuilder();
			queryBuilder.where().eq("CacheGuid", cacheGuid);
			PreparedQuery<FileCache> preparedQuery = queryBuilder.prepare();
			fileCaches = fileCacheDao.query(preparedQuery);

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return fileCaches;
	}

	/**
	 * Joins FileCache to FeedItem on CacheGuid to find pending downloads for the live items of one
	 * feed. Each row is mapped by hand because a raw query returns strings. Returns an empty list
	 * when nothing is pending and null when the query fails. Cache rows tied to the Feed's own
	 * CacheGuid are not included, since the join uses FeedItem only.
	 */
	public List<FileCache> getPendingFileCacheByFeedId(final long feedId) {
		List<FileCache> fileCaches = null;
		try {
			Dao<FileCache, Long> fileCacheDao = mDatabaseHelper
					.getFileCacheDao();
			GenericRawResults<String[]> rawResults = fileCacheDao
					.queryRaw(
							"SELECT FileCache.FileCacheId, FileCache.CacheGuid, FileCache.DownloadAttempt, FileCache.DownloadStatus, FileCache.FileLink, FileCache.FileType, FileCache.FileCacheName "
									+ "FROM FileCache INNER JOIN FeedItem ON FileCache.CacheGuid = FeedItem.CacheGuid "
									+ "WHERE FileCache.DownloadStatus = 'Pending' AND FeedItem.IsDeleted = 0 AND FeedItem.FeedId = ?",
							String.valueOf(feedId));
			List<String[]> results = rawResults.getResults();
			fileCaches = new ArrayList<FileCache>();

			// Indexes follow the SELECT column order: 0 id, 1 guid, 2 attempts, 3 status, 4 link,
			// 5 type, 6 name. Changing the SELECT list means changing these indexes to match.
			for (int i = 0; i < results.size(); i++) {
				String[] resultArray = results.get(i);
				FileCache fileCache = new FileCache();
				fileCache.setFileCacheId(Long.parseLong(resultArray[0]));
				fileCache.setCacheGuid(resultArray[1]);
				// A NULL DownloadAttempt becomes 0, since Integer.parseInt would throw on a null
				// string.
				if (resultArray[2] != null) {
					fileCache.setDownloadAttempt(Integer
							.parseInt(resultArray[2]));
				} else {
					fileCache.setDownloadAttempt(0);
				}
				fileCache.setDownloadStatus(resultArray[3]);
				fileCache.setFileLink(resultArray[4]);
				fileCache.setFileType(resultArray[5]);
				fileCache.setFileCacheName(resultArray[6]);
				fileCaches.add(fileCache);
			}
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}

		return fileCaches;
	}

	/**
	 * All live items in list columns, ordered by the sort setting and, when the auto-hide setting
	 * is on, limited to unread ones.
	 */
	public List<FeedItem> getTabFeedItems() {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("IsDeleted", false);
			queryBuilder.selectColumns(mNoDescriptionColumns);

			// ORDER BY
			applyArticleOrderBy(queryBuilder);
			// applyAutoHideRead appends AND IsRead = 0 to the same Where before prepare is called.
			// Calling it after applyArticleOrderBy makes no difference, because that method only
			// sets ORDER BY.
			applyAutoHideRead(where);

			// Generate
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	public List<FeedItem> getTabFeedItems(Long feedId, Long categoryId) {
		List<FeedItem> feedItems = null;
		try {
			// feedId takes precedence when both ids are given. With both null, no query runs and
			// null is returned.
			if (feedId != null) {
				Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
						.getFeedItemDao();
				QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
						.queryBuilder();
				Where<FeedItem, Long> where = queryBuilder.where();
				where.eq("IsDeleted", false);
				where.and().eq("FeedId", feedId);
				queryBuilder.selectColumns(mNoDescriptionColumns);

				// ORDER BY
				applyArticleOrderBy(queryBuilder);
				applyAutoHideRead(where);

				// Generate
				PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
				feedItems = feedItemDao.query(preparedQuery);
			} else if (categoryId != null) {
				// Get list of FeedId by CategoryId
				Dao<Feed, Long> feedDao = mDatabaseHelper
						.getFeedDao();
				QueryBuilder<Feed, Long> categoryQueryBuilder = feedDao
						.queryBuilder();
				Where<Feed, Long> categoryWhere = categoryQueryBuilder.where();
				categoryWhere.eq("CategoryId", categoryId);
				PreparedQuery<Feed> categoryPreparedQuery = categoryQueryBuilder
						.prepare();
				// The category's feeds are loaded first and their ids collected, so the item query
				// can use FeedId IN with that list.
				List<Feed> feeds = feedDao.query(categoryPreparedQuery);
				List<Long> feedIds = new ArrayList<Long>();
				for (Feed feed : feeds) {
					feedIds.add(feed.getFeedId());
				}

				// Get list of FeedItem
				Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
						.getFeedItemDao();
				QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
						.queryBuilder();
				Where<FeedItem, Long> where = queryBuilder.where();
				where.eq("IsDeleted", false);
				where.and().in("FeedId", feedIds);
				queryBuilder.selectColumns(mNoDescriptionColumns);

				// ORDER BY
				applyArticleOrderBy(queryBuilder);
				applyAutoHideRead(where);

				// Generate
				PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
				feedItems = feedItemDao.query(preparedQuery);
			}
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Live items published within the last hourSpan hours, ordered and read-filtered like the
	 * other tabs.
	 */
	public List<FeedItem> getTabLatestFeedItems(int hourSpan) {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Date now = new Date();
			// hourSpan = 24 gives now minus 86,400,000 ms, and the L suffix keeps the product a
			// long. between is inclusive at both ends and stops at now, so items dated in the
			// future are left out.
			Date last = new Date(now.getTime() - (hourSpan * 3600000L));
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("IsDeleted", false);
			where.and().between("PubDate", last, now);
			queryBuilder.selectColumns(mNoDescriptionColumns);

			// ORDER BY
			applyArticleOrderBy(queryBuilder);
			applyAutoHideRead(where);

			// Generate
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * A podcast here is any live item with a non-null EnclosureLink, the same test
	 * refreshFeedSummary uses for its podcast counts.
	 */
	public List<FeedItem> getTabPodcastFeedItems() {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("IsDeleted", false);
			where.and().isNotNull("EnclosureLink");
			queryBuilder.selectColumns(mNoDescriptionColumns);

			// ORDER BY
			applyArticleOrderBy(queryBuilder);
			applyAutoHideRead(where);

			// Generate
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Podcast items for the playlist view, sorted by the media sort setting. The auto-hide setting
	 * is not applied, so read episodes stay listed.
	 */
	public List<FeedItem> getPlaylistFeedItems() {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("IsDeleted", false);
			where.and().isNotNull("EnclosureLink");
			queryBuilder.selectColumns(mNoDescriptionColumns);

			// ORDER BY
			applyPlaylistOrderBy(queryBuilder);

			// Generate
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Only items flagged IsQueued. With the UserDefined sort they come back in QueueOrder, as
	 * written by updateFeedItemQueueOrder, and the auto-hide setting can still remove read ones.
	 */
	public List<FeedItem> getPlaylistPodcasts() {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("IsDeleted", false);
			where.and().isNotNull("EnclosureLink");
			where.and().eq("IsQueued", true);
			queryBuilder.selectColumns(mNoDescriptionColumns);

			// ORDER BY
			applyPlaylistOrderBy(queryBuilder);
			applyAutoHideRead(where);

			// Generate
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Matches searchTerm anywhere in Description with LIKE, but the returned objects do not
	 * include Description itself. The % wildcards are added here, so a term that itself contains %
	 * or _ matches more widely, because LIKE treats those characters as wildcards.
	 */
	public List<FeedItem> getTabSearchFeedItems(String searchTerm) {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("IsDeleted", false);
			// bound as an argument so quotes in the search term are safe
			where.and().like("Description", new SelectArg("%" + searchTerm + "%"));
			queryBuilder.selectColumns(mNoDescriptionColumns);

			// ORDER BY
			applyArticleOrderBy(queryBuilder);
			applyAutoHideRead(where);

			// Generate
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Live starred items, ordered by the sort setting and filtered by the auto-hide setting.
	 */
	public List<FeedItem> getTabStarFeedItems() {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("IsDeleted", false);
			where.and().eq("IsStar", true);
			queryBuilder.selectColumns(mNoDescriptionColumns);

			// ORDER BY
			applyArticleOrderBy(queryBuilder);
			applyAutoHideRead(where);

			// Generate
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Already limited to unread items, so applyAutoHideRead would add nothing and is not called.
	 */
	public List<FeedItem> getTabUnreadFeedItems() {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("IsDeleted", false);
			where.and().eq("IsRead", false);
			queryBuilder.selectColumns(mNoDescriptionColumns);

			// ORDER BY
			applyArticleOrderBy(queryBuilder);

			// Generate
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			feedItems = feedItemDao.query(preparedQuery);

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Live items for home-screen widgets, in list columns. Unlike the tab queries, the auto-hide
	 * setting is not applied here.
	 */
	public List<FeedItem> getWidgetFeedItems() {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("IsDeleted", false);
			queryBuilder.selectColumns(mNoDescriptionColumns);
			applyArticleOrderBy(queryBuilder);
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			queryBuilder.orderByRaw("CreatedDate DESC");
			feedItems = feedItemDao.query(preparedQuery);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Same widget query limited to one feed.
	 */
	public List<FeedItem> getWidgetFeedItemsByFeedId(long feedId) {
		List<FeedItem> feedItems = null;
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			QueryBuilder<FeedItem, Long> queryBuilder = feedItemDao
					.queryBuilder();
			Where<FeedItem, Long> where = queryBuilder.where();
			where.eq("IsDeleted", false);
			where.and().eq("FeedId", feedId);
			queryBuilder.selectColumns(mNoDescriptionColumns);
			applyArticleOrderBy(queryBuilder);
			PreparedQuery<FeedItem> preparedQuery = queryBuilder.prepare();
			queryBuilder.orderByRaw("CreatedDate DESC");
			feedItems = feedItemDao.query(preparedQuery);
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
		}
		return feedItems;
	}

	/**
	 * Adds a feed for each outline whose XML URL matches no existing feed link exactly. Nothing is
	 * renamed or removed. New feeds keep the Feed defaults for the download flags. The whole
	 * import is one transaction, so one failed insert leaves the feed table unchanged.
	 */
	public boolean importOpml(final List<OpmlOutline> opmlOutlines) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Feed Dao
							Dao<Feed, Long> feedDao = mDatabaseHelper
									.getFeedDao();
							List<Feed> existingFeeds = feedDao.queryForAll();

							for (OpmlOutline outline : opmlOutlines) {
								boolean isExist = false;
								for (Feed existingFeed : existingFeeds) {
									// existingFeeds is read once before the loop and not extended,
									// so two outlines with the same URL in one call both create
									// feeds. equals is called on the stored link, so stored links
									// must be non-null.
									if (existingFeed.getLink().equals(
											outline.getXMLUrl())) {
										isExist = true;
										break;
									}
								}
								if (!isExist) {
									Feed feed = new Feed();
									feed.setTitle(outline.getTitle());
									feed.setLink(outline.getXMLUrl());
									feed.setCacheGuid(UUID.randomUUID()
											.toString());
									feedDao.create(feed);
								}
							}

							return null;
						}
					});
			result = true;

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	/**
	 * Obtains the shared DatabaseHelper for the application context. Every other method reaches
	 * its DAOs through the field set here, so this must run first.
	 */
	public void Open() {
		mDatabaseHelper = OpenHelperManager.getHelper(mApplicationContext,
				DatabaseHelper.class);
	}

	/**
	 * Reloads the row into the same object and returns it. Returns null on a SQL failure, so the
	 * caller can tell a failed read from a successful one.
	 */
	public FeedItem refreshFeedItem(FeedItem feedItem) {
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			feedItemDao.refresh(feedItem);

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
			feedItem = null;
		}
		return feedItem;
	}

	/**
	 * Fills Description and Article, the two columns the list queries leave out, from a fresh copy
	 * of the row looked up by id. Other in-memory fields are left as they are. Returns null on a
	 * SQL failure.
	 */
	public FeedItem refreshFeedItemContent(FeedItem feedItem) {
		try {
			Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
					.getFeedItemDao();
			FeedItem dbFeedItem = feedItemDao.queryForId(feedItem
					.getFeedItemId());
			feedItem.setDescription(dbFeedItem.getDescription());
			feedItem.setArticle(dbFeedItem.getArticle());
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
			feedItem = null;
		}
		return feedItem;
	}

	/**
	 * Writes counts into the FeedSummary object owned by FavoriteManager instead of returning
	 * them. The unread and total figures add up Feed.UnreadCount and Feed.TotalCount, so they are
	 * only as current as the last innerSyncFeedCount. The starred, 24-hour and podcast figures are
	 * counted from FeedItem directly. A failure part way through leaves the fields already written
	 * updated.
	 */
	public void refreshFeedSummary() {
		// Get FeedSummary
		FeedSummary feedSummary = mApplicationContext.FavoriteManager
				.getFeedSummary();

		try {
			Dao<Feed, Long> feedDao = mDatabaseHelper
					.getFeedDao();

			// Get Sum(UnreadCount), Sum(TotalCount)
			GenericRawResults<String[]> rawResults = feedDao
					.queryRaw("SELECT sum(UnreadCount), sum(TotalCount) FROM Feed");
			String[] resultArray = rawResults.getResults().get(0);
			// SUM over zero rows is NULL, not 0, so an empty Feed table is mapped to 0 explicitly.
			if (resultArray[0] == null)
				feedSummary.UnreadCountUnread = 0;
			else
				feedSummary.UnreadCountUnread = Integer
						.parseInt(resultArray[0]);
			if (resultArray[1] == null)
				feedSummary.UnreadCountTotal = 0;
			else
				feedSummary.UnreadCountTotal = Integer
						.parseInt(resultArray[1]);

			// Starred
			rawResults = feedDao
					.queryRaw("SELECT count(1), sum(IsRead) FROM FeedItem WHERE IsDeleted=0 AND IsStar=1");
			resultArray = rawResults.getResults().get(0);
			// Unread is total minus read. For example, with 10 starred items of which 4 are read,
			// sum(IsRead) is 4 and StarCountUnread becomes 6. sum is NULL only when no row
			// matches, and StarCountUnread is then 0.
			feedSummary.StarCountTotal = Integer.parseInt(resultArray[0]);
			if (resultArray[1] == null)
				feedSummary.StarCountUnread = 0;
			else
				feedSummary.StarCountUnread = feedSummary.StarCountTotal
						- Integer.parseInt(resultArray[1]);

			// Last 24 Hour
			Date now = new Date();
			// Goes 86,400,000 ms (24 hours) back from now, and PubDate is compared against that
			// millisecond value.
			Long last = now.getTime() - 86400000L;
			rawResults = feedDao
					.queryRaw("SELECT count(1), sum(IsRead) FROM FeedItem WHERE IsDeleted=0 AND PubDate>"
							+ last);
			resultArray = rawResults.getResults().get(0);
			feedSummary.Last24HourCountTotal = Integer
					.parseInt(resultArray[0]);
			if (resultArray[1] == null)
				feedSummary.Last24HourCountUnread = 0;
			else
				feedSummary.Last24HourCountUnread = feedSummary.Last24HourCountTotal
						- Integer.parseInt(resultArray[1]);

			// Podcast
			rawResults = feedDao
					.queryRaw("SELECT count(1), sum(IsRead) FROM FeedItem WHERE IsDeleted=0 AND EnclosureLink IS NOT NULL");
			// Podcast means a non-null EnclosureLink, the same rule the podcast tab and playlist
			// queries use.
			resultArray = rawResults.getResults().get(0);
			feedSummary.PodcastCountTotal = Integer.parseInt(resultArray[0]);
			if (resultArray[1] == null)
				feedSummary.PodcastCountUnread = 0;
			else
				feedSummary.PodcastCountUnread = feedSummary.PodcastCountTotal
						- Integer.parseInt(resultArray[1]);

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Recomputes one feed's UnreadCount and TotalCount in its own transaction. Returns false if
	 * the update failed.
	 */
	public boolean syncFeedCount(final long feedId) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							innerSyncFeedCount(feedId);
							return null;
						}
					});
			result = true;

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	/**
	 * For each subscription: if it is selected, rename the feed with the same link when its title
	 * differs, or add a feed with both auto-download flags off. If it is not selected, delete
	 * every feed with that link, then its items, then orphaned cache rows. Everything shares one
	 * transaction, so one failure undoes the whole batch.
	 */
	public boolean syncGoogleReaderSubscriptions(
			final List<GoogleReaderSubscription> googleReaderSubscriptions) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Dao
							Dao<Feed, Long> feedDao = mDatabaseHelper
									.getFeedDao();
							// Read once before the loop and not refreshed as feeds are added or
							// removed during it.
							List<Feed> existingFeeds = feedDao.queryForAll();

							for (GoogleReaderSubscription googleReaderSubscription : googleReaderSubscriptions) {
								if (googleReaderSubscription.getIsSelected()) {
									boolean isExist = false;
									for (Feed existingFeed : existingFeeds) {
										if (existingFeed
												.getLink()
												.equals(googleReaderSubscription
														.getFeedUrl())) {
											isExist = true;

											// modify Title if not same
											if (!existingFeed
													.getTitle()
													.equals(googleReaderSubscription.Title)) {
												existingFeed
														.setTitle(googleReaderSubscription.Title);
												feedDao.update(existingFeed);
											}
											break;
										}
									}
									if (!isExist) {
										Feed feed = new Feed();
										feed.setTitle(googleReaderSubscription.Title);
										feed.setLink(googleReaderSubscription
												.getFeedUrl());
										feed.setIsDownloadNewArticle(false);
										feed.setIsDownloadNewEnclosure(false);
										feed.setCacheGuid(UUID.randomUUID()
												.toString());
										feedDao.create(feed);
									}
								} else {
									// Delete feeds if unsubscribed
									for (Feed existingFeed : existingFeeds) {
										if (existingFeed
												.getLink()
												.equals(googleReaderSubscription
														.getFeedUrl())) {
											// The item query after this delete uses the FeedId
											// already held in memory, so removing the feed row
											// first does not affect which items are found.
											feedDao.delete(existingFeed);

											// Delete feeditems
											Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
													.getFeedItemDao();
											List<FeedItem> existingFeedItems = feedItemDao
													.queryForEq("FeedId",
															existingFeed
																	.getFeedId());

											for (FeedItem existingFeedItem : existingFeedItems) {
												feedItemDao
														.delete(existingFeedItem);
											}

											// Runs after the items are gone, so their CacheGuid
											// values no longer protect cache rows. It runs once
											// for each matching feed.
											clearFileCache();
										}
									}
								}
							}
							return null;
						}
					});
			result = true;

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	/**
	 * Single-subscription form of syncGoogleReaderSubscriptions with the same add, rename or
	 * remove rules, in its own transaction.
	 */
	public boolean syncGoogleReaderSubscription(
			final GoogleReaderSubscription googleReaderSubscription) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Feed Dao
							Dao<Feed, Long> feedDao = mDatabaseHelper
									.getFeedDao();
							List<Feed> existingFeeds = feedDao.queryForAll();

							if (googleReaderSubscription.getIsSelected()) {
								boolean isExist = false;
								for (Feed existingFeed : existingFeeds) {
									if (existingFeed.getLink().equals(
											googleReaderSubscription
													.getFeedUrl())) {
										isExist = true;

										// modify Title if not same
										if (!existingFeed.getTitle().equals(
												googleReaderSubscription.Title)) {
											existingFeed
													.setTitle(googleReaderSubscription.Title);
											feedDao.update(existingFeed);
										}
										break;
									}
								}
								if (!isExist) {
									Feed feed = new Feed();
									feed.setTitle(googleReaderSubscription.Title);
									feed.setLink(googleReaderSubscription
											.getFeedUrl());
									feed.setIsDownloadNewArticle(false);
									feed.setIsDownloadNewEnclosure(false);
									feed.setCacheGuid(UUID.randomUUID()
											.toString());
									feedDao.create(feed);
								}
							} else {
								// Delete feeds if unsubscribed
								for (Feed existingFeed : existingFeeds) {
									if (existingFeed.getLink().equals(
											googleReaderSubscription
													.getFeedUrl())) {
										feedDao.delete(existingFeed);

										// Delete feeditems
										Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
												.getFeedItemDao();
										List<FeedItem> existingFeedItems = feedItemDao
												.queryForEq("FeedId",
														existingFeed
																.getFeedId());

										for (FeedItem existingFeedItem : existingFeedItems) {
											feedItemDao
													.delete(existingFeedItem);
										}

										clearFileCache();
									}
								}
							}

							return null;
						}
					});
			result = true;

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	/**
	 * Makes the feed list mirror the outlines. It first adds feeds for URLs not yet present, then
	 * deletes each previously stored feed whose link is missing from the outlines along with its
	 * items, then sweeps orphaned cache rows once. Titles of matching feeds are left unchanged. An
	 * empty outline list deletes every feed.
	 */
	public boolean syncOpml(final List<OpmlOutline> opmlOutlines) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Feed Dao
							Dao<Feed, Long> feedDao = mDatabaseHelper
									.getFeedDao();
							List<Feed> existingFeeds = feedDao.queryForAll();

							for (OpmlOutline outline : opmlOutlines) {
								boolean isExist = false;
								for (Feed existingFeed : existingFeeds) {
									if (existingFeed.getLink().equals(
											outline.getXMLUrl())) {
										isExist = true;
										break;
									}
								}
								if (!isExist) {
									Feed feed = new Feed();
									feed.setTitle(outline.getTitle());
									feed.setLink(outline.getXMLUrl());
									feed.setCacheGuid(UUID.randomUUID()
											.toString());
									feedDao.create(feed);
								}

							}

							// Only feeds from the snapshot taken before the first loop are
							// checked, so feeds just created above are never removed.
							for (Feed existingFeed : existingFeeds) {
								boolean isExist = false;
								for (OpmlOutline outline : opmlOutlines) {
									if (existingFeed.getLink().equals(
											outline.getXMLUrl())) {
										isExist = true;
										break;
									}
								}
								if (!isExist) {
									feedDao.delete(existingFeed);

									// Runs through the Feed DAO, but the SQL names the FeedItem
									// table, and the feed's id is bound as a string.
									feedDao.updateRaw(
											"DELETE FROM FeedItem WHERE FeedId = ?",
											existingFeed.getFeedId().toString());
								}
							}

							// One sweep after all removals, unlike the single-item sync methods,
							// which sweep once per deleted feed.
							clearFileCache();

							return null;
						}
					});
			result = true;

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	/**
	 * Applies one outline's selection: a selected outline renames or adds its feed, with download
	 * flags off for new feeds. An unselected outline deletes the feed, its items and orphaned
	 * cache rows.
	 */
	public boolean syncOpmlOutline(final OpmlOutline opmlOutline) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Feed Dao
							Dao<Feed, Long> feedDao = mDatabaseHelper
									.getFeedDao();
							List<Feed> existingFeeds = feedDao.queryForAll();

							if (opmlOutline.getIsSelected()) {
								boolean isExist = false;
								for (Feed existingFeed : existingFeeds) {
									if (existingFeed.getLink().equals(
											opmlOutline.getXMLUrl())) {
										isExist = true;

										// modify Title if not same
										if (!existingFeed.getTitle().equals(
												opmlOutline.getTitle())) {
											existingFeed
													.setTitle(opmlOutline.getTitle());
											feedDao.update(existingFeed);
										}
										break;
									}
								}
								if (!isExist) {
									Feed feed = new Feed();
									feed.setTitle(opmlOutline.getTitle());
									feed.setLink(opmlOutline.getXMLUrl());
									feed.setIsDownloadNewArticle(false);
									feed.setIsDownloadNewEnclosure(false);
									feed.setCacheGuid(UUID.randomUUID()
											.toString());
									feedDao.create(feed);
								}
							} else {
								// Delete feeds if unsubscribed
								for (Feed existingFeed : existingFeeds) {
									if (existingFeed.getLink().equals(
											opmlOutline.getXMLUrl())) {
										feedDao.delete(existingFeed);

										// Delete feeditems
										Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
												.getFeedItemDao();
										List<FeedItem> existingFeedItems = feedItemDao
												.queryForEq("FeedId",
														existingFeed
																.getFeedId());

										for (FeedItem existingFeedItem : existingFeedItems) {
											feedItemDao
													.delete(existingFeedItem);
										}

										clearFileCache();
									}
								}
							}

							return null;
						}
					});
			result = true;

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	/**
	 * Same add, rename or remove rule driven by a search result's IsSelected, FeedUrl and Title
	 * fields.
	 */
	public boolean syncSearchItem(final SearchItem searchItem) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Feed Dao
							Dao<Feed, Long> feedDao = mDatabaseHelper
									.getFeedDao();
							List<Feed> existingFeeds = feedDao.queryForAll();

							if (searchItem.IsSelected) {
								boolean isExist = false;
								for (Feed existingFeed : existingFeeds) {
									if (existingFeed.getLink().equals(
											searchItem.FeedUrl)) {
										isExist = true;

										// modify Title if not same
										if (!existingFeed.getTitle().equals(
												searchItem.Title)) {
											existingFeed
													.setTitle(searchItem.Title);
											feedDao.update(existingFeed);
										}
										break;
									}
								}
								if (!isExist) {
									Feed feed = new Feed();
									feed.setTitle(searchItem.Title);
									feed.setLink(searchItem.FeedUrl);
									feed.setIsDownloadNewArticle(false);
									feed.setIsDownloadNewEnclosure(false);
									feed.setCacheGuid(UUID.randomUUID()
											.toString());
									feedDao.create(feed);
								}
							} else {
								// Delete feeds if unsubscribed
								for (Feed existingFeed : existingFeeds) {
									if (existingFeed.getLink().equals(
											searchItem.FeedUrl)) {
										feedDao.delete(existingFeed);

										// Delete feeditems
										Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
												.getFeedItemDao();
										List<FeedItem> existingFeedItems = feedItemDao
												.queryForEq("FeedId",
														existingFeed
																.getFeedId());

										for (FeedItem existingFeedItem : existingFeedItems) {
											feedItemDao
													.delete(existingFeedItem);
										}

										clearFileCache();
									}
								}
							}

							return null;
						}
					});
			result = true;

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	/**
	 * Same add, rename or remove rule, except that a new feed takes its auto-download flags from
	 * the source instead of defaulting to false.
	 */
	public boolean syncSource(final Source source) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Feed Dao
							Dao<Feed, Long> feedDao = mDatabaseHelper
									.getFeedDao();
							List<Feed> existingFeeds = feedDao.queryForAll();

							if (source.IsSelected) {
								boolean isExist = false;
								for (Feed existingFeed : existingFeeds) {
									if (existingFeed.getLink().equals(
											source.Url)) {
										isExist = true;

										// modify Title if not same
										if (!existingFeed.getTitle().equals(
												source.Title)) {
											existingFeed.setTitle(source.Title);
											feedDao.update(existingFeed);
										}
										break;
									}
								}
								if (!isExist) {
									Feed feed = new Feed();
									feed.setTitle(source.Title);
									feed.setLink(source.Url);
									feed.setIsDownloadNewArticle(source.IsAutoDownloadArticle);
									feed.setIsDownloadNewEnclosure(source.IsAutoDownloadPodcast);
									feed.setCacheGuid(UUID.randomUUID()
											.toString());
									feedDao.create(feed);
								}
							} else {
								// Delete feeds if unsubscribed
								for (Feed existingFeed : existingFeeds) {
									if (existingFeed.getLink().equals(
											source.Url)) {
										feedDao.delete(existingFeed);

										// Delete feeditems
										Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
												.getFeedItemDao();
										List<FeedItem> existingFeedItems = feedItemDao
												.queryForEq("FeedId",
														existingFeed
																.getFeedId());

										for (FeedItem existingFeedItem : existingFeedItems) {
											feedItemDao
													.delete(existingFeedItem);
										}

										clearFileCache();
									}
								}
							}

							return null;
						}
					});

			result = true;

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

		return result;
	}

	/**
	 * Chooses one locale for the device, then, for sources of that locale only, fills blank titles
	 * of existing feeds and adds selected sources that are not yet feeds, creating categories from
	 * group titles as needed. Feeds are never removed here. The locale choice and all inserts
	 * share one transaction.
	 */
	public boolean syncSources(final List<Source> sources) {
		boolean result = false;
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// NULL is a sentinel meaning no locale chosen yet, and each fallback
							// pass below runs only while it is still set. The passes in order:
							// exact language and country, language only, the blank locale, then
							// the first source's locale.
							String localeCode = "NULL";
							Locale appLocale = LocalizationManager.CurrentSystemLocale;
							String appLanguageCode = appLocale.getLanguage();
							String appContryCode = appLocale.getCountry();

							for (Source source : sources) {
								if (source.LocaleCode == null
										|| source.LocaleCode.trim().equals("")) {
									continue;
								}

								// The code is split on underscore, so en_US gives language en and
								// country US. A code without an underscore has no country and
								// cannot match in this exact pass.
								String[] results = source.LocaleCode
										.split("_");
								String sourceLanguageCode = null;
								String sourceCountryCode = null;
								if (results.length > 0) {
									sourceLanguageCode = results[0];
								}
								if (results.length > 1) {
									sourceCountryCode = results[1];
								}

								// Example: a device in en_US with sources fr_FR, en_GB and en_US
								// picks en_US here. Comparisons ignore case and surrounding
								// spaces.
								if (appLanguageCode != null
										&& appContryCode != null
										&& sourceLanguageCode != null
										&& sourceCountryCode != null
										&& appLanguageCode
												.toLowerCase()
												.trim()
												.equals(sourceLanguageCode
														.toLowerCase().trim())
										&& appContryCode
												.toLowerCase()
												.trim()
												.equals(sourceCountryCode
														.toLowerCase().trim())) {
									localeCode = source.LocaleCode;
									break;
								}
							}

							// Language-only pass. A device in en_US with sources fr_FR and en_GB
							// picks en_GB, the first source whose language matches.
							if (localeCode != null && localeCode.equals("NULL")) {
								for (Source source : sources) {
									if (source.LocaleCode == null
											|| source.LocaleCode.trim()
													.equals("")) {
										continue;
									}

									String[] results = source.LocaleCode
											.split("_");
									String sourceLanguageCode = null;
									if (results.length > 0) {
										sourceLanguageCode = results[0];
									}

									if (appLanguageCode != null
											&& sourceLanguageCode != null
											&& appLanguageCode
													.toLowerCase()
													.trim()
													.equals(sourceLanguageCode
															.toLowerCase()
															.trim())) {
										localeCode = source.LocaleCode;
										break;
									}
								}
							}

							// If any source has a blank locale, the blank locale (empty string) is
							// chosen. It matches the null or blank codes that are normalised to
							// empty below.
							if (localeCode != null && localeCode.equals("NULL")) {
								for (Source source : sources) {
									if (source.LocaleCode == null
											|| source.LocaleCode.trim()
													.equals("")) {
										localeCode = "";
										break;
									}
								}
							}

							// Last resort: the first source's code. With an empty sources list the
							// sentinel remains, and the import loop has nothing to iterate.
							if (localeCode != null && localeCode.equals("NULL")
									&& sources.size() > 0) {
								localeCode = sources.get(0).LocaleCode;
							}

							// Feed Dao
							Dao<Feed, Long> feedDao = mDatabaseHelper
									.getFeedDao();
							List<Feed> existingFeeds = feedDao.queryForAll();

							// Dao
							Dao<Category, Long> categoryDao = mDatabaseHelper
									.getCategoryDao();
							List<Category> existingCategories = categoryDao
									.queryForAll();

							// Order value given to categories created in this call. It starts at 0
							// and rises only when a category is actually inserted.
							int order = 0;

							for (Source source : sources) {
								if (source.LocaleCode == null
										|| source.LocaleCode.trim().equals("")) {
									// Normalises null or blank codes to an empty string. This lets
									// them match when the blank locale was chosen, keeps them from
									// matching a real code, and avoids calling equals on null.
									source.LocaleCode = "";
								}

								// Sources of other locales are ignored, not deleted.
								if (source.LocaleCode.equals(localeCode)) {

									boolean isExist = false;
									for (Feed existingFeed : existingFeeds) {
										if (existingFeed.getLink().equals(
												source.Url)) {
											isExist = true;

											// modify Title if Title is null in
											// database
											if (existingFeed.getTitle() == null
													|| existingFeed.getTitle()
															.trim().length() == 0) {
												// modify Title if not same
												if (existingFeed.getTitle() == null
														|| !existingFeed.getTitle()
																.equals(source.Title)) {
													// A blank stored title is replaced only by a
													// non-blank source title. Stored titles that are not
													// blank are never changed by this method.
													if (source.Title != null
															&& source.Title
																	.trim()
																	.length() > 0) {
														existingFeed
																.setTitle(source.Title);
														feedDao.update(existingFeed);
													}
												}
											}

											break;
										}
									}
									// Unselected sources can only fill titles in the block above.
									// They never create or delete feeds.
									if (!isExist && source.IsSelected) {
										Category existingCategory = null;
										// GroupTitle must be non-null because trim is called on
										// it. A non-empty group title is matched exactly against
										// existing category names.
										if (!source.GroupTitle.trim().equals(
												"")) {
											// Find category by title
											for (Category category : existingCategories) {
												if (category.getName().equals(
														source.GroupTitle
																.trim())) {
													existingCategory = category;
													break;
												}
											}
										} else {
											// Select Default category
											existingCategory = new Category();
											// This Category is never inserted. It exists only to
											// carry id 0, the default category that deleteCategory
											// also moves feeds to.
											existingCategory.setCategoryId(0L);
										}
										if (existingCategory == null) {
											Category newCategory = new Category();
											newCategory.setName(source.GroupTitle
													.trim());
											newCategory.setIsExpand(true);
											newCategory.setOrder(order);
											order++;
											// A new category is added to existingCategories, so
											// later sources with the same group title reuse it
											// instead of creating another one. If the insert
											// reports anything other than one row, this source is
											// skipped.
											if (categoryDao
													.create(newCategory) == 1) {
												existingCategories
														.add(newCategory);
												existingCategory = newCategory;
											} else {
												// Error creating Category.
												continue;
											}
										}

										Feed feed = new Feed();
										feed.setTitle(source.Title);
										feed.setLink(source.Url);
										feed.setEncoding(source.Encoding);
										feed.setCategoryId(existingCategory
												.getCategoryId());
										feed.setIsDownloadNewArticle(source.IsAutoDownloadArticle);
										feed.setIsDownloadNewEnclosure(source.IsAutoDownloadPodcast);
										feed.setCacheGuid(UUID.randomUUID()
												.toString());
										feedDao.create(feed);
									}
								}
							}

							return null;
						}
					});

			result = true;

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
		return result;
	}

	/**
	 * Sets ArticleStatus on the items of every feed in the category, except items already
	 * DownloadCompleted, which keep their status. Soft-deleted items are not excluded.
	 */
	public void updateAllCategoryArticleStatus(final Category category,
			final FeedItem.ArticleStatusEnum articleStatusEnum) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw(
											"UPDATE FeedItem SET ArticleStatus = ? WHERE FeedId IN ("
													+ "SELECT FeedId FROM Feed WHERE CategoryId = ?)"
													+ " AND ArticleStatus <> ?",
											articleStatusEnum.toString(), String
													.valueOf(category
															.getCategoryId()),
											FeedItem.ArticleStatusEnum.DownloadCompleted
													.toString());

							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	public void updateAllFeedItemArticleStatus(final Feed feed,
			final FeedItem.ArticleStatusEnum articleStatusEnum) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();

							// Non-negative ids are real feeds. Negative ids name virtual lists: -1
							// last 24 hours, -2 unread, -3 starred, -4 podcasts. Any other
							// negative id updates nothing. Every branch leaves DownloadCompleted
							// items as they are.
							if (feed.getFeedId() >= 0L) {
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET ArticleStatus = ? WHERE FeedId = ? AND ArticleStatus <> ?",
												articleStatusEnum.toString(),
												String.valueOf(feed.getFeedId()),
												FeedItem.ArticleStatusEnum.DownloadCompleted
														.toString());
							} else if (feed.getFeedId() == -1L) {
								// Get time 24 hours ago
								Date now = new Date();
								// The cutoff, now minus 86,400,000 ms, is bound as a string
								// parameter and compared with PubDate.
								long last = now.getTime() - 86400000L;
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET ArticleStatus = ? WHERE ArticleStatus <> ? AND PubDate > ?",
												articleStatusEnum.toString(),
												FeedItem.ArticleStatusEnum.DownloadCompleted
														.toString(), String
														.valueOf(last));

							} else if (feed.getFeedId() == -2L) {
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET ArticleStatus = ? WHERE ArticleStatus <> ? AND IsRead = 0",
												articleStatusEnum.toString(),
												FeedItem.ArticleStatusEnum.DownloadCompleted
														.toString());
							} else if (feed.getFeedId() == -3L) {
								// starred
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET ArticleStatus = ? WHERE ArticleStatus <> ? AND IsStar = 1",
												articleStatusEnum.toString(),
												FeedItem.ArticleStatusEnum.DownloadCompleted
														.toString());
							} else if (feed.getFeedId() == -4L) {
								// podcast
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET ArticleStatus = ? WHERE ArticleStatus <> ? AND EnclosureLink IS NOT NULL",
												articleStatusEnum.toString(),
												FeedItem.ArticleStatusEnum.DownloadCompleted
														.toString());
							}

							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Soft-deletes every non-starred item, and re-blanks rows that were already deleted. Then
	 * every feed is recounted in the same transaction, so the counts never disagree with the rows.
	 */
	public void updateAllFeedItemIsDeleted() {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw("UPDATE FeedItem SET IsDeleted = 1, "
											+ "Author = NULL, "
											+ "CommentsLink = NULL, "
											+ "Description = NULL, "
											+ "EnclosureCurrentPosition = NULL, "
											+ "EnclosureDuration = NULL, "
											+ "EnclosureLength = NULL, "
											+ "EnclosureLink = NULL, "
											+ "EnclosureType = NULL, "
											+ "Title = '', "
											+ "Thumbnail = NULL, "
											+ "Snippet = NULL, "
											+ "Link = NULL, "
											+ "Article = NULL "
											+ "WHERE IsStar = 0");

							innerSyncFeedCount();

							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Same for one feed. feedId is a long concatenated into the SQL, and only that feed's counts
	 * are recomputed afterwards.
	 */
	public void updateAllFeedItemIsDeleted(final long feedId) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw("UPDATE FeedItem SET IsDeleted = 1, "
											+ "Author = NULL, "
											+ "CommentsLink = NULL, "
											+ "Description = NULL, "
											+ "EnclosureCurrentPosition = NULL, "
											+ "EnclosureDuration = NULL, "
											+ "EnclosureLength = NULL, "
											+ "EnclosureLink = NULL, "
											+ "EnclosureType = NULL, "
											+ "Title = '', "
											+ "Thumbnail = NULL, "
											+ "Snippet = NULL, "
											+ "Link = NULL, "
											+ "Article = NULL "
											+ "WHERE IsStar = 0 AND FeedId = "
											+ feedId);

							innerSyncFeedCount(feedId);

							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Same soft delete for every feed in the category, found by a subquery on Feed.CategoryId.
	 */
	public void updateAllFeedItemIsDeleted(final Category category) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw("UPDATE FeedItem SET IsDeleted = 1, "
											+ "Author = NULL, "
											+ "CommentsLink = NULL, "
											+ "Description = NULL, "
											+ "EnclosureCurrentPosition = NULL, "
											+ "EnclosureDuration = NULL, "
											+ "EnclosureLength = NULL, "
											+ "EnclosureLink = NULL, "
											+ "EnclosureType = NULL, "
											+ "Title = '', "
											+ "Thumbnail = NULL, "
											+ "Snippet = NULL, "
											+ "Link = NULL, "
											+ "Article = NULL "
											+ "WHERE IsStar = 0 AND FeedId IN (SELECT FeedId FROM Feed WHERE CategoryId = "
											+ category.getCategoryId() + ")");

							// Recounts only the feeds in that category, the only feeds the update
							// could have changed.
							innerSyncCategoryFeedCount(category.getCategoryId());

							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Uses the in-memory IsDeleted and IsStar flags to decide which items to skip, issues one
	 * UPDATE per remaining item, and recounts all feeds once at the end. Null or empty input does
	 * nothing. The in-memory objects are not marked as deleted.
	 */
	public void updateAllFeedItemIsDeleted(final List<FeedItem> feedItems) {
		try {
			if (feedItems != null && feedItems.size() != 0) {
				TransactionManager.callInTransaction(
						mDatabaseHelper.getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
										.getFeedItemDao();
								for (FeedItem feedItem : feedItems) {
									if (feedItem.getIsDeleted()) {
										continue;
									}
									if (feedItem.getIsStar()) {
										continue;
									}

									feedItemDao
											.updateRaw(
													"UPDATE FeedItem SET IsDeleted = 1, "
															+ "Author = NULL, "
															+ "CommentsLink = NULL, "
															+ "Description = NULL, "
															+ "EnclosureCurrentPosition = NULL, "
															+ "EnclosureDuration = NULL, "
															+ "EnclosureLength = NULL, "
															+ "EnclosureLink = NULL, "
															+ "EnclosureType = NULL, "
															+ "Title = '', "
															+ "Thumbnail = NULL, "
															+ "Snippet = NULL, "
															+ "Link = NULL, "
															+ "Article = NULL "
															+ "WHERE FeedItemId = "
															+ feedItem
																	.getFeedItemId());
								}

								innerSyncFeedCount();

								return null;
							}
						});
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Marks every item read, according to the keep-starred-unread setting.
	 */
	public void updateAllFeedItemIsRead() {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							Dao<Feed, Long> feedDao = mDatabaseHelper
									.getFeedDao();

							// With keep-starred-unread on, starred items stay unread, so the
							// counts must be recomputed. Otherwise every item becomes read, and
							// UnreadCount can be set to 0 directly without a recount.
							if (mApplicationContext.SettingManager
									.getDisplayKeepStarredUnread()) {
								// ReadDate is stored as Unix seconds from SQLite's
								// strftime('%s','now'), unlike the millisecond values used for the
								// PubDate cutoffs.
								feedItemDao
										.updateRaw("UPDATE FeedItem SET IsRead = 1, ReadDate = strftime('%s','now') WHERE IsStar = 0");
								innerSyncFeedCount();
							} else {
								feedItemDao
										.updateRaw("UPDATE FeedItem SET IsRead = 1, ReadDate = strftime('%s','now')");
								feedDao.updateRaw("UPDATE Feed SET UnreadCount = 0");
							}
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Same as the parameterless overload, for one feed. Only that feed's counts are touched in
	 * either branch.
	 */
	public void updateAllFeedItemIsRead(final long feedId) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							Dao<Feed, Long> feedDao = mDatabaseHelper
									.getFeedDao();
							if (mApplicationContext.SettingManager
									.getDisplayKeepStarredUnread()) {
								feedItemDao
										.updateRaw("UPDATE FeedItem SET IsRead = 1, ReadDate = strftime('%s','now') WHERE IsStar = 0 AND FeedId = "
												+ feedId);
								innerSyncFeedCount(feedId);
							} else {
								feedItemDao
										.updateRaw("UPDATE FeedItem SET IsRead = 1, ReadDate = strftime('%s','now') WHERE FeedId = "
												+ feedId);
								feedDao.updateRaw("UPDATE Feed SET UnreadCount = 0 WHERE FeedId = "
										+ feedId);
							}
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Works from category.getFeeds() in memory. If it returns null, nothing is updated and no
	 * recount runs.
	 */
	public void updateAllFeedItemIsRead(final Category category) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							if (category.getFeeds() != null) {
								for (Feed feed : category.getFeeds()) {
									// Skips feeds whose in-memory counts show no items, which
									// saves an UPDATE for each empty feed.
									if (feed.getTotalCount() <= 0 && feed.getUnreadCount() <= 0) {
										continue;
									}
									
									if (mApplicationContext.SettingManager
											.getDisplayKeepStarredUnread()) {
										feedItemDao
												.updateRaw("UPDATE FeedItem SET IsRead = 1, ReadDate = strftime('%s','now') WHERE IsStar = 0 AND FeedId = "
														+ feed.getFeedId());
									} else {
										feedItemDao
												.updateRaw("UPDATE FeedItem SET IsRead = 1, ReadDate = strftime('%s','now') WHERE FeedId = "
														+ feed.getFeedId());
									}
								}

								// Recounts every feed, not just those in this category.
								innerSyncFeedCount();
							}

							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Marks each listed item read with its own UPDATE and recounts all feeds once. Null or empty
	 * input does nothing.
	 */
	public void updateAllFeedItemIsRead(final List<FeedItem> feedItems) {
		try {
			if (feedItems != null && feedItems.size() != 0) {
				TransactionManager.callInTransaction(
						mDatabaseHelper.getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
										.getFeedItemDao();

								for (FeedItem feedItem : feedItems) {
									// Starred items are skipped only when keep-starred-unread is
									// on. The setting is read again for each item.
									if (mApplicationContext.SettingManager
											.getDisplayKeepStarredUnread()
											&& feedItem.getIsStar()) {
										continue;
									}
									feedItemDao
											.updateRaw(
													"UPDATE FeedItem SET IsRead = 1, ReadDate = strftime('%s','now') WHERE FeedItemId = "
															+ feedItem
																	.getFeedItemId());
									// Keeps the caller's objects in step with the database; the
									// overload taking a boolean value does not do this.
									feedItem.setIsRead(true);
								}

								innerSyncFeedCount();

								return null;
							}
						});
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Soft-deletes every read, non-starred item and recounts all feeds in the same transaction.
	 */
	public void updateAllReadFeedItemIsDeleted() {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw("UPDATE FeedItem SET IsDeleted = 1, "
											+ "Author = NULL, "
											+ "CommentsLink = NULL, "
											+ "Description = NULL, "
											+ "EnclosureCurrentPosition = NULL, "
											+ "EnclosureDuration = NULL, "
											+ "EnclosureLength = NULL, "
											+ "EnclosureLink = NULL, "
											+ "EnclosureType = NULL, "
											+ "Title = '', "
											+ "Thumbnail = NULL, "
											+ "Snippet = NULL, "
											+ "Link = NULL, "
											+ "Article = NULL "
											+ "WHERE IsStar = 0 AND IsRead = 1");

							innerSyncFeedCount();

							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Soft-deletes only items whose in-memory state is read, not deleted and not starred. Those
	 * objects are marked deleted, and all feeds are recounted once.
	 */
	public void updateAllReadFeedItemIsDeleted(final List<FeedItem> feedItems) {
		try {
			if (feedItems != null && feedItems.size() != 0) {
				TransactionManager.callInTransaction(
						mDatabaseHelper.getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
										.getFeedItemDao();

								for (FeedItem feedItem : feedItems) {
									if (feedItem.getIsDeleted()) {
										continue;
									}
									if (feedItem.getIsStar()) {
										continue;
									}
									if (feedItem.getIsRead()) {
										feedItemDao
												.updateRaw(
														"UPDATE FeedItem SET IsDeleted = 1, "
																+ "Author = NULL, "
																+ "CommentsLink = NULL, "
																+ "Description = NULL, "
																+ "EnclosureCurrentPosition = NULL, "
																+ "EnclosureDuration = NULL, "
																+ "EnclosureLength = NULL, "
																+ "EnclosureLink = NULL, "
																+ "EnclosureType = NULL, "
																+ "Title = '', "
																+ "Thumbnail = NULL, "
																+ "Snippet = NULL, "
																+ "Link = NULL, "
																+ "Article = NULL "
																+ "WHERE FeedItemId = "
																+ feedItem
																		.getFeedItemId());

										feedItem.setIsDeleted(true);
									}
								}

								innerSyncFeedCount();

								return null;
							}
						});
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Returns false unless exactly one row was updated, or on a SQL error.
	 */
	public boolean updateCategory(Category category) {
		boolean result = true;
		try {
			Dao<Category, Long> categoryDao = mDatabaseHelper
					.getCategoryDao();
			if (categoryDao.update(category) != 1)
				result = false;
		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
			result = false;
		}

		return result;
	}

	/**
	 * Full-row update of the feed by its id. Returns false unless exactly one row changed.
	 */
	public boolean updateFeed(Feed feed) {
		boolean result = true;
		try {
			Dao<Feed, Long> feedDao = mDatabaseHelper
					.getFeedDao();
			if (feedDao.update(feed) != 1)
				result = false;

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
			result = false;
		}

		return result;
	}

	/**
	 * Writes only the Position column for rows with this WidgetId. The result is false unless
	 * exactly one row changed, so a missing widget and a WidgetId shared by several rows both
	 * report false.
	 */
	public boolean updateWidget(Widget widget) {
		boolean result = true;
		try {
			Dao<Widget, Long> widgetDao = mDatabaseHelper
					.getWidgetDao();
			UpdateBuilder<Widget, Long> updateBuilder = widgetDao
					.updateBuilder();
			updateBuilder.where().eq("WidgetId", widget.getWidgetId());
			updateBuilder.updateColumnValue("Position", widget.getPosition());
			if (widgetDao.update(updateBuilder.prepare()) != 1)
				result = false;

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
			result = false;
		}

		return result;
	}

	/**
	 * Sets IsDeleted to value for a feed's non-starred items. Whatever value is, their text, link
	 * and thumbnail columns are set to empty strings, while Title and enclosure metadata are left
	 * unchanged. That feed is then recounted.
	 */
	public void updateFeedIsDeleted(final long feedId, final boolean value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							// Booleans are bound as the strings 1 and 0, matching the 1 and 0
							// tests used throughout the raw SQL in this class.
							String isDeleted = "1";
							if (!value) {
								isDeleted = "0";
							}

							feedItemDao
									.updateRaw(
											"UPDATE FeedItem SET IsDeleted = ?, "
													+ "Article = '', "
													+ "Description = '', "
													+ "Snippet = '', "
													+ "Link = '', "
													+ "Author = '', "
													+ "CommentsLink = '', "
													+ "EnclosureLink = '', "
													+ "Thumbnail = '' "
													+ "WHERE FeedId = ? "
													+ "AND IsStar = 0",
											isDeleted, String.valueOf(feedId));
							innerSyncFeedCount(feedId);
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	public void updateFeedIsRead(final long feedId, final boolean value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							String isRead = "1";
							if (!value) {
								isRead = "0";
							}
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();

							// Starred condition
							String where = "";
							// The extra condition is appended to each WHERE clause below, so when
							// keep-starred-unread is on it narrows every branch.
							if (mApplicationContext.SettingManager
									.getDisplayKeepStarredUnread()) {
								where = " AND IsStar = 0 ";
							}

							// Same id mapping as updateAllFeedItemArticleStatus. A real feed
							// recounts only itself, while the virtual lists can span feeds and
							// recount all of them.
							if (feedId >= 0L) {
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET IsRead = ?, ReadDate = strftime('%s','now') WHERE FeedId = ?"
														+ where, isRead,
												String.valueOf(feedId));
								innerSyncFeedCount(feedId);
							} else if (feedId == -1L) {
								// last 24 hours
								Date now = new Date();
								long last = now.getTime() - 86400000L;
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET IsRead = ?, ReadDate = strftime('%s','now') WHERE PubDate > ?"
														+ where, isRead, String
														.valueOf(last));
								innerSyncFeedCount();
							} else if (feedId == -2L) {
								// unread
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET IsRead = ?, ReadDate = strftime('%s','now') WHERE IsRead = 0"
														+ where, isRead);
								innerSyncFeedCount();
							} else if (feedId == -3L) {
								// star
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET IsRead = ?, ReadDate = strftime('%s','now') WHERE IsStar = 1"
														+ where, isRead);
								innerSyncFeedCount();
							} else if (feedId == -4L) {
								// podcast
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET IsRead = ?, ReadDate = strftime('%s','now') WHERE EnclosureLink IS NOT NULL"
														+ where, isRead);
								innerSyncFeedCount();
							}

							return null;
						}

					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Stores the downloaded article text and sets DownloadCompleted in one statement, so the
	 * content and the status change together.
	 */
	public void updateFeedItemArticle(final FeedItem feedItem,
			final String value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw(
											"UPDATE FeedItem SET Article = ?, ArticleStatus = ? WHERE FeedItemId = ?",
											value,
											FeedItem.ArticleStatusEnum.DownloadCompleted
													.toString(), String
													.valueOf(feedItem
															.getFeedItemId()));
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Sets one item's ArticleStatus from the enum's string form. Counts do not depend on it, so no
	 * recount follows.
	 */
	public void updateFeedItemArticleStatus(final Long feedItemId,
			final FeedItem.ArticleStatusEnum value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw(
											"UPDATE FeedItem SET ArticleStatus = ? "
													+ "WHERE FeedItemId = ?",
											value.toString(), String
													.valueOf(feedItemId));
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * value is converted with toString before binding. A null value throws inside the Callable,
	 * and the exception is logged by the outer catch with the row unchanged.
	 */
	public void updateFeedItemEnclosureCurrentPosition(final Long feedItemId,
			final Integer value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw(
											"UPDATE FeedItem SET EnclosureCurrentPosition = ? "
													+ "WHERE FeedItemId = ?",
											value.toString(), String
													.valueOf(feedItemId));
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Same pattern as the position update, for EnclosureDuration.
	 */
	public void updateFeedItemEnclosureDuration(final Long feedItemId,
			final Integer value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw(
											"UPDATE FeedItem SET EnclosureDuration = ? "
													+ "WHERE FeedItemId = ?",
											value.toString(), String
													.valueOf(feedItemId));
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Same pattern, for EnclosureLength.
	 */
	public void updateFeedItemEnclosureLength(final Long feedItemId,
			final Integer value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw(
											"UPDATE FeedItem SET EnclosureLength = ? "
													+ "WHERE FeedItemId = ?",
											value.toString(), String
													.valueOf(feedItemId));
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Sets one item's EnclosureStatus. The pending-enclosure queries read this column.
	 */
	public void updateFeedItemEnclosureStatus(final Long feedItemId,
			final FeedItem.EnclosureStatusEnum value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw(
											"UPDATE FeedItem SET EnclosureStatus = ? "
													+ "WHERE FeedItemId = ?",
											value.toString(), String
													.valueOf(feedItemId));
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Sets EnclosureStatus on the items of every feed in the category, except items already
	 * DownloadCompleted. Membership is decided only by Feed.CategoryId.
	 */
	public void updateAllCategoryEnclosureStatus(final Category category,
			final FeedItem.EnclosureStatusEnum enclosureStatusEnum) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw(
											"UPDATE FeedItem SET EnclosureStatus = ? WHERE FeedId IN ("
													+ "SELECT FeedId FROM Feed WHERE CategoryId = ?)"
													+ " AND EnclosureStatus <> ?",
											enclosureStatusEnum.toString(),
											String.valueOf(category
													.getCategoryId()),
											FeedItem.EnclosureStatusEnum.DownloadCompleted
													.toString());

							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	public void updateAllFeedItemEnclosureStatus(final Feed feed,
			final FeedItem.EnclosureStatusEnum enclosureStatusEnum) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							// Every branch also requires EnclosureLink IS NOT NULL, so items
							// without an enclosure keep their status. The negative ids mean the
							// same as in updateAllFeedItemArticleStatus.
							if (feed.getFeedId() >= 0L) {
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET EnclosureStatus = ? WHERE FeedId = ? AND EnclosureStatus <> ? AND EnclosureLink IS NOT NULL",
												enclosureStatusEnum.toString(),
												String.valueOf(feed.getFeedId()),
												FeedItem.EnclosureStatusEnum.DownloadCompleted
														.toString());
							} else if (feed.getFeedId() == -1L) {
								// Get time 24 hours ago
								Date now = new Date();
								long last = now.getTime() - 86400000L;
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET EnclosureStatus = ? WHERE EnclosureStatus <> ? AND PubDate > ? AND EnclosureLink IS NOT NULL",
												enclosureStatusEnum.toString(),
												FeedItem.EnclosureStatusEnum.DownloadCompleted
														.toString(), String
														.valueOf(last));

							} else if (feed.getFeedId() == -2L) {
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET EnclosureStatus = ? WHERE EnclosureStatus <> ? AND IsRead = 0 AND EnclosureLink IS NOT NULL",
												enclosureStatusEnum.toString(),
												FeedItem.EnclosureStatusEnum.DownloadCompleted
														.toString());
							} else if (feed.getFeedId() == -3L) {
								// starred
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET EnclosureStatus = ? WHERE EnclosureStatus <> ? AND IsStar = 1 AND EnclosureLink IS NOT NULL",
												enclosureStatusEnum.toString(),
												FeedItem.EnclosureStatusEnum.DownloadCompleted
														.toString());
							} else if (feed.getFeedId() == -4L) {
								// podcast
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET EnclosureStatus = ? WHERE EnclosureStatus <> ? AND EnclosureLink IS NOT NULL",
												enclosureStatusEnum.toString(),
												FeedItem.EnclosureStatusEnum.DownloadCompleted
														.toString());
							}

							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Changes only the flag and leaves the content columns intact, so setting it back to false
	 * restores a complete item. feedItem.getFeed() must be set, because its id drives the recount.
	 */
	public void updateFeedItemIsDeleted(final FeedItem feedItem,
			final boolean value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							String isDeleted = "1";
							if (!value) {
								isDeleted = "0";
							}
							feedItemDao.updateRaw(
									"UPDATE FeedItem SET IsDeleted = ? "
											+ "WHERE FeedItemId = ?", isDeleted,
									String.valueOf(feedItem.getFeedItemId()));

							// sync feed count
							innerSyncFeedCount(feedItem.getFeed().getFeedId());

							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Counts ignore IsQueued, so no recount follows.
	 */
	public void updateFeedItemIsQueued(final FeedItem feedItem,
			final boolean value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							String isQueued = "1";
							if (!value) {
								isQueued = "0";
							}
							feedItemDao.updateRaw(
									"UPDATE FeedItem SET IsQueued = ? "
											+ "WHERE FeedItemId = ?", isQueued,
									String.valueOf(feedItem.getFeedItemId()));
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Sets the read flag and ReadDate for one item, then recounts its feed. The item's getFeed()
	 * must be non-null.
	 */
	public void updateFeedItemIsRead(final FeedItem feedItem,
			final boolean value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							String isRead = "1";
							if (!value) {
								isRead = "0";
							}
							feedItemDao
									.updateRaw(
											"UPDATE FeedItem SET IsRead = ?, ReadDate = strftime('%s','now') "
													+ "WHERE FeedItemId = ?",
											isRead, String.valueOf(feedItem
													.getFeedItemId()));

							// sync feed count
							innerSyncFeedCount(feedItem.getFeed().getFeedId());

							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Recounts all feeds once, since the items may belong to different feeds. The in-memory IsRead
	 * flags are left unchanged.
	 */
	public void updateFeedItemIsRead(final List<FeedItem> feedItems,
			final boolean value) {
		try {
			if (feedItems != null && feedItems.size() != 0) {
				TransactionManager.callInTransaction(
						mDatabaseHelper.getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
										.getFeedItemDao();
								String isRead = "1";
								if (!value) {
									isRead = "0";
								}

								for (FeedItem feedItem : feedItems) {
									if (mApplicationContext.SettingManager
											.getDisplayKeepStarredUnread()
											&& feedItem.getIsStar()) {
										continue;
									}
									feedItemDao
											.updateRaw(
													"UPDATE FeedItem SET IsRead = ?, ReadDate = strftime('%s','now') WHERE FeedItemId = ?",
													isRead,
													String.valueOf(feedItem
															.getFeedItemId()));
								}

								innerSyncFeedCount();

								return null;
							}
						});
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * The counts depend only on IsRead and IsDeleted, so changing IsStar needs no recount.
	 */
	public void updateFeedItemIsStar(final long feedItemId, final boolean value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							String isStar = "1";
							if (!value) {
								isStar = "0";
							}
							feedItemDao.updateRaw(
									"UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?",
									isStar, String.valueOf(feedItemId));
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Stores each item's in-memory QueueOrder, which the UserDefined playlist sort reads in
	 * ascending order. A null list throws inside the transaction and is logged.
	 */
	public void updateFeedItemQueueOrder(final List<FeedItem> feedItems) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();

							for (FeedItem feedItem : feedItems) {
								feedItemDao
										.updateRaw(
												"UPDATE FeedItem SET QueueOrder = ? WHERE FeedItemId = ?",
												String.valueOf(feedItem
														.getQueueOrder()),
												String.valueOf(feedItem
														.getFeedItemId()));
							}
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Writes one item's Thumbnail. A null value is bound as is.
	 */
	public void updateFeedItemThumbnail(final Long feedItemId, final String value) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();
							feedItemDao
									.updateRaw(
											"UPDATE FeedItem SET Thumbnail = ? WHERE FeedItemId = ?",
											value, String.valueOf(feedItemId));
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Full-row update by id. Returns false unless exactly one row changed.
	 */
	public boolean updateFileCache(FileCache fileCache) {
		boolean result = true;
		try {
			Dao<FileCache, Long> fileCacheDao = mDatabaseHelper
					.getFileCacheDao();
			if (fileCacheDao.update(fileCache) != 1)
				result = false;

		} catch (SQLException ex) {
			LoggingHelper.logError(ex);
			result = false;
		}

		return result;
	}

	/**
	 * Update counts are ignored, so records that no longer exist are skipped without notice. A SQL
	 * error rolls back every update in the list.
	 */
	public void updateFileCaches(final List<FileCache> fileCaches) {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FileCache, Long> fileCacheDao = mDatabaseHelper
									.getFileCacheDao();
							for (FileCache fileCache : fileCaches) {
								fileCacheDao.update(fileCache);
							}
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	public void updateThumbnails(final List<FeedItem> feedItems) {
		try {
			if (feedItems != null && feedItems.size() != 0) {
				TransactionManager.callInTransaction(
						mDatabaseHelper.getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
										.getFeedItemDao();
								for (FeedItem feedItem : feedItems) {
									// Items with a null thumbnail are skipped, so this method
									// never clears a stored thumbnail.
									if (feedItem.getThumbnail() != null) {
										feedItemDao
												.updateRaw(
														"UPDATE FeedItem SET Thumbnail = ? "
																+ "WHERE FeedItemId = ?",
														feedItem.getThumbnail(),
														String.valueOf(feedItem
																.getFeedItemId()));
									}
								}

								return null;
							}
						});
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Adds AND IsRead = 0 to an existing Where when the auto-hide setting is on. The Where must
	 * already hold a condition for and() to join. An error is logged, and the query then goes
	 * ahead without the filter.
	 */
	private void applyAutoHideRead(Where<FeedItem, Long> where) {
		if (mApplicationContext.SettingManager.getDisplayAutoHideRead()) {
			try {
				where.and().eq("IsRead", false);
			} catch (SQLException e) {
				LoggingHelper.logError(e);
			}
		}
	}

	/**
	 * Sets ORDER BY from the sort setting. When keep-star-top is on, IsStar DESC goes first, so
	 * starred rows (1) come before the rest. PubDate DESC breaks ties for the read-state and title
	 * sorts. A setting that matches no case leaves the query unordered.
	 */
	private void applyArticleOrderBy(QueryBuilder<FeedItem, Long> queryBuilder) {
		if (mApplicationContext.SettingManager.getDisplayKeepStarTop()) {
			switch (mApplicationContext.SettingManager
					.getDisplaySortArticleBy()) {
			case UnreadFirst:
				queryBuilder.orderByRaw("IsStar DESC, IsRead ASC, PubDate DESC");
				break;
			case ReadFirst:
				queryBuilder
						.orderByRaw("IsStar DESC, IsRead DESC, PubDate DESC");
				break;
			case PubDateAscending:
				queryBuilder.orderByRaw("IsStar DESC, PubDate ASC");
				break;
			case PubDateDescending:
				queryBuilder.orderByRaw("IsStar DESC, PubDate DESC");
				break;
			case Title:
				queryBuilder.orderByRaw("IsStar DESC, Title ASC, PubDate DESC");
				break;
			case DownloadDateAscending:
				queryBuilder.orderByRaw("IsStar DESC, CreatedDate ASC");
				break;
			case DownloadDateDescending:
				queryBuilder.orderByRaw("IsStar DESC, CreatedDate DESC");
				break;
			default:
				break;
			}
		} else {
			switch (mApplicationContext.SettingManager
					.getDisplaySortArticleBy()) {
			case UnreadFirst:
				queryBuilder.orderByRaw("IsRead ASC, PubDate DESC");
				break;
			case ReadFirst:
				queryBuilder.orderByRaw("IsRead DESC, PubDate DESC");
				break;
			case PubDateAscending:
				queryBuilder.orderByRaw("PubDate ASC");
				break;
			case PubDateDescending:
				queryBuilder.orderByRaw("PubDate DESC");
				break;
			case Title:
				queryBuilder.orderByRaw("Title ASC, PubDate DESC");
				break;
			case DownloadDateAscending:
				queryBuilder.orderByRaw("CreatedDate ASC");
				break;
			case DownloadDateDescending:
				queryBuilder.orderByRaw("CreatedDate DESC");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Playlist ordering. UserDefined follows QueueOrder, and the other options mirror the article
	 * sorts without the starred-first rule.
	 */
	private void applyPlaylistOrderBy(QueryBuilder<FeedItem, Long> queryBuilder) {
		switch (mApplicationContext.SettingManager.getMediaSortPlaylistBy()) {
		case UserDefined:
			queryBuilder.orderByRaw("QueueOrder ASC");
			break;
		case PubDateAscending:
			queryBuilder.orderByRaw("PubDate ASC");
			break;
		case PubDateDescending:
			queryBuilder.orderByRaw("PubDate DESC");
			break;
		case Title:
			queryBuilder.orderByRaw("Title ASC, PubDate DESC");
			break;
		case DownloadDateAscending:
			queryBuilder.orderByRaw("CreatedDate ASC");
			break;
		case DownloadDateDescending:
			queryBuilder.orderByRaw("CreatedDate DESC");
			break;
		default:
			break;
		}

	}

	/**
	 * Recomputes UnreadCount and TotalCount for every feed with correlated subqueries that ignore
	 * soft-deleted items; a feed with no live items gets 0. It throws instead of catching, so when
	 * called inside a caller's Callable, a failure rolls back that whole transaction.
	 */
	private void innerSyncFeedCount() throws SQLException {
		Dao<Feed, Long> feedDao = mDatabaseHelper
				.getFeedDao();
		feedDao.updateRaw("UPDATE Feed SET UnreadCount = (SELECT COUNT(1) FROM FeedItem "
				+ "WHERE FeedItem.FeedId = Feed.FeedId and IsRead = 0 and IsDeleted = 0), "
				+ "TotalCount = (SELECT COUNT(1) FROM FeedItem WHERE FeedItem.FeedId = Feed.FeedId AND IsDeleted = 0)");
	}

	/**
	 * Same for one feed. The id is bound three times, once for each placeholder in the order they
	 * appear.
	 */
	private void innerSyncFeedCount(long feedId) throws SQLException {
		Dao<Feed, Long> feedDao = mDatabaseHelper
				.getFeedDao();
		feedDao.updateRaw("UPDATE Feed SET UnreadCount = (SELECT COUNT(1) FROM FeedItem "
				+ "WHERE FeedId = ? and IsRead = 0 and IsDeleted = 0), "
				+ "TotalCount = (SELECT COUNT(1) FROM FeedItem WHERE FeedId = ? AND IsDeleted = 0) "
				+ "WHERE FeedId = ?", String.valueOf(feedId),
				String.valueOf(feedId), String.valueOf(feedId));
	}

	/**
	 * Recounts only the feeds whose CategoryId matches. The per-feed subqueries are the same as in
	 * the all-feed form.
	 */
	private void innerSyncCategoryFeedCount(long categoryId)
			throws SQLException {
		Dao<Feed, Long> feedDao = mDatabaseHelper
				.getFeedDao();
		feedDao.updateRaw("UPDATE Feed SET UnreadCount = (SELECT COUNT(1) FROM FeedItem "
				+ "WHERE FeedItem.FeedId = Feed.FeedId and IsRead = 0 and IsDeleted = 0), "
				+ "TotalCount = (SELECT COUNT(1) FROM FeedItem WHERE FeedItem.FeedId = Feed.FeedId AND IsDeleted = 0) "
				+ "WHERE CategoryId = ?", String.valueOf(categoryId));
	}

	/**
	 * Copies data from an older database file into the current tables by attaching it as V2DB,
	 * then moves old podcast files and rebuilds the cache records. It is not wrapped in a
	 * transaction. A failure attaching the file or copying categories and feeds aborts the
	 * upgrade, while the later steps log their own errors and let the rest continue.
	 */
	public void upgradeRssDemonV2(File dbFile) {
		try {
			Dao<Feed, Long> feedDao = mDatabaseHelper.getFeedDao();
			String dbPath = dbFile.getAbsolutePath();
			// The absolute path is placed inside single quotes in the SQL text.
			feedDao.executeRaw("attach database '" + dbPath + "' as V2DB");

			// CategoryId 0 is skipped because that id is the default category here. Order is
			// quoted as a column name because ORDER is an SQL keyword. The feed copy maps FeedUrl
			// to Link, Link to WebLink, and the single IsPrefetch flag to both download flags.
			try {
				// Category
				feedDao.executeRaw("INSERT INTO Category (CategoryId, Name, 'Order', IsExpand) SELECT CategoryId, Name, [Order], IsExpand FROM V2DB.Category WHERE V2DB.Category.CategoryId > 0;");

				// Feed
				feedDao.executeRaw("INSERT INTO Feed (FeedId, CategoryId, Title, Link, IsSkipAutoUpdate, HttpAuthUserName, HttpAuthPassword, IsDownloadNewArticle, IsDownloadNewEnclosure, PubDate, TotalCount, UnreadCount, WebLink) "
						+ "SELECT FeedId, CategoryId, Title, FeedUrl, IsSkipAutoUpdate, AuthUserName, AuthPassword, IsPrefetch, IsPrefetch, PubDate, CountTotal, CountUnread, Link FROM V2DB.Feed;");
			} catch (SQLException ex) {
				// The later steps need both copies and are skipped, but V2DB is detached first.
				feedDao.executeRaw("DETACH database V2DB");
				// Rethrown so the outer catch logs it. The item, podcast and cache steps below are
				// skipped.
				throw ex;
			}

			// FeedItem
			try {
				// CreatedDate is set to the current time and Key is built as Title||Link. In
				// SQLite that concatenation is NULL when either part is NULL.
				feedDao.executeRaw("INSERT INTO FeedItem (FeedItemId, FeedId, CommentsLink, Description, EnclosureDuration, EnclosureLength, EnclosureLink, EnclosureType, Title, Snippet, PubDate, Link, IsStar, IsRead, IsDeleted, CreatedDate, 'Key') "
						+ "SELECT FeedItemId, FeedId, CommentsLink, Description, EnclosureDuration, EnclosureLength, EnclosureLink, EnclosureType, Title, Snippet, PubDate, Link, IsStar, IsRead, IsDeleted, strftime('%s','now'), Title||Link FROM V2DB.FeedItem;");

				// ArticleStatus = DownloadPending for feeds that download new articles
				feedDao.executeRaw("UPDATE FeedItem SET ArticleStatus = 'DownloadPending' WHERE FeedId IN ("
						+ "SELECT FeedId FROM Feed WHERE IsDownloadNewArticle = 1);");
				// Items marked downloaded in the old file become DownloadCompleted, matched by the
				// FeedItemId values copied above.
				feedDao.executeRaw("UPDATE FeedItem SET EnclosureStatus = 'DownloadCompleted' WHERE FeedItemId IN ("
						+ "SELECT FeedItemId FROM V2DB.FeedItem WHERE IsPodcastDownloaded = 1);");
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			} catch (Error err) {
				LoggingHelper.logError(err);
			}
			// Move existing podcast files to the new directory
			try {
				String sdCardPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();

				// Fixed source folder on external storage. The destination is built from the
				// configured application folder.
				String srcPodcastPath = sdCardPath + "/AcmeApps/Cache/Podcast";
				String dstPodcastPath = sdCardPath + "/"
						+ mApplicationContext.ConfigManager.getApplicationFolder()
						+ "/cache/Podcast";

				File srcPodcastFile = new File(srcPodcastPath);
				File dstPodcastFile = new File(dstPodcastPath);

				// Move folder
				IOHelper.moveDirectory(srcPodcastFile, dstPodcastFile);

			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			} catch (Error err) {
				LoggingHelper.logError(err);
			}

			// FileCache
			try {
				List<FeedItem> feedItems = getFeedItems();
				// Runs after the item copy, so every migrated item, soft-deleted ones included,
				// reaches SyncManager.extractFileCache.
				mApplicationContext.SyncManager.extractFileCache(feedItems);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			} catch (Error err) {
				LoggingHelper.logError(err);
			}

			// The inner steps catch their own errors, so this is reached unless the attach or the
			// category or feed copy threw; a failed copy has detached V2DB above.
			feedDao.executeRaw("DETACH database V2DB");

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		} catch (Error err) {
			LoggingHelper.logError(err);
		}
	}

	/**
	 * The soft-deleted rows are removed outright rather than restored. Every feed's StreamHash,
	 * HTTPLastModified and HTTPETag are then set to empty strings. No recount is needed, because
	 * the counts already excluded the deleted rows.
	 */
	public void undeleteAll() {
		try {
			TransactionManager.callInTransaction(
					mDatabaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
									.getFeedItemDao();

							feedItemDao
									.updateRaw("DELETE FROM FeedItem WHERE IsDeleted = 1");
							// Runs through the FeedItem DAO, but the SQL targets the Feed table.
							feedItemDao
									.updateRaw("UPDATE Feed SET StreamHash = '', HTTPLastModified = '', HTTPETag = ''");
							return null;
						}
					});
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Same as undeleteAll, for one feed. A null id does nothing.
	 */
	public void undeleteAll(final Long feedId) {
		try {
			if (feedId != null) {
				TransactionManager.callInTransaction(
						mDatabaseHelper.getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								Dao<FeedItem, Long> feedItemDao = mDatabaseHelper
										.getFeedItemDao();

								feedItemDao
										.updateRaw(
												"DELETE FROM FeedItem WHERE IsDeleted = 1 AND FeedId=?",
												String.valueOf(feedId));
								feedItemDao
										.updateRaw(
												"UPDATE Feed SET StreamHash = '', HTTPLastModified = '', HTTPETag = '' WHERE FeedId=?",
												String.valueOf(feedId));
								return null;
							}
						});
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}
}
