/*
 * Lists categories by name for category management, one text row per entry, reusing recycled
 * views. The application context is passed in directly rather than derived from an activity
 * context, and serves both ArrayAdapter and inflation.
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
import com.wellaren.mobile.data.Category;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.List;

public class ManageCategoryListAdaptor extends ArrayAdapter<Category> {

    private List<Category> mCategories;
    private ApplicationContext mApplicationContext;

    public ManageCategoryListAdaptor(ApplicationContext applicationContext, int textViewResourceId, List<Category> categories) {
        super(applicationContext, textViewResourceId, categories);
        // Held by reference alongside ArrayAdapter's copy of the same list, so both index the same
        // entries.
        mCategories = categories;
        mApplicationContext = applicationContext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mApplicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.manage_category_item, null);
            }

            // A null entry leaves the row's previous text in place, which on a recycled row is the
            // text of whatever item it last showed.
            Category category = mCategories.get(position);

            if (category != null) {
                TextView name = (TextView) v
                        .findViewById(R.id.manage_category_item_name);
                name.setText(category.getName());
            }
        } catch (Exception ex) {
            // Errors are logged, and the row is returned as it stands so the list still gets a
            // view.
            LoggingHelper.logError(ex);
        }

        return v;
    }

}
