/*
 * Shows feed search results as rows with a title, feed URL, description and checkbox. Ticking the
 * box writes the new state into the SearchItem's IsSelected field and passes the item to
 * DataManager for syncing. Because rows are recycled, every bind resets all the text, the check
 * state and the click handler.
 */
package com.wellaren.mobile.listadaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.googlereader.SearchItem;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.List;

public class ManageSourceSearchListAdapter extends ArrayAdapter<SearchItem> {

	private List<SearchItem> mSearchItems;
	private ApplicationContext mApplicationContext;
	
	public ManageSourceSearchListAdapter(Context context, int textViewResourceId, List<SearchItem> searchItems) {
		super(context, textViewResourceId, searchItems);
		// Held by reference, so selection changes made in the click handler stay on the caller's
		// search result objects.
		this.mSearchItems = searchItems;
		mApplicationContext = (ApplicationContext) context
				.getApplicationContext();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		try {
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mApplicationContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.manage_source_search_item, null);
			}
			
			final TextView title = (TextView) v.findViewById(R.id.title);
            final TextView link = (TextView) v.findViewById(R.id.link);
            final TextView desc = (TextView) v.findViewById(R.id.desc);
            final CheckBox check = (CheckBox) v.findViewById(R.id.check);
            
            final SearchItem searchItem = mSearchItems.get(position);
            
			title.setText(searchItem.Title);
			link.setText(searchItem.FeedUrl);
			desc.setText(searchItem.Description);
			// Applied before the listener is replaced, so setting the state of a recycled row
			// syncs nothing.
			check.setChecked(searchItem.IsSelected);
			
			// A new listener on each bind keeps a recycled checkbox tied to the item at this
			// position.
			check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled when this runs. Its new state is copied
                    // into the item, then mirrored back so both match.
                    searchItem.IsSelected = check.isChecked();
                    check.setChecked(searchItem.IsSelected);
                    // Each click syncs the item with its updated IsSelected value.
                    mApplicationContext.DataManager.syncSearchItem(searchItem);
                }
            });

		} catch (Exception ex) {
			// Errors during binding are logged, and the partly bound row is returned.
			LoggingHelper.logError(ex);
		}

		return v;
	}
}
