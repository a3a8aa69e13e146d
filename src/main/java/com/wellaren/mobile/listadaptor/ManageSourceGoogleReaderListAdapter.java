/*
 * Shows Google Reader subscriptions as rows with a title, feed URL and checkbox. Ticking a box
 * writes the new state into the subscription and passes it to DataManager for syncing. Each row
 * view may be recycled, so the text, check state and click handler are all reset on every bind.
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
import com.wellaren.mobile.entity.GoogleReaderSubscription;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.List;

public class ManageSourceGoogleReaderListAdapter extends ArrayAdapter<GoogleReaderSubscription> {

    private List<GoogleReaderSubscription> mGoogleReaderSubscriptions;
    private ApplicationContext mApplicationContext;

    public ManageSourceGoogleReaderListAdapter(Context context, int textViewResourceId, List<GoogleReaderSubscription> googleReaderSubscriptions) {
        super(context, textViewResourceId, googleReaderSubscriptions);
        // Held by reference, so getView and the click handler act on the caller's own subscription
        // objects.
        this.mGoogleReaderSubscriptions = googleReaderSubscriptions;
        mApplicationContext = (ApplicationContext) context.getApplicationContext();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mApplicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.manage_source_google_reader_item, null);
            }

            // These are final so the click handler below can capture them.
            final TextView title = (TextView) v.findViewById(R.id.title);
            final TextView link = (TextView) v.findViewById(R.id.link);
            final CheckBox check = (CheckBox) v.findViewById(R.id.check);

            final GoogleReaderSubscription googleReaderSubscription = mGoogleReaderSubscriptions.get(position);

            title.setText(googleReaderSubscription.Title);
            link.setText(googleReaderSubscription.getFeedUrl());
            // The check state is set before a new listener is attached, so this call triggers no
            // sync.
            check.setChecked(googleReaderSubscription.getIsSelected());

            // Each bind replaces the listener, so a recycled checkbox always updates the
            // subscription now shown rather than the one it showed earlier.
            check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The model is updated first and the checkbox is then re-set from the model,
                    // so the two stay equal even if the setter adjusts the value.
                    googleReaderSubscription.setIsSelected(check.isChecked());
                    check.setChecked(googleReaderSubscription.getIsSelected());
                    // The sync runs on each click with the subscription's new state.
                    mApplicationContext.DataManager.syncGoogleReaderSubscription(googleReaderSubscription);
                }
            });

        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }

        return v;
    }
}
