/*
 * Shows the entries of an imported OPML outline as rows with a title, XML URL, optional category
 * label and checkbox. Ticking a box stores the state on the outline and passes it to DataManager
 * for syncing. Every bind resets each field and the listener, because row views may be recycled
 * from other positions.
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
import com.wellaren.mobile.entity.OpmlOutline;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.List;

public class ManageSourceOpmlListAdapter extends ArrayAdapter<OpmlOutline> {

    private List<OpmlOutline> mOpmlOutlines;
    private ApplicationContext mApplicationContext;

    public ManageSourceOpmlListAdapter(Context context,
            int textViewResourceId, List<OpmlOutline> opmlOutlines) {
        super(context, textViewResourceId, opmlOutlines);
        // Held by reference, so the selection set in the click handler is kept on the caller's own
        // outline objects.
        this.mOpmlOutlines = opmlOutlines;
        mApplicationContext = (ApplicationContext) context
                .getApplicationContext();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mApplicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.manage_source_opml_item, null);
            }

            final TextView title = (TextView) v.findViewById(R.id.title);
            final TextView link = (TextView) v.findViewById(R.id.link);
            final TextView category = (TextView) v.findViewById(R.id.category);
            final ImageView view = (ImageView) v.findViewById(R.id.favicon);
            final CheckBox check = (CheckBox) v.findViewById(R.id.check);

            final OpmlOutline opmlOutline = mOpmlOutlines.get(position);

            title.setText(opmlOutline.getTitle());
            link.setText(opmlOutline.getXMLUrl());

            // The category label is hidden when it is null or blank. It must be made visible again
            // here, because a recycled row may have had it hidden.
            if (opmlOutline.getCategory() != null
                    && opmlOutline.getCategory().trim().length() > 0) {
                category.setText(opmlOutline.getCategory());
                category.setVisibility(View.VISIBLE);
            } else {
                category.setVisibility(View.GONE);
            }

            // Set before the new listener is attached, so this state change does not cause a sync.
            check.setChecked(opmlOutline.getIsSelected());
            // Replaced on each bind, so the handler targets the outline this row shows now.
            check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stores the new check state, then re-reads it into the checkbox so view and
                    // model agree.
                    opmlOutline.setIsSelected(check.isChecked());
                    check.setChecked(opmlOutline.getIsSelected());
                    mApplicationContext.DataManager.syncOpmlOutline(opmlOutline);
                }
            });

        } catch (Exception ex) {
            // A failed bind is logged, and the row is still returned.
            LoggingHelper.logError(ex);
        }

        return v;
    }
}
