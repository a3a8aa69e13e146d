/*
 * Lists the categories in their stored order and lets the user reorder them by drag and drop, add
 * them, edit them or delete them. Refresh loads the categories from DataManager, drops the
 * favorite category when favorites are disabled, sorts by order and installs a new adapter. Add
 * and edit open other activities for a result, and a return from either triggers Refresh. A drop
 * rewrites the order of every listed category and saves it. Delete asks for confirmation first,
 * and categories with an id of 0 or -1 cannot be deleted here.
 */
package com.wellaren.mobile.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.data.Category;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.ManageCategoryListAdaptor;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.view.TouchListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ManageCategoryActivity extends ListActivity {

	private ManageCategoryListAdaptor mAdapter;
	private ApplicationContext mApplicationContext;
	private List<Category> mCategories;

	/**
	 * Moves the dragged row in the adapter, then gives each category in mCategories its list index
	 * as order and saves it, so the orders run from 0 to n-1 without gaps; three categories get
	 * orders 0, 1 and 2. Errors are only logged.
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			try {
				Category item = mAdapter.getItem(from);

				mAdapter.remove(item);
				mAdapter.insert(item, to);
				int count = mCategories.size();
				for (int i = 0; i < count; i++) {
					Category category = mCategories.get(i);
					category.setOrder(i);
					mApplicationContext.DataManager.updateCategory(category);
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if (item.getItemId() == R.id.managecategory_context_menu_update) {
			UpdateCategory(info.position);
		} else if (item.getItemId() == R.id.managecategory_context_menu_delete) {
			DeleteCategory(info.position);
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Category cat = mAdapter.getItem(info.position);

		menu.setHeaderTitle(cat.getName());
		getMenuInflater().inflate(R.menu.managecategory_context_menu, menu);

		// Categories with an id of 0 or below lose the Delete entry. DeleteCategory separately
		// refuses ids 0 and -1 with a toast.
		if (cat.getCategoryId() <= 0) {
			menu.removeItem(R.id.managecategory_context_menu_delete);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.managecategory_option_menu, menu);
		return true;
	}

	/**
	 * Every menu item is reported as handled. Only the add item starts an activity, and its result
	 * is handled in onActivityResult.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.managecategory_option_menu_add) {
			Intent intent = new Intent(this, ManageCategoryAddActivity.class);
			startActivityForResult(intent, Constants.VIEW_MANAGE_ADD_CATEGORY);
		}
		return true;
	}

	/**
	 * Shows an OK/Cancel confirmation. On OK, the category at position is read again from the
	 * list's adapter. If its id is 0 or -1 it is refused with a toast; otherwise it is deleted
	 * through DataManager and removed from the adapter. Cancel and any other button do nothing.
	 */
	private void DeleteCategory(final int position) {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						try {
							ManageCategoryListAdaptor adaptor = (ManageCategoryListAdaptor) getListView().getAdapter();
							Category category = adaptor.getItem(position);
							if ((category.getCategoryId() == 0) || (category.getCategoryId() == -1)) {
								Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.deny_delete_default_category), Toast.LENGTH_LONG).show();
								break;
							}

							mApplicationContext.DataManager.deleteCategory(category);
							adaptor.remove(category);
						} catch (Exception ex) {
							LoggingHelper.logError(ex);
						}
						break;
					default:
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(R.string.confirm_message)
					.setIcon(R.drawable.exclamation)
					.setTitle(R.string.confirm_title)
					.setPositiveButton(getString(R.string.ok), dialogClickListener)
					.setNegativeButton(getString(R.string.cancel), dialogClickListener)
					.show();
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	/**
	 * Replaces mCategories and the adapter with fresh data from DataManager each time it runs. Any
	 * exception is logged.
	 */
	private void Refresh() {
		try {
			mCategories = this.mApplicationContext.DataManager.getCategories();
			if (!this.mApplicationContext.ConfigManager.getIsAllowFavorite()) {
				Iterator<Category> iter = mCategories.iterator();
				while (iter.hasNext()) {
					Category category = iter.next();
					// -1 is the favorite category
					if (category.getCategoryId() == -1L) {
						iter.remove();
					}
				}
			}
			// Sorts ascending by order, so orders 2, 0, 1 come out as 0, 1, 2.
			Comparator<Category> comperatorCategoryOrder = new Comparator<Category>() {
				public int compare(Category left, Category right) {
					return left.getOrder() - right.getOrder();
				}
			};
			Collections.sort(mCategories, comperatorCategoryOrder);
			mAdapter = new ManageCategoryListAdaptor(this.mApplicationContext, R.layout.manage_category_item, mCategories);
			getListView().setAdapter(mAdapter);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	private void UpdateCategory(int position) {
		try {
			ManageCategoryListAdaptor adaptor = (ManageCategoryListAdaptor) getListView().getAdapter();
			Category category = adaptor.getItem(position);

			// The category id goes in the "categoryid" extra, and the request code makes
			// onActivityResult call Refresh on return.
			Intent intent = new Intent(this, ManageCategoryPropertyActivity.class);
			intent.putExtra("categoryid", category.getCategoryId());
			startActivityForResult(intent, Constants.VIEW_MANAGE_UPDATE_CATEGORY);
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code triggers a refresh.
		switch (requestCode) {
		case Constants.VIEW_MANAGE_ADD_CATEGORY:
			Refresh();
			break;
		case Constants.VIEW_MANAGE_UPDATE_CATEGORY:
			Refresh();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_category);
		setTitle(R.string.manage_group);
		this.mApplicationContext = ((ApplicationContext) getApplicationContext());

		registerForContextMenu(getListView());

		// The cast requires the layout's list to be a TouchListView. Refresh runs before the drop
		// listener is set, because onDrop reads mAdapter and mCategories.
		TouchListView tlv = (TouchListView) getListView();
		Refresh();
		tlv.setDropListener(onDrop);
	}

	@Override
	protected void onResume() {
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
	}
}
