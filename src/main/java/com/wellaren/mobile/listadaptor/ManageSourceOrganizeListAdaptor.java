/*
 * Shows feeds by title for the source-organising screen, one text row per feed, falling back to
 * the feed's link when the title is blank. Views are recycled when the list supplies one. Only the
 * binding step is guarded by the try block.
 */
package com.wellaren.mobile.listadaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.List;

public class ManageSourceOrganizeListAdaptor extends ArrayAdapter<Feed> {

    private List<Feed> mFeeds;
    private Context mContext;

    public ManageSourceOrganizeListAdaptor(Context context,
            int textViewResourceId, List<Feed> feeds) {
        super(context, textViewResourceId, feeds);
        // The list is held by reference and is the same one ArrayAdapter counts, so positions line
        // up.
        mFeeds = feeds;
        mContext = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Inflation sits outside the try block, so a failure here reaches the caller instead of
        // being logged.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.manage_source_organize_item, null);
        }
        try {

            Feed feed = mFeeds.get(position);

            // A null feed leaves a recycled row showing whatever it showed before.
            if (feed != null) {

                TextView manage_source_organize_title = (TextView) v
                        .findViewById(R.id.manage_source_organize_title);

                // Guards against a layout without this id, in which case the row stays unbound.
                if (manage_source_organize_title != null) {

                    // A title that is null or only whitespace is replaced by the link. For
                    // example, a title of "" shows getLink().
                    if (feed.getTitle() != null
                            && !feed.getTitle().trim().equals("")) {
                        manage_source_organize_title.setText(feed.getTitle());
                    } else {
                        manage_source_organize_title.setText(feed.getLink());
                    }
                }
            }

        } catch (Exception e) {
            LoggingHelper.logError(e);
        }

        return v;
    }
}
