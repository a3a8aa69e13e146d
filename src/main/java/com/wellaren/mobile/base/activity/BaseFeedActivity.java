/*
 * Shows the user's feeds in one of two modes chosen by a display setting: a flat list of feeds, or
 * an expandable list of categories that hold their feeds. A RefreshTask reads categories and feeds
 * from the data manager off the UI thread. It then merges them into the in-memory lists and
 * adapters on the UI thread, applying favorites, auto-hide of read feeds, sorting and the
 * empty-state text. Context-menu actions, title buttons and list clicks either open other screens
 * or start small AsyncTasks that change stored items and then request a refresh. Each task raises
 * a shared progress counter when it starts and lowers it when it ends. A broadcast receiver
 * registered in onResume and removed in onPause also triggers refresh, and onResume rebuilds the
 * view when the grouping setting has changed.
 */
package com.wellaren.mobile.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.activity.IService2UiReceiverActivity;
import com.wellaren.mobile.activity.ITabActivity;
import com.wellaren.mobile.activity.LatestExActivity;
import com.wellaren.mobile.activity.ManageCategoryPickerActivity;
import com.wellaren.mobile.activity.ManageCategoryPropertyActivity;
import com.wellaren.mobile.activity.ManageSourceActivity;
import com.wellaren.mobile.activity.ManageSourcePropertyActivity;
import com.wellaren.mobile.activity.PlayListActivity;
import com.wellaren.mobile.activity.PodcastExActivity;
import com.wellaren.mobile.activity.SourceItemActivity;
import com.wellaren.mobile.activity.StarExActivity;
import com.wellaren.mobile.activity.UnreadExActivity;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.data.Category;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.data.FeedItem.ArticleStatusEnum;
import com.wellaren.mobile.data.FeedItem.EnclosureStatusEnum;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.FeedListFlatAdaptor;
import com.wellaren.mobile.listadaptor.FeedListGroupAdaptor;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.receiver.Service2UiReceiver;
import com.wellaren.mobile.util.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Both list views come from the one feed layout. mIsGroupFeeds decides which list gets the
 * adapter, the click listeners and the context menu, and the menu handlers read positions in the
 * form that matches the current mode.
 */
public class BaseFeedActivity extends Activity implements IService2UiReceiverActivity, ITabActivity {

	/**
	 * Cast from getApplicationContext in onCreate. It gives access to the config, setting, data,
	 * favorite, theme and image managers used throughout, and it is protected so subclasses can
	 * read it.
	 */
	protected ApplicationContext mApplicationContext;
	/**
	 * Flat-mode adapter. It is null until the first flat-mode RefreshTask builds it, and
	 * setViewMode and nullAdapter reset it to null so the next refresh builds and attaches a new
	 * one.
	 */
	private FeedListFlatAdaptor mAdapterFlat;
	/**
	 * Group-mode adapter over mCategories. RefreshTask builds it once and afterwards only notifies
	 * it, because mCategories is changed in place.
	 */
	private FeedListGroupAdaptor mAdapterCategory;
	private ListView mListViewFlat;
	private ExpandableListView mListViewCategory;
	private TextView mEmptyTextView;
	/**
	 * True for category grouping. It is copied from the setting in onCreate, checked again in
	 * onResume, and read by RefreshTask.doInBackground to choose what to load.
	 */
	private boolean mIsGroupFeeds = false;
	/**
	 * The running refresh, or null once one has finished normally. refresh also treats a task
	 * whose status is FINISHED as idle.
	 */
	private RefreshTask mRefreshTask;
	/**
	 * Set when refresh is called while a task is running. The finishing task clears it and starts
	 * one more refresh, so many requests during one run collapse into a single follow-up.
	 */
	private boolean mIsRefreshPending = false;
	/**
	 * Categories shown by the expandable list, in display order. RefreshTask updates existing
	 * instances in place and adds or removes entries, so list positions index straight into this
	 * list.
	 */
	private List<Category> mCategories;
	/**
	 * Feeds from the last refresh. In flat mode this is also the list after auto-hide, with
	 * favorites prepended. refreshTitle sums its counts.
	 */
	private List<Feed> mFeeds;
	/**
	 * Number of running tasks that showed the progress bar. The bar hides only when this falls
	 * back to zero.
	 */
	private int mProgress = 0;
	/**
	 * Created anew on each registerBroadcastReceiver call and unregistered in onPause.
	 */
	private Service2UiReceiver mService2UiBroadcastReceiver;

	/**
	 * Drops both adapters without touching the list views. The next RefreshTask then takes its
	 * creation branch and calls setAdapter again instead of notifying the old adapter.
	 */
	@Override
	public void nullAdapter() {
		mAdapterFlat = null;
		mAdapterCategory = null;
	}

	/**
	 * Sets the chosen display language again after every configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}

	/**
	 * Finds the feed or category under the menu from the same menu info the menu was built from,
	 * then dispatches on the item id. Group items act on category and flat items act on feed. In
	 * group mode a child row gets the flat menu, so feed is set for it and category stays null;
	 * the flat-mode branch sets only feed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		Feed feed = null;
		Category category = null;
		try {
			// Stays 0 in flat mode. Only the expand and collapse items use it.
			int groupPos = 0;

			// Group mode reads a packed position from the expandable list. Flat mode reads a plain
			// adapter position.
			if (mIsGroupFeeds) {
				ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
				int type = ExpandableListView.getPackedPositionType(info.packedPosition);
				groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
				// A packed position carries the row type, the group index and the child index. For
				// a group row only the group index is used.
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					// find group and child
					feed = mCategories.get(groupPos).getFeeds().get(childPos);
				} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					// find group
					category = mCategories.get(groupPos);
				} else {
					// Rows that are neither group nor child are reported as handled, with no
					// action.
					return true;
				}
			} else {
				// Flat positions index the adapter, which has been sorted, so the adapter resolves
				// the feed.
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
				feed = mAdapterFlat.getItem(info.position);
			}

			// Each branch calls one helper and reports the item as handled. An id not listed here
			// goes to the base class.
			if (item.getItemId() == R.id.source_group_context_menu_delete_all) {
				deleteAll(category);
				result = true;
			} else if (item.getItemId() == R.id.source_group_context_menu_deletegroup) {
				deleteGroup(category);
				result = true;
			} else if (item.getItemId() == R.id.source_group_context_menu_properties) {
				showGroupProperty(category);
				result = true;
			} else if (item.getItemId() == R.id.source_group_context_menu_mark_all_read) {
				markAllRead(category);
				result = true;
			} else if (item.getItemId() == R.id.source_group_context_menu_download_article) {
				downloadArticle(category, FeedItem.ArticleStatusEnum.DownloadPending);
				result = true;
			} else if (item.getItemId() == R.id.source_group_context_menu_undownload_article) {
				downloadArticle(category, FeedItem.ArticleStatusEnum.None);
				result = true;
			} else if (item.getItemId() == R.id.source_group_context_menu_download_podcast) {
				downloadPodcast(category, FeedItem.EnclosureStatusEnum.DownloadPending);
				result = true;
			} else if (item.getItemId() == R.id.source_group_context_menu_undownload_podcast) {
				downloadPodcast(category, FeedItem.EnclosureStatusEnum.None);
				result = true;
			} else if (item.getItemId() == R.id.source_group_context_menu_expand) {
				// groupPos is the category's list position, which matches its index in mCategories
				// because the adapter is built on that list.
				expandCategory(groupPos, category);
				result = true;
			} else if (item.getItemId() == R.id.source_group_context_menu_collapse) {
				collapseCategory(groupPos, category);
				result = true;
			} else if (item.getItemId() == R.id.source_group_context_menu_pickfeeds) {
				pickFeeds(category);
				result = true;
			} else if (item.getItemId() == R.id.source_flat_context_menu_delete_feed) {
				deleteFeed(feed);
				result = true;
			} else if (item.getItemId() == R.id.source_flat_context_menu_delete_all) {
				deleteAll(feed);
				result = true;
			} else if (item.getItemId() == R.id.source_flat_context_menu_openwebsite) {
				openWebLink(feed);
				result = true;
			} else if (item.getItemId() == R.id.source_flat_context_menu_mark_all_read) {
				markAllRead(feed);
				result = true;
			} else if (item.getItemId() == R.id.source_flat_context_menu_download_article) {
				downloadArticle(feed, FeedItem.ArticleStatusEnum.DownloadPending);
				result = true;
			} else if (item.getItemId() == R.id.source_flat_context_menu_undownload_article) {
				downloadArticle(feed, FeedItem.ArticleStatusEnum.None);
				result = true;
			} else if (item.getItemId() == R.id.source_flat_context_menu_download_podcast) {
				downloadPodcast(feed, FeedItem.EnclosureStatusEnum.DownloadPending);
				result = true;
			} else if (item.getItemId() == R.id.source_flat_context_menu_undownload_podcast) {
				downloadPodcast(feed, FeedItem.EnclosureStatusEnum.None);
				result = true;
			} else if (item.getItemId() == R.id.source_flat_context_menu_properties) {
				showFeedProperties(feed);
				result = true;
			} else {
				result = super.onContextItemSelected(item);
			}
		} catch (Exception ex) {
			// Lookups use indexes from when the menu opened. If the lists changed since then, the
			// exception lands here and the base class decides the result.
			LoggingHelper.logError(ex);
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Collapses the group at this list position only when it is open, then shows the group hint.
	 * The collapse listener set in setViewMode records the new state on the category and in
	 * storage.
	 */
	private void collapseCategory(int groupPos, Category category) {
		if (mListViewCategory.isGroupExpanded(groupPos)) {
			mListViewCategory.collapseGroup(groupPos);
			Toast.makeText(this, R.string.group_hint, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Expands the group only when it is closed. The expand listener from setViewMode then stores
	 * the open state.
	 */
	private void expandCategory(int groupPos, Category category) {
		if (!mListViewCategory.isGroupExpanded(groupPos)) {
			mListViewCategory.expandGroup(groupPos);
			Toast.makeText(this, R.string.group_hint, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Inflates the menu for the pressed row, then removes items that don't apply to that row or
	 * that the config turns off. A group child and any flat row get the flat menu; a group header
	 * gets the group menu. An exception is logged and leaves whatever was built up to that point.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			if (mIsGroupFeeds) {
				ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;

				Feed feed = null;
				Category category = null;
				int type = ExpandableListView.getPackedPositionType(info.packedPosition);
				int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
				// Child rows look up the feed through mCategories with the same group and child
				// indexes the adapter shows.
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					// find group and child
					getMenuInflater().inflate(R.menu.source_flat_context_menu, menu);
					category = mCategories.get(groupPos);
					feed = category.getFeeds().get(childPos);
					// A feed with a missing or blank title is headed by its link instead.
					if (feed.getTitle() != null && !feed.getTitle().trim().equals("")) {
						menu.setHeaderTitle(feed.getTitle());
					} else {
						menu.setHeaderTitle(feed.getLink().toString());
					}
					// Feeds with negative ids, such as the -1 to -4 entries openFeed routes to
					// fixed screens, lose the delete, properties and website items.
					if (feed.getFeedId() < 0) {
						menu.removeItem(R.id.source_flat_context_menu_delete_feed);
						menu.removeItem(R.id.source_flat_context_menu_properties);
						menu.removeItem(R.id.source_flat_context_menu_openwebsite);
					}
					// The config flags can remove the same items again. Each check is independent
					// of the id check above.
					if (!mApplicationContext.ConfigManager.getIsAllowFeedProperty()) {
						menu.removeItem(R.id.source_flat_context_menu_properties);
					}
					if (!mApplicationContext.ConfigManager.getIsAllowManageSources()) {
						menu.removeItem(R.id.source_flat_context_menu_delete_feed);
					}
				} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					// find group
					getMenuInflater().inflate(R.menu.source_group_context_menu, menu);
					category = mCategories.get(groupPos);
					menu.setHeaderTitle(category.getName());
					// Ids 0 and -1 can't be deleted as groups. -1 is the category RefreshTask
					// fills from FavoriteManager, so the bulk actions on stored items are removed
					// for it as well.
					if (category.getCategoryId() == -1 || category.getCategoryId() == 0) {
						menu.removeItem(R.id.source_group_context_menu_deletegroup);
						if (category.getCategoryId() == -1) {
							menu.removeItem(R.id.source_group_context_menu_pickfeeds);
							menu.removeItem(R.id.source_group_context_menu_mark_all_read);
							menu.removeItem(R.id.source_group_context_menu_delete_all);
							menu.removeItem(R.id.source_group_context_menu_download_article);
							menu.removeItem(R.id.source_group_context_menu_undownload_article);
							menu.removeItem(R.id.source_group_context_menu_download_podcast);
							menu.removeItem(R.id.source_group_context_menu_undownload_podcast);
						}
					}
					if (!mApplicationContext.ConfigManager.getIsSupportPodcast()) {
						menu.removeItem(R.id.source_group_context_menu_download_podcast);
						menu.removeItem(R.id.source_group_context_menu_undownload_podcast);
					}
					if (!mApplicationContext.ConfigManager.getIsAllowDownloadArticle()) {
						menu.removeItem(R.id.source_group_context_menu_download_article);
						menu.removeItem(R.id.source_group_context_menu_undownload_article);
					}
					// Only one of expand and collapse stays, chosen from the flag stored on the
					// category rather than from the list view.
					if (category.getIsExpand()) {
						menu.removeItem(R.id.source_group_context_menu_expand);
					} else {
						menu.removeItem(R.id.source_group_context_menu_collapse);
					}
				}

			} else {
				// Flat rows follow the same title and negative-id rules as group children. The
				// position indexes the adapter, and the podcast and article items follow the
				// config flags.
				getMenuInflater().inflate(R.menu.source_flat_context_menu, menu);
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				Feed feed = mAdapterFlat.getItem(info.position);
				if (feed.getTitle() != null && !feed.getTitle().trim().equals("")) {
					menu.setHeaderTitle(feed.getTitle());
				} else {
					menu.setHeaderTitle(feed.getLink().toString());
				}
				if (feed.getFeedId() < 0) {
					menu.removeItem(R.id.source_flat_context_menu_delete_feed);
					menu.removeItem(R.id.source_flat_context_menu_properties);
					menu.removeItem(R.id.source_flat_context_menu_openwebsite);
				}
				if (!mApplicationContext.ConfigManager.getIsAllowFeedProperty()) {
					menu.removeItem(R.id.source_flat_context_menu_properties);
				}
				if (!mApplicationContext.ConfigManager.getIsAllowManageSources()) {
					menu.removeItem(R.id.source_flat_context_menu_delete_feed);
				}
				if (!mApplicationContext.ConfigManager.getIsSupportPodcast()) {
					menu.removeItem(R.id.source_flat_context_menu_download_podcast);
					menu.removeItem(R.id.source_flat_context_menu_undownload_podcast);
				}
				if (!mApplicationContext.ConfigManager.getIsAllowDownloadArticle()) {
					menu.removeItem(R.id.source_flat_context_menu_download_article);
					menu.removeItem(R.id.source_flat_context_menu_undownload_article);
				}
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

	}

	/**
	 * Lets the application context free memory before the base class handles the callback.
	 */
	@Override
	public void onLowMemory() {
		mApplicationContext.handleOutOfMemory();
		super.onLowMemory();
	}

	/**
	 * Any broadcast that matches the filter from registerBroadcastReceiver triggers a full reload.
	 * The intent itself is not inspected.
	 */
	@Override
	public void onService2UiBroadcastReceived(Intent intent) {
		refresh();
	}

	@Override
	public void refresh() {
		try {
			// Only one refresh runs at a time. A request that arrives while a task is running is
			// kept and runs once that task has ended, as the task may have read the data before
			// the change that asked for it.
			if (mRefreshTask == null || mRefreshTask.getStatus() == AsyncTask.Status.FINISHED) {
				mRefreshTask = new RefreshTask();
				mRefreshTask.execute();
			} else {
				mIsRefreshPending = true;
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Shows the feeds tab icon and a title with unread and total counts summed over mFeeds. Only
	 * feeds with positive ids are counted, so negative ids and 0 add nothing. Example: feeds -1 (5
	 * unread, 10 total), 3 (2, 7) and 4 (1, 4) give the suffix (3/11), unread first. An exception,
	 * for example with mFeeds still null, is only logged.
	 */
	public void refreshTitle() {
		try {
			// icon
			ImageView title_icon = (ImageView) findViewById(R.id.title_icon);
			title_icon.setImageResource(R.drawable.tab_source);

			TextView title_text = (TextView) findViewById(R.id.title_text);

			// calculate total and unread
			int total = 0;
			int unread = 0;
			String title = getString(R.string.tab_source);
			for (Feed feed : mFeeds) {
				if (feed.getFeedId() > 0) {
					total += feed.getTotalCount();
					unread += feed.getUnreadCount();
				}
			}

			title_text.setText(title + String.format(" (%d/%d)", unread, total));

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Runs DeleteAllGroupArticlesTask on the category, asking first only when the bulk-action
	 * confirmation setting is on. The dialog listener runs later on the UI thread, so the category
	 * is captured in a final local.
	 */
	private void deleteAll(Category category) {
		try {
			final Category c = category;
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						new DeleteAllGroupArticlesTask().execute(c);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};

			if (mApplicationContext.SettingManager.getDisplayConfirmBulkActions()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.delete_group));
				builder.setMessage(R.string.confirm_message).setIcon(R.drawable.exclamation).setTitle(R.string.confirm_title)
						.setPositiveButton(getString(R.string.ok), dialogClickListener)
						.setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
			} else {
				new DeleteAllGroupArticlesTask().execute(c);
			}

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Same flow for a single feed with DeleteAllTask. Without the confirmation setting the task
	 * starts at once.
	 */
	private void deleteAll(Feed feed) {
		try {
			final Feed f = feed;
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						new DeleteAllTask().execute(f);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};

			if (mApplicationContext.SettingManager.getDisplayConfirmBulkActions()) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setMessage(R.string.confirm_message).setIcon(R.drawable.exclamation).setTitle(R.string.confirm_title)
						.setPositiveButton(getString(R.string.ok), dialogClickListener)
						.setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
			} else {
				new DeleteAllTask().execute(f);
			}

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Removing a whole feed always asks for confirmation, whatever the bulk-action setting. On OK
	 * the feed is deleted in storage, then removed from the in-memory category lists and the flat
	 * adapter so the rows disappear at once. A refresh then reconciles everything else.
	 */
	private void deleteFeed(Feed feed) {
		try {
			final Feed f = feed;

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						mApplicationContext.DataManager.deleteFeed(f);
						// Matches by feed id and stops at the first category that holds that id.
						// Only categories are searched here; the flat adapter is handled just
						// below.
						if (BaseFeedActivity.this.mAdapterCategory != null && BaseFeedActivity.this.mCategories != null) {
							for (Category c : BaseFeedActivity.this.mCategories) {
								Feed adapterfeed = c.getFeedByFeedId(f.getFeedId());
								if (adapterfeed != null) {
									c.getFeeds().remove(adapterfeed);
									break;
								}
							}
						}

						if (BaseFeedActivity.this.mAdapterFlat != null) {
							Feed adapterfeed = getAdapterFlatFeedByFeedId(f.getFeedId());
							BaseFeedActivity.this.mAdapterFlat.remove(adapterfeed);
						}

						// refresh only schedules the reload, so the local removals above are what
						// the user sees until it finishes.
						refresh();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(R.string.confirm_message).setIcon(R.drawable.exclamation).setTitle(R.string.confirm_title)
					.setPositiveButton(getString(R.string.ok), dialogClickListener)
					.setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}

	}

	/**
	 * Deletes a category after confirmation, removes it from mCategories and refreshes.
	 */
	private void deleteGroup(Category category) {
		try {
			final Category c = category;
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This guard runs before the button switch. For ids 0 and -1, either button
					// shows the refusal toast and nothing is deleted; the menu already hides the
					// delete item for those ids.
					if (c.getCategoryId() == 0 || c.getCategoryId() == -1) {
						Toast.makeText(BaseFeedActivity.this.getApplicationContext(),
								BaseFeedActivity.this.getApplicationContext().getResources().getString(R.string.deny_delete_default_category),
								Toast.LENGTH_LONG).show();
						return;
					}
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						mApplicationContext.DataManager.deleteCategory(c);
						BaseFeedActivity.this.mCategories.remove(c);
						refresh();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.delete_group));
			builder.setMessage(R.string.confirm_message).setIcon(R.drawable.exclamation).setTitle(R.string.confirm_title)
					.setPositiveButton(getString(R.string.ok), dialogClickListener)
					.setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * One method serves both the download and undownload menu items: DownloadPending is passed for
	 * download and None for undownload. The task applies the status through the data manager.
	 */
	private void downloadArticle(Category category, ArticleStatusEnum articleStatus) {
		try {
			new DownloadGroupArticleTask(articleStatus).execute(category);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Feed-level counterpart that runs DownloadArticleTask with the same status values.
	 */
	private void downloadArticle(Feed feed, ArticleStatusEnum articleStatus) {
		try {
			new DownloadArticleTask(articleStatus).execute(feed);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Podcast counterpart for a category, with the enclosure status DownloadPending or None.
	 */
	private void downloadPodcast(Category category, EnclosureStatusEnum enclosureStatus) {
		try {
			new DownloadGroupEnclosureTask(enclosureStatus).execute(category);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void downloadPodcast(Feed feed, EnclosureStatusEnum enclosureStatus) {
		try {
			new DownloadEnclosureTask(enclosureStatus).execute(feed);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Linear search of the flat adapter by feed id. Returns null when the adapter doesn't exist or
	 * holds no such feed. RefreshTask calls it once per loaded feed, so that merge grows with the
	 * product of the two list sizes.
	 */
	private Feed getAdapterFlatFeedByFeedId(long feedid) {
		if (mAdapterFlat != null) {
			int count = mAdapterFlat.getCount();
			for (int i = 0; i < count; i++) {
				Feed feed = mAdapterFlat.getItem(i);
				if (feed.getFeedId() == feedid) {
					return feed;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Returns the first category with that id, or null for a null list or no match. RefreshTask
	 * uses it in both directions of its category merge.
	 */
	private Category getCategoryByCategoryId(List<Category> categories, long categoryId) {
		if (categories != null) {
			for (Category category : categories) {
				if (category.getCategoryId() == categoryId) {
					return category;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Same lookup over a plain feed list. Used to find adapter entries that no longer appear in
	 * the loaded feeds.
	 */
	private Feed getFeedByFeedId(List<Feed> feeds, long feedid) {
		if (feeds != null) {
			int count = feeds.size();
			for (int i = 0; i < count; i++) {
				Feed feed = feeds.get(i);
				if (feed.getFeedId() == feedid) {
					return feed;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Builds the feed comparator for the sort-feeds setting. Every variant except UserDefined
	 * first puts feeds with negative ids ahead of all others and treats two negative ids as equal,
	 * then compares the rest by its own key. A setting value not matched below leaves the result
	 * null, which sortFlat checks for.
	 */
	private Comparator<Feed> getSortFeedComperator() {
		Comparator<Feed> comperator = null;
		switch (mApplicationContext.SettingManager.getDisplaySortFeedBy()) {
		case PubDateAscending:
			comperator = new Comparator<Feed>() {
				@Override
				public int compare(Feed feed1, Feed feed2) {
					int result = -1;
					// Negative ids sort first: a negative feed1 against a non-negative feed2
					// returns -1 at once.
					if (feed1.getFeedId() < 0 && feed2.getFeedId() >= 0) {
						return result;
					} else if (feed1.getFeedId() >= 0 && feed2.getFeedId() < 0) {
						result = 1;
					} else if (feed1.getFeedId() < 0 && feed2.getFeedId() < 0) {
						result = 0;
					} else {
						long intFeed1 = 0;
						long intFeed2 = 0;
						// A missing publication date counts as time 0, so undated feeds come
						// before dated ones in ascending order.
						if (feed1.getPubDate() != null) {
							intFeed1 = feed1.getPubDate().getTime();
						}
						if (feed2.getPubDate() != null) {
							intFeed2 = feed2.getPubDate().getTime();
						}

						// The sign of the millisecond difference decides the order. Example: 1000
						// and 2000 give -1000, so result stays -1 and the older feed1 comes first.
						if (intFeed1 - intFeed2 == 0) {
							result = 0;
						} else if (intFeed1 - intFeed2 > 0) {
							result = 1;
						}
					}
					return result;
				}

			};
			break;
		case PubDateDescending:
			comperator = new Comparator<Feed>() {
				@Override
				public int compare(Feed feed1, Feed feed2) {
					int result = -1;
					if (feed1.getFeedId() < 0 && feed2.getFeedId() >= 0) {
						return result;
					} else if (feed1.getFeedId() >= 0 && feed2.getFeedId() < 0) {
						result = 1;
					} else if (feed1.getFeedId() < 0 && feed2.getFeedId() < 0) {
						result = 0;
					} else {
						long intFeed1 = 0;
						long intFeed2 = 0;
						if (feed1.getPubDate() != null) {
							intFeed1 = feed1.getPubDate().getTime();
						}
						if (feed2.getPubDate() != null) {
							intFeed2 = feed2.getPubDate().getTime();
						}

						// The operands are swapped for descending order. With feed1 at 1000 and
						// feed2 at 2000 the difference is 1000, result is 1, and the newer feed2
						// comes first.
						if (intFeed2 - intFeed1 == 0) {
							result = 0;
						} else if (intFeed2 - intFeed1 > 0) {
							result = 1;
						}
					}
					return result;
				}

			};
			break;
		case ReadFirst:
			comperator = new Comparator<Feed>() {
				@Override
				public int compare(Feed feed1, Feed feed2) {
					int result = -1;
					if (feed1.getFeedId() < 0 && feed2.getFeedId() >= 0) {
						return result;
					} else if (feed1.getFeedId() >= 0 && feed2.getFeedId() < 0) {
						result = 1;
					} else if (feed1.getFeedId() < 0 && feed2.getFeedId() < 0) {
						result = 0;
					} else {
						// Fewer unread items come first. Example: 2 unread against 7 gives -5, so
						// feed1 leads.
						result = (int) (feed1.getUnreadCount() - feed2.getUnreadCount());
					}
					return result;
				}
			};
			break;
		case Title:
			comperator = new Comparator<Feed>() {
				@Override
				public int compare(Feed feed1, Feed feed2) {
					int result = -1;
					if (feed1.getFeedId() < 0 && feed2.getFeedId() >= 0) {
						return result;
					} else if (feed1.getFeedId() >= 0 && feed2.getFeedId() < 0) {
						result = 1;
					} else if (feed1.getFeedId() < 0 && feed2.getFeedId() < 0) {
						result = 0;
					} else if (feed2.getTitle() == null && feed1.getTitle() != null) {
						result = 1;
					} else if (feed2.getTitle() != null && feed1.getTitle() == null) {
						result = -1;
					} else if (feed2.getTitle() == null && feed1.getTitle() == null) {
						result = 0;
					} else {
						result = feed1.getTitle().compareTo(feed2.getTitle());
					}
					return result;
				}
			};
			break;
		case UnreadFirst:
			comperator = new Comparator<Feed>() {
				@Override
				public int compare(Feed feed1, Feed feed2) {
					int result = -1;
					if (feed1.getFeedId() < 0 && feed2.getFeedId() >= 0) {
						return result;
					} else if (feed1.getFeedId() >= 0 && feed2.getFeedId() < 0) {
						result = 1;
					} else if (feed1.getFeedId() < 0 && feed2.getFeedId() < 0) {
						result = 0;
					} else {
						// More unread items come first, with the operands reversed from ReadFirst.
						// Example: feed1 with 7 against feed2 with 2 gives -5, so the feed with 7
						// leads.
						result = (int) (feed2.getUnreadCount() - feed1.getUnreadCount());
					}
					return result;
				}
			};
			break;
		case UserDefined:
			comperator = new Comparator<Feed>() {
				@Override
				public int compare(Feed feed1, Feed feed2) {
					// User order alone decides here; negative ids get no special place.
					return (feed1.getOrder() - feed2.getOrder());
				}
			};
			break;
		}
		return comperator;
	}

	/**
	 * Lowers the task counter raised by showProgress and hides the title progress bar once no task
	 * is left. Example: two tasks raise it to 2; the first hide leaves 1 with the bar visible, and
	 * the second reaches 0 and hides it. Clamping at 0 means an extra unmatched call can't make a
	 * later task's bar disappear early.
	 */
	private void hideProgress() {
		mProgress--;
		if (mProgress <= 0) {
			ProgressBar bar = (ProgressBar) findViewById(R.id.title_progress);
			bar.setVisibility(View.GONE);
			mProgress = 0;
		}
	}

	/**
	 * Shows or hides the add and podcast title buttons, each with its divider, from the config
	 * flags. The search button is left as the layout defines it.
	 */
	private void initConfig() {
		// add
		ImageView title_button_add = (ImageView) findViewById(R.id.title_button_add);
		View title_divider_add = findViewById(R.id.title_divider_add);
		if (mApplicationContext.ConfigManager.getIsAllowManageSources()) {
			title_button_add.setVisibility(View.VISIBLE);
			title_divider_add.setVisibility(View.VISIBLE);
		} else {
			title_button_add.setVisibility(View.GONE);
			title_divider_add.setVisibility(View.GONE);
		}

		// podcast
		ImageView title_button_podcast = (ImageView) findViewById(R.id.title_button_podcast);
		View title_divider_podcast = findViewById(R.id.title_divider_podcast);
		if (mApplicationContext.ConfigManager.getIsSupportPodcast()) {
			title_button_podcast.setVisibility(View.VISIBLE);
			title_divider_podcast.setVisibility(View.VISIBLE);
		} else {
			title_button_podcast.setVisibility(View.GONE);
			title_divider_podcast.setVisibility(View.GONE);
		}
	}

	/**
	 * Podcast opens the play list, and add opens source management for a result; each is wired
	 * only when the config allows it, matching the visibility set in initConfig. Search is always
	 * wired. Calling this again after a mode change replaces the earlier listeners.
	 */
	private void initEvent() {
		// podcast
		if (mApplicationContext.ConfigManager.getIsSupportPodcast()) {
			ImageView title_button_podcast = (ImageView) findViewById(R.id.title_button_podcast);
			title_button_podcast.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent(BaseFeedActivity.this, PlayListActivity.class);
					startActivity(intent);
				}
			});
		}

		// search
		ImageView title_button_search = (ImageView) findViewById(R.id.title_button_search);
		title_button_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				BaseFeedActivity.this.onSearchRequested();
			}
		});

		// add
		if (mApplicationContext.ConfigManager.getIsAllowManageSources()) {
			ImageView title_button_add = (ImageView) findViewById(R.id.title_button_add);
			title_button_add.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent(BaseFeedActivity.this, ManageSourceActivity.class);
					startActivityForResult(intent, Constants.VIEW_MANAGE_SOURCE);
				}
			});
		}
	}

	/**
	 * Runs MarkAllReadGroupArticlesTask on the category, asking first when the bulk-action
	 * confirmation setting is on.
	 */
	private void markAllRead(Category category) {
		try {
			final Category c = category;
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						new MarkAllReadGroupArticlesTask().execute(c);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};

			if (mApplicationContext.SettingManager.getDisplayConfirmBulkActions()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.delete_group));
				builder.setMessage(R.string.confirm_message).setIcon(R.drawable.exclamation).setTitle(R.string.confirm_title)
						.setPositiveButton(getString(R.string.ok), dialogClickListener)
						.setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
			} else {
				new MarkAllReadGroupArticlesTask().execute(c);
			}

		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * The single-feed version never asks for confirmation.
	 */
	private void markAllRead(Feed feed) {
		try {
			new MarkAllReadTask().execute(feed);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Routes a clicked feed by id: -1 to -4 open fixed screens, and any other id opens
	 * SourceItemActivity with the id in the feed_id extra.
	 */
	private void openFeed(Feed feed) {
		// The other launches in this class use their screens' VIEW_* request codes as well.
		if (feed.getFeedId() == -1) {
			// latest
			Intent intent = new Intent(this, LatestExActivity.class);
			this.startActivity(intent);
		} else if (feed.getFeedId() == -2) {
			// Unread
			Intent intent = new Intent(this, UnreadExActivity.class);
			this.startActivity(intent);
		} else if (feed.getFeedId() == -3) {
			// Star
			Intent intent = new Intent(this, StarExActivity.class);
			this.startActivity(intent);
		} else if (feed.getFeedId() == -4) {
			// podcast
			Intent intent = new Intent(this, PodcastExActivity.class);
			this.startActivity(intent);
		} else {
			Intent intent = new Intent(this, SourceItemActivity.class);
			intent.putExtra("feed_id", feed.getFeedId());
			this.startActivityForResult(intent, Constants.VIEW_FEEDITEM);
		}
	}

	/**
	 * Opens the feed's website in whatever app handles a view intent. A missing link, or no app to
	 * handle it, ends in the catch and is only logged.
	 */
	private void openWebLink(Feed feed) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(feed.getWebLink().toString()));
			startActivity(i);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Starts the feed picker for this category, passing its id under categoryid. The menu hides
	 * this item for the -1 category.
	 */
	private void pickFeeds(Category category) {
		Intent intent = new Intent(this, ManageCategoryPickerActivity.class);
		intent.putExtra("categoryid", category.getCategoryId());
		startActivityForResult(intent, Constants.VIEW_CATEGORY_PICKER);
	}

	/**
	 * A new receiver is made on each resume and registered for the application's service-to-UI
	 * action. onPause must unregister it: Android reports a leak for a receiver left registered
	 * and throws when unregistering one that isn't registered.
	 */
	private void registerBroadcastReceiver() {
		mService2UiBroadcastReceiver = new Service2UiReceiver(this);
		IntentFilter intentFilter = new IntentFilter(mApplicationContext.CONST_SERVICE2UI_INTENT_FILTER);
		this.registerReceiver(mService2UiBroadcastReceiver, intentFilter);
	}

	/**
	 * Points the fields at the layout's views and wires click and context-menu handling on the
	 * list for the current mode. Both adapters are cleared so the next RefreshTask attaches a
	 * fresh adapter of the right kind. In group mode, list visibility is left to RefreshTask.
	 */
	private void setViewMode() {
		mAdapterFlat = null;
		mAdapterCategory = null;

		if (mIsGroupFeeds) {
			mListViewFlat = (ListView) findViewById(R.id.feed_list_flat);
			mListViewCategory = (ExpandableListView) findViewById(R.id.feed_list_category);
			mEmptyTextView = (TextView) findViewById(R.id.feed_empty);
			mEmptyTextView.setVisibility(View.GONE);

			registerForContextMenu(mListViewCategory);
			mListViewCategory.setOnChildClickListener(new OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					boolean result = false;
					try {
						Category category = BaseFeedActivity.this.mCategories.get(groupPosition);
						Feed feed = category.getFeeds().get(childPosition);
						openFeed(feed);
						result = true;
					} catch (Exception ex) {
					}
					return result;
				}
			});
			// Tapping a group header opens the items of a category with id 0 or above, and does
			// nothing for negative ids. It always returns true, which consumes the tap so the list
			// never toggles the group; expand and collapse go through the context menu instead.
			mListViewCategory.setOnGroupClickListener(new OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					Category category = BaseFeedActivity.this.mCategories.get(groupPosition);
					if (category.getCategoryId() >= 0) {
						Intent intent = new Intent(BaseFeedActivity.this, SourceItemActivity.class);
						intent.putExtra("category_id", category.getCategoryId());
						BaseFeedActivity.this.startActivityForResult(intent, Constants.VIEW_FEEDITEM);
					}
					return true;
				}
			});
			// Stores the expanded state on the category and in storage only when it differs.
			// Because of that, syncGroupExpandCollapse opening groups to match their stored state
			// causes no writes.
			mListViewCategory.setOnGroupExpandListener(new OnGroupExpandListener() {
				@Override
				public void onGroupExpand(int groupPosition) {
					try {
						Category category = BaseFeedActivity.this.mCategories.get(groupPosition);
						if (!category.getIsExpand()) {
							category.setIsExpand(true);
							mApplicationContext.DataManager.updateCategory(category);
						}
					} catch (Exception ex) {
						LoggingHelper.logError(ex);
					}
				}
			});
			// Mirror of the expand listener for closing a group, with the same
			// write-only-on-change check.
			mListViewCategory.setOnGroupCollapseListener(new OnGroupCollapseListener() {
				@Override
				public void onGroupCollapse(int groupPosition) {
					try {
						Category category = BaseFeedActivity.this.mCategories.get(groupPosition);
						if (category.getIsExpand()) {
							category.setIsExpand(false);
							mApplicationContext.DataManager.updateCategory(category);
						}
					} catch (Exception ex) {
						LoggingHelper.logError(ex);
					}
				}
			});

		} else {
			// Flat mode hides the category list up front. RefreshTask sets the flat list's
			// visibility.
			mListViewFlat = (ListView) findViewById(R.id.feed_list_flat);
			mListViewCategory = (ExpandableListView) findViewById(R.id.feed_list_category);
			mEmptyTextView = (TextView) findViewById(R.id.feed_empty);
			mEmptyTextView.setVisibility(View.GONE);
			mListViewCategory.setVisibility(View.GONE);

			registerForContextMenu(mListViewFlat);
			mListViewFlat.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adaptor, View v, int position, long rowId) {
					try {
						Feed feed = (Feed) adaptor.getItemAtPosition(position);
						openFeed(feed);
					} catch (Exception ex) {
						LoggingHelper.logError(ex);
					}

				}
			});
		}
	}

	/**
	 * Opens the feed property editor keyed by the feed's link under source_url, not by its id.
	 */
	private void showFeedProperties(Feed feed) {
		Intent intent = new Intent(this, ManageSourcePropertyActivity.class);
		intent.putExtra("source_url", feed.getLink());
		startActivityForResult(intent, Constants.VIEW_MANAGE_SOURCE_PROPERTY);
	}

	/**
	 * Category properties are keyed by id under categoryid.
	 */
	private void showGroupProperty(Category category) {
		try {
			Intent intent = new Intent(this, ManageCategoryPropertyActivity.class);
			intent.putExtra("categoryid", category.getCategoryId());
			startActivityForResult(intent, Constants.VIEW_MANAGE_UPDATE_CATEGORY);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Counts one more running task and shows the bar. Each call pairs with one hideProgress.
	 */
	private void showProgress() {
		mProgress++;
		ProgressBar bar = (ProgressBar) findViewById(R.id.title_progress);
		bar.setVisibility(View.VISIBLE);
	}

	/**
	 * Sorts the flat adapter in place with the current feed comparator. Skipped when there is no
	 * adapter or no comparator.
	 */
	private void sortFlat() {
		try {
			if (mAdapterFlat != null) {
				Comparator<Feed> comperator = getSortFeedComperator();
				if (comperator != null) {
					mAdapterFlat.sort(comperator);
				}
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Sorts mCategories by the group-sort setting, then sorts the feeds inside each category with
	 * the feed comparator. The Title, UnreadFirst and ReadFirst comparators put categories with
	 * negative ids first; UserDefined uses the stored order alone.
	 */
	private void sortGroup() {
		try {
			if (mCategories != null) {
				Comparator<Category> comperator = null;
				switch (mApplicationContext.SettingManager.getDisplaySortGroupBy()) {
				case Title:
					comperator = new Comparator<Category>() {
						@Override
						public int compare(Category group1, Category group2) {
							int result = 0;
							// The id is checked before the names, so a category with a negative id
							// such as -1 goes ahead of named ones. If either name is null, result
							// stays 0 and the pair counts as equal.
							if ((group2.getCategoryId() < 0)) {
								return 1;
							} else if ((group1.getCategoryId() < 0)) {
								return -1;
							} else if (group2.getName() != null && group1.getName() != null) {
								result = group1.getName().compareTo(group2.getName());
							}
							return result;
						}

					};
					break;
				case UnreadFirst:
					comperator = new Comparator<Category>() {
						@Override
						public int compare(Category group1, Category group2) {
							int result = -1;
							if ((group2.getCategoryId() < 0)) {
								return 1;
							} else if ((group1.getCategoryId() < 0)) {
								return -1;
							} else {
								// More unread comes first. Example: group1 with 3 and group2 with
								// 8 give 5, so group2 leads.
								result = (int) (group2.getUnreadCount() - group1.getUnreadCount());
							}
							return result;
						}
					};
					break;
				case ReadFirst:
					comperator = new Comparator<Category>() {
						@Override
						public int compare(Category group1, Category group2) {
							int result = -1;
							if ((group2.getCategoryId() < 0)) {
								return 1;
							} else if ((group1.getCategoryId() < 0)) {
								return -1;
							} else {
								// Fewer unread comes first, the reverse of UnreadFirst.
								result = (int) (group1.getUnreadCount() - group2.getUnreadCount());
							}
							return result;
						}
					};
					break;
				case UserDefined:
					comperator = new Comparator<Category>() {
						@Override
						public int compare(Category group1, Category group2) {
							return group1.getOrder() - group2.getOrder();
						}
					};
					break;
				}
				// An unmatched setting leaves the categories in their loaded order.
				if (comperator != null) {
					Collections.sort(mCategories, comperator);
				}

				// Feeds inside each category are sorted whatever the group setting is, including
				// the favorites list of category -1.
				Comparator<Feed> comperatorFeed = getSortFeedComperator();
				for (Category category : mCategories) {
					if (category.getFeeds() != null) {
						Collections.sort(category.getFeeds(), comperatorFeed);
					}
				}
			}
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Expands or collapses each list group by index to match its category's stored flag. It must
	 * run after sortGroup and after the adapter holds the current mCategories. The expand and
	 * collapse listeners then see no change and write nothing.
	 */
	private void syncGroupExpandCollapse() {
		if (mListViewCategory != null && mCategories != null) {
			for (int i = 0; i < mCategories.size(); i++) {
				Category category = mCategories.get(i);
				if (category.getIsExpand()) {
					if (!mListViewCategory.isGroupExpanded(i)) {
						mListViewCategory.expandGroup(i);
					}
				} else {
					if (mListViewCategory.isGroupExpanded(i)) {
						mListViewCategory.collapseGroup(i);
					}
				}
			}
		}
	}

	/**
	 * Pairs with the registerBroadcastReceiver call of the same resume.
	 */
	private void unregisterBroadcastReceiver() {
		this.unregisterReceiver(mService2UiBroadcastReceiver);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The application object must be this app's ApplicationContext, or the cast throws. The
		// theme is set before setContentView so the inflated views pick it up.
		mApplicationContext = (ApplicationContext) getApplicationContext();
		mApplicationContext.ThemeManager.setActivityTheme(this);
		setContentView(R.layout.feed);

		// init variable
		mIsGroupFeeds = mApplicationContext.SettingManager.getDisplayGroupFeeds();

		// Views are found and wired once the layout exists. No data is loaded here; onResume
		// starts the first refresh.
		setViewMode();
		initConfig();
		initEvent();

		if (mApplicationContext.SettingManager.getDisplayAutoHideRead()) {
			Toast.makeText(this, R.string.read_hidden_hint, Toast.LENGTH_SHORT).show();
		}
		// The base onCreate is called last, after the layout and views are set up.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Pairs with onResume: the receiver registered there is removed, image views are released, and
	 * the application is told the UI is inactive.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterBroadcastReceiver();
		mApplicationContext.ImageLoader.clearImageViews();
		mApplicationContext.IsUIActive = false;
	}

	@Override
	protected void onResume() {
		// set language
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();

		// Set before the receiver is registered and the reload starts.
		mApplicationContext.IsUIActive = true;
		registerBroadcastReceiver();

		// make data to refresh
		if (mApplicationContext.FeedItems != null) {
			mApplicationContext.FeedItems.clear();
			mApplicationContext.FeedItems = null;
		}

		// setViewMode
		if (mIsGroupFeeds != mApplicationContext.SettingManager.getDisplayGroupFeeds()) {
			// If the grouping setting changed while the screen was away, the views are rewired for
			// the new mode and the adapters dropped. The refresh below then builds the matching
			// adapter.
			mIsGroupFeeds = mApplicationContext.SettingManager.getDisplayGroupFeeds();
			setViewMode();
			initConfig();
			initEvent();
		}

		// refresh
		refresh();
	}

	/**
	 * Runs the data manager's delete-all update for one category off the UI thread. Errors are
	 * logged and the reload still runs.
	 */
	class DeleteAllGroupArticlesTask extends AsyncTask<Category, Void, Void> {

		@Override
		protected Void doInBackground(Category... params) {
			Category category = params[0];

			try {
				mApplicationContext.DataManager.updateAllFeedItemIsDeleted(category);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return null;
		}

		/**
		 * Requests the reload first, then lowers the progress counter this task raised in
		 * onPreExecute.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refresh();
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Clears one feed's items. The counts on the passed feed object, which the list displays, are
	 * zeroed first so the next redraw shows 0. The stored update is skipped when both counts were
	 * already zero.
	 */
	class DeleteAllTask extends AsyncTask<Feed, Void, Long> {

		@Override
		protected Long doInBackground(Feed... params) {
			Feed feed = params[0];

			try {
				if (feed.getTotalCount() > 0 || feed.getUnreadCount() > 0) {
					feed.setTotalCount(0L);
					feed.setUnreadCount(0L);
					mApplicationContext.DataManager.updateFeedIsDeleted(feed.getFeedId(), true);
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return feed.getFeedId();
		}

		@Override
		protected void onPostExecute(Long feedid) {
			super.onPostExecute(feedid);
			refresh();
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Applies an article status to one feed's items in the background. After the reload is
	 * requested, DownloadPending also shows a hint.
	 */
	class DownloadArticleTask extends AsyncTask<Feed, Void, Long> {

		private ArticleStatusEnum mArticleStatus;

		public DownloadArticleTask(ArticleStatusEnum articleStatus) {
			mArticleStatus = articleStatus;
		}

		@Override
		protected Long doInBackground(Feed... params) {
			Feed feed = params[0];

			try {
				mApplicationContext.DataManager.updateAllFeedItemArticleStatus(feed, mArticleStatus);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return feed.getFeedId();
		}

		@Override
		protected void onPostExecute(Long feedid) {
			super.onPostExecute(feedid);
			refresh();
			if (mArticleStatus == ArticleStatusEnum.DownloadPending) {
				Toast.makeText(mApplicationContext, R.string.download_article_hint, Toast.LENGTH_LONG).show();
			}
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Podcast counterpart of DownloadArticleTask, using the enclosure status and the podcast hint.
	 */
	class DownloadEnclosureTask extends AsyncTask<Feed, Void, Long> {

		private EnclosureStatusEnum mEnclosureStatus;

		public DownloadEnclosureTask(EnclosureStatusEnum enclosureStatus) {
			mEnclosureStatus = enclosureStatus;
		}

		@Override
		protected Long doInBackground(Feed... params) {
			Feed feed = params[0];

			try {
				mApplicationContext.DataManager.updateAllFeedItemEnclosureStatus(feed, mEnclosureStatus);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return feed.getFeedId();
		}

		@Override
		protected void onPostExecute(Long feedid) {
			super.onPostExecute(feedid);
			refresh();
			if (mEnclosureStatus == EnclosureStatusEnum.DownloadPending) {
				Toast.makeText(mApplicationContext, R.string.download_podcast_hint, Toast.LENGTH_LONG).show();
			}
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Category-wide version of DownloadArticleTask; it returns the category id instead of a feed
	 * id.
	 */
	class DownloadGroupArticleTask extends AsyncTask<Category, Void, Long> {

		private ArticleStatusEnum mArticleStatus;

		public DownloadGroupArticleTask(ArticleStatusEnum articleStatus) {
			mArticleStatus = articleStatus;
		}

		@Override
		protected Long doInBackground(Category... params) {
			Category category = params[0];

			try {
				mApplicationContext.DataManager.updateAllCategoryArticleStatus(category, mArticleStatus);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return category.getCategoryId();
		}

		@Override
		protected void onPostExecute(Long categoryid) {
			super.onPostExecute(categoryid);
			refresh();
			if (mArticleStatus == ArticleStatusEnum.DownloadPending) {
				Toast.makeText(mApplicationContext, R.string.download_article_hint, Toast.LENGTH_LONG).show();
			}
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Category-wide version of DownloadEnclosureTask.
	 */
	class DownloadGroupEnclosureTask extends AsyncTask<Category, Void, Long> {

		private EnclosureStatusEnum mEnclosureStatus;

		public DownloadGroupEnclosureTask(EnclosureStatusEnum enclosureStatus) {
			mEnclosureStatus = enclosureStatus;
		}

		@Override
		protected Long doInBackground(Category... params) {
			Category category = params[0];

			try {
				mApplicationContext.DataManager.updateAllCategoryEnclosureStatus(category, mEnclosureStatus);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return category.getCategoryId();
		}

		@Override
		protected void onPostExecute(Long categoryid) {
			super.onPostExecute(categoryid);
			refresh();
			if (mEnclosureStatus == EnclosureStatusEnum.DownloadPending) {
				Toast.makeText(mApplicationContext, R.string.download_podcast_hint, Toast.LENGTH_LONG).show();
			}
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Marks a category's items read in storage, then requests a reload.
	 */
	class MarkAllReadGroupArticlesTask extends AsyncTask<Category, Void, Void> {

		@Override
		protected Void doInBackground(Category... params) {
			Category category = params[0];

			try {
				mApplicationContext.DataManager.updateAllFeedItemIsRead(category);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refresh();
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Marks a feed read. The unread count on the displayed feed object is zeroed before the stored
	 * update, so the row can show 0 right away.
	 */
	class MarkAllReadTask extends AsyncTask<Feed, Void, Long> {

		@Override
		protected Long doInBackground(Feed... params) {
			Feed feed = params[0];

			try {
				feed.setUnreadCount(0L);
				mApplicationContext.DataManager.updateFeedIsRead(feed.getFeedId(), true);
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}

			return feed.getFeedId();
		}

		@Override
		protected void onPostExecute(Long feedid) {
			super.onPostExecute(feedid);
			refresh();
			hideProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
	}

	/**
	 * Loads categories and feeds in doInBackground and merges them into the screen's state in
	 * onPostExecute on the UI thread. The results travel in the task's own fields, so the
	 * activity's lists change only on the UI thread. Normal completion clears mRefreshTask and
	 * runs one more refresh if one was requested meanwhile.
	 */
	class RefreshTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Lists loaded from storage. mDbCategories stays null in flat mode.
		 */
		private List<Category> mDbCategories;
		private List<Feed> mDbFeeds;

		@Override
		protected Void doInBackground(Void... params) {
			// database request should be performed in doInBackground to make UI responsive

			if (mApplicationContext.ConfigManager.getIsAllowFavorite() && mApplicationContext.SettingManager.getDisplayDisplayFavorite()) {
				// Favorites are reloaded only when both the config and the display setting allow
				// them, matching the checks in onPostExecute.
				mApplicationContext.FavoriteManager.refresh();
			}

			// Categories are loaded only in group mode; feeds are loaded in both modes.
			if (mIsGroupFeeds) {
				mDbCategories = mApplicationContext.DataManager.getCategories();
				mDbFeeds = mApplicationContext.DataManager.getFeeds();
			} else {
				mDbFeeds = mApplicationContext.DataManager.getFeeds();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// get database data
				if (mIsGroupFeeds) {
					// mFeeds keeps the whole loaded list for the title counts. The per-category
					// lists below are built from it as new lists.
					mFeeds = mDbFeeds;

					// update categories
					for (Category dbCategory : mDbCategories) {
						// Existing category objects are updated in place and new ones appended.
						// The adapter, which holds mCategories, keeps the same instances until
						// sortGroup reorders them.
						Category adapterCategory = getCategoryByCategoryId(mCategories, dbCategory.getCategoryId());
						if (adapterCategory != null) {
							adapterCategory.applyChanges(dbCategory);
						} else {
							if (mCategories == null) {
								mCategories = new ArrayList<Category>();
							}
							mCategories.add(dbCategory);
						}
					}

					// A second pass removes categories that storage no longer has and, when
					// favorites are off, the -1 category.
					if (mCategories != null) {
						Iterator<Category> iter = mCategories.iterator();
						Category dbCategory;
						while (iter.hasNext()) {
							Category adapterCategory = iter.next();
							dbCategory = getCategoryByCategoryId(mDbCategories, adapterCategory.getCategoryId());
							if (dbCategory == null) {
								iter.remove();
							}

							if (!(mApplicationContext.ConfigManager.getIsAllowFavorite() && mApplicationContext.SettingManager
									.getDisplayDisplayFavorite())) {
								if (adapterCategory.getCategoryId() == -1) {
									iter.remove();
								}
							}
						}

					}

					// Each category then receives its feeds. Category -1 takes the favorite items
					// and recomputes its totals; every other category takes the loaded feeds whose
					// category id equals its own. Example: categories 0 and 5 with feeds a (5), b
					// (0) and c (5) give category 5 the list a, c and category 0 the list b.
					for (Category category : mCategories) {
						if (category.getCategoryId() == -1) {
							// favorite
							category.setFeeds(mApplicationContext.FavoriteManager.getFavoriteItems());
							category.refreshTotal();
						} else {
							List<Feed> cfs = new ArrayList<Feed>();
							for (Feed feed : mDbFeeds) {
								if (feed.getCategoryId() == category.getCategoryId().longValue()) {
									cfs.add(feed);
								}
							}
							category.applyFeedChanges(cfs);
						}
					}
					// With auto-hide on, feeds with no unread items are dropped from categories
					// with id 0 or above, and a category left empty is dropped too. Negative-id
					// categories stay even when they are empty.
					if (mApplicationContext.SettingManager.getDisplayAutoHideRead()) {
						Iterator<Category> iterCategory = mCategories.iterator();
						while (iterCategory.hasNext()) {
							Category category = iterCategory.next();
							if (category.getCategoryId() >= 0 && category.getFeeds() != null) {
								Iterator<Feed> iterFeed = category.getFeeds().iterator();
								while (iterFeed.hasNext()) {
									Feed feed = iterFeed.next();
									if (feed.getUnreadCount() == 0) {
										iterFeed.remove();
									}
								}
							}
							if ((category.getCategoryId() >= 0) && (category.getFeeds() == null || category.getFeeds().size() == 0)) {
								iterCategory.remove();
							}
						}
					}
					// Sorting comes after filtering and before the adapter is told, so list
					// positions match mCategories indexes.
					sortGroup();

					// setAdapter
					if (mAdapterCategory == null) {
						// Built once on mCategories itself; later refreshes change that list in
						// place and only notify.
						mAdapterCategory = new FeedListGroupAdaptor(BaseFeedActivity.this, R.layout.feed, mCategories, mListViewCategory);
						mListViewCategory.setAdapter(mAdapterCategory);
					} else {
						mAdapterCategory.notifyDataSetChanged();
					}

					// Applies the stored open or closed state to each group now that the positions
					// are final.
					syncGroupExpandCollapse();

					// empty
					boolean hasFeed = false;
					// The list is shown only when some category has at least one feed. Categories
					// without feeds, such as an empty favorites group, show the no-items text
					// instead.
					if (mCategories != null) {
						for (int i = 0; i < mCategories.size(); i++) {
							if (mCategories.get(i).getFeeds() != null && mCategories.get(i).getFeeds().size() > 0) {
								hasFeed = true;
								break;
							}
						}
					}
					if (hasFeed) {
						mListViewFlat.setVisibility(View.GONE);
						mListViewCategory.setVisibility(View.VISIBLE);
						mEmptyTextView.setVisibility(View.GONE);

					} else {
						mListViewFlat.setVisibility(View.GONE);
						mListViewCategory.setVisibility(View.GONE);
						mEmptyTextView.setVisibility(View.VISIBLE);
						mEmptyTextView.setText(getString(R.string.no_items));
					}

				} else {
					// In flat mode mFeeds is the loaded list itself, so the auto-hide removal
					// below also drops those feeds from the title counts.
					mFeeds = mDbFeeds;

					if (mApplicationContext.SettingManager.getDisplayAutoHideRead()) {
						Iterator<Feed> iterFeed = mFeeds.iterator();
						while (iterFeed.hasNext()) {
							Feed feed = iterFeed.next();
							if (feed.getUnreadCount() == 0) {
								iterFeed.remove();
							}
						}
					}

					// empty
					if (mFeeds.size() == 0) {
						// With nothing to show, the existing adapter is emptied but stays attached
						// for the next refresh.
						mEmptyTextView.setText(getString(R.string.no_items));
						if (mAdapterFlat != null) {
							mAdapterFlat.clear();
							mAdapterFlat.notifyDataSetChanged();
						}

						mEmptyTextView.setVisibility(View.VISIBLE);
						mListViewFlat.setVisibility(View.GONE);
					} else {
						mEmptyTextView.setVisibility(View.GONE);
						mListViewFlat.setVisibility(View.VISIBLE);

						// put favorite at the beginning
						if (mApplicationContext.ConfigManager.getIsAllowFavorite() && mApplicationContext.SettingManager.getDisplayDisplayFavorite()) {
							// Favorites are inserted at index 0 before the merge. sortFlat may
							// still move them according to the feed comparator.
							mFeeds.addAll(0, mApplicationContext.FavoriteManager.getFavoriteItems());
						}

						// An existing adapter is merged rather than replaced: new feeds are added,
						// known ones are updated in place by id, and entries missing from mFeeds
						// are removed.
						if (mAdapterFlat != null) {
							// apply new data
							for (Feed feed : mFeeds) {
								Feed adapterfeed = getAdapterFlatFeedByFeedId(feed.getFeedId());
								if (adapterfeed == null) {
									mAdapterFlat.add(feed);
								} else {
									adapterfeed.applyChange(feed);
								}
							}

							// remove deleted data
							List<Feed> removeList = new ArrayList<Feed>();
							// Stale entries are collected first and removed afterwards. Removing
							// while walking up to the earlier count would shift later items and
							// run past the end.
							int count = mAdapterFlat.getCount();
							for (int i = 0; i < count; i++) {
								Feed feed = mAdapterFlat.getItem(i);
								Feed dbfeed = getFeedByFeedId(mFeeds, feed.getFeedId());
								if (dbfeed == null) {
									removeList.add(feed);
								}
							}
							for (Feed feed : removeList) {
								mAdapterFlat.remove(feed);
							}
							// The merge appends new feeds at the end, so the adapter is sorted
							// again before the final notify.
							sortFlat();
							mAdapterFlat.notifyDataSetChanged();
						} else {
							// First flat refresh: the adapter is built on mFeeds, sorted, then
							// attached.
							mAdapterFlat = new FeedListFlatAdaptor(BaseFeedActivity.this, R.layout.feed, mFeeds);
							sortFlat();
							mListViewFlat.setAdapter(mAdapterFlat);
						}

						// Shows the no-items text if the adapter still has no rows after the
						// merge.
						if (mAdapterFlat == null || mAdapterFlat.isEmpty()) {
							mEmptyTextView.setVisibility(View.VISIBLE);
							mEmptyTextView.setText(getString(R.string.no_items));
						}
					}

					if (mAdapterFlat != null) {
						mAdapterFlat.notifyDataSetChanged();
					}
				}
				// Title counts are recomputed from the mFeeds just set.
				refreshTitle();
				hideProgress();
				// Cleared before the pending check, so the refresh call below sees no running task
				// and starts a new one at once.
				mRefreshTask = null;
				if (mIsRefreshPending) {
					mIsRefreshPending = false;
					refresh();
				}
			} catch (Exception ex) {
				// On failure the progress counter is still lowered. mRefreshTask is not cleared
				// here, so refresh depends on this task's FINISHED status to start again.
				LoggingHelper.logError(ex);
				hideProgress();
			}
		}

		/**
		 * Hides the no-items text while loading and raises the progress counter that onPostExecute
		 * lowers.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mEmptyTextView.setVisibility(View.GONE);
			showProgress();
		}
	}
}
