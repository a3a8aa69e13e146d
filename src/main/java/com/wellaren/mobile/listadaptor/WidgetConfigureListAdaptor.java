/*
 * Shows each Feed as a row with its title and a radio button checked from the feed's selected
 * flag, reusing recycled rows and logging any exception while a row is filled.
 */
package com.wellaren.mobile.listadaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.List;

public class WidgetConfigureListAdaptor extends ArrayAdapter<Feed> {

	private Context mContext;

	public WidgetConfigureListAdaptor(Context context, int textViewResourceId, List<Feed> items) {
		super(context, textViewResourceId, items);
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated only when no recycled row is given; the title and the check are set on
			// every call, so a reused row shows the new feed.
			v = vi.inflate(R.layout.widget_configure_item, null);
		}

		try {
			Feed feed = getItem(position);
			TextView widget_configure_item_title = (TextView) v.findViewById(R.id.widget_configure_item_title);
			RadioButton widget_configure_item_check = (RadioButton) v.findViewById(R.id.widget_configure_item_check);

			// A feed without a title shows its link as text instead.
			if (feed.getTitle() != null)
				widget_configure_item_title.setText(feed.getTitle());
			else
				widget_configure_item_title.setText(feed.getLink().toString());

			// The radio button only shows the feed's selected flag; nothing here writes a click
			// back to the feed.
			widget_configure_item_check.setChecked(feed.getIsSelected());
		} catch (Exception ex) {
			LoggingHelper.logError(ex);
		}
		return v;
	}
}
