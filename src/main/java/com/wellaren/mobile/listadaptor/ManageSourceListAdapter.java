/*
 * Lists sources with a checkbox and a "next" arrow that appears only while the source is selected.
 * A click updates the source's IsSelected field, refreshes the arrow and hands the source to
 * DataManager for syncing. Views may be recycled, so every bind resets the text, check state,
 * arrow and listener.
 */
package com.wellaren.mobile.listadaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.Source;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.List;

public class ManageSourceListAdapter extends ArrayAdapter<Source> {

    private List<Source> mSources;
    private ApplicationContext mApplicationContext;

    public ManageSourceListAdapter(Context context, int textViewResourceId,
            List<Source> sources) {
        super(context, textViewResourceId, sources);
        // Held by reference, so IsSelected changes made in the click handler land on the caller's
        // Source objects.
        this.mSources = sources;
        mApplicationContext = (ApplicationContext) context
                .getApplicationContext();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mApplicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.manage_source_item, null);
            }

            final Source source = mSources.get(position);

            // A null entry leaves a recycled row showing its previous content.
            if (source != null) {

                final TextView manage_source_text = (TextView) v.findViewById(R.id.manage_source_text);
                final CheckBox manage_source_check = (CheckBox) v.findViewById(R.id.manage_source_check);
                final ImageView manage_source_next = (ImageView) v.findViewById(R.id.manage_source_next);

                // A title that is null or only whitespace falls back to the URL. For example, "  "
                // shows Url.
                if (source.Title != null && !source.Title.trim().equals("")) {
                    manage_source_text.setText(source.Title);
                } else {
                    manage_source_text.setText(source.Url);
                }

                // Show next arrow, indicate there is more.
                if (source.IsSelected) {
                    manage_source_next.setVisibility(View.VISIBLE);
                } else {
                    manage_source_next.setVisibility(View.GONE);
                }

                // Set before the listener is replaced, so the state of a recycled view does not
                // sync the wrong source.
                manage_source_check.setChecked(source.IsSelected);
                // Attached on every bind, so the handler always closes over the source the row
                // currently shows.
                manage_source_check.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The checkbox has already toggled when this runs, so reading it gives the
                        // new selection.
                        source.IsSelected = manage_source_check.isChecked();
                        // Re-applies the model value, keeping the checkbox and IsSelected equal.
                        manage_source_check.setChecked(source.IsSelected);
                        // Show next arrow, indicate there is more.
                        if (source.IsSelected) {
                            manage_source_next.setVisibility(View.VISIBLE);
                        } else {
                            manage_source_next.setVisibility(View.GONE);
                        }
                        // Called after the view is updated, so the UI reflects the new state even
                        // if syncing is slow or fails.
                        mApplicationContext.DataManager.syncSource(source);
                    }
                });
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }

        return v;
    }
}
