/*
 * Shows feeds as checkbox rows for picking feeds for a category, with the checkbox mirroring each
 * feed's selection flag. Items come from ArrayAdapter's getItem. The adapter sets no click
 * handler, so any write-back of the checkbox state is left to whoever handles the list.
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
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.List;

public class ManageCategoryPickerListAdaptor extends ArrayAdapter<Feed> {

    private Context mContext;

    public ManageCategoryPickerListAdaptor(Context context,
            int textViewResourceId, List<Feed> feeds) {
        super(context, textViewResourceId, feeds);
        // The constructor's context is used for inflation, not the application context.
        mContext = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.category_picker_item, null);
            }

            Feed feed = getItem(position);

            TextView tt = (TextView) v
                    .findViewById(R.id.feedpickeractivityitem_toptext);
            CheckBox cb = (CheckBox) v
                    .findViewById(R.id.feedpickeractivityitem_check);

            // Falls back to the feed's link when it has no title, so a row is never left blank
            // from a missing title.
            if (feed.getTitle() != null) {
                tt.setText(feed.getTitle());
            } else {
                tt.setText(feed.getLink().toString());
            }

            // The flag is set on every bind, so recycled rows do not carry over the previous
            // item's check state.
            cb.setChecked(feed.getIsSelected());

        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }

        return v;
    }
}
