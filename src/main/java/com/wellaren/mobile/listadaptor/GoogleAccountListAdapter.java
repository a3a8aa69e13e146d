/*
 * Shows each account's Name in a single-text row, reusing recycled row views when the list
 * supplies them. Item lookup goes through the same list that is handed to ArrayAdapter, so the
 * count and the positions stay in step.
 */
package com.wellaren.mobile.listadaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.entity.GoogleAccount;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.List;

public class GoogleAccountListAdapter extends ArrayAdapter<GoogleAccount> {

    private List<GoogleAccount> mAccounts;
    private ApplicationContext mApplicationContext;

    public GoogleAccountListAdapter(Context context, int textViewResourceId,
            List<GoogleAccount> accounts) {
        super(context, textViewResourceId, accounts);
        // Held by reference, so getView reads the same list ArrayAdapter counts.
        this.mAccounts = accounts;
        mApplicationContext = (ApplicationContext) context
                .getApplicationContext();
    }

    /**
     * The layout is inflated only for a new row. A recycled row just gets its text replaced.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mApplicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.google_account_item, null);
            }

            GoogleAccount account = mAccounts.get(position);

            TextView google_account_item_text = (TextView) v.findViewById(R.id.google_account_item_text);
            google_account_item_text.setText(account.Name);

        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }

        return v;
    }
}
