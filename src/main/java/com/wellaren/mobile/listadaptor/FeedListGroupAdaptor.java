/*
 * Feeds an expandable list in which each category is a group row and that category's feeds are its
 * child rows. Every lookup into the category list sits in a try block, so a bad position or
 * missing data gives a fallback instead of an exception: null, -1 or 0. Child rows are filled by
 * FeedListFlatAdaptor.updateView. Group rows show a colour strip, a display name with unread/total
 * counts, and an indicator that toggles the group open or closed. SettingManager, ThemeManager and
 * the app resources are all read through the shared ApplicationContext at bind time, so setting
 * changes appear on the next redraw.
 */
package com.wellaren.mobile.listadaptor;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.context.Constants;
import com.wellaren.mobile.data.Category;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.List;

public class FeedListGroupAdaptor extends BaseExpandableListAdapter {

    /**
     * Stored exactly as passed in, so group and child counts always follow the caller's current
     * list contents.
     */
    private List<Category> mCategories;
    private ApplicationContext mApplicationContext;
    /**
     * Needed so the indicator's click handler in getGroupView can expand or collapse groups
     * itself.
     */
    private ExpandableListView mListViewCategory;

    public FeedListGroupAdaptor(Context context, int textViewResourceId, List<Category> categories, ExpandableListView listViewCategory) {
        mCategories = categories;
        // The cast requires the application object to be ApplicationContext, which carries the
        // settings, theme and data managers used below.
        mApplicationContext = (ApplicationContext) context.getApplicationContext();
        mListViewCategory = listViewCategory;
    }

    /**
     * Returns null when the group or child position is out of range, or when anything on the path
     * is null.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object feed = null;
        try {
            feed = mCategories.get(groupPosition).getFeeds().get(childPosition);
        } catch (Exception ex) {

        }
        return feed;
    }

    /**
     * Uses the feed's own id as the child id, and -1 when the lookup fails.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        long feedId = -1;
        try {
            feedId = mCategories.get(groupPosition).getFeeds().get(childPosition).getFeedId();
        } catch (Exception ex) {

        }
        return feedId;
    }

    /**
     * A category whose feed list is null or missing counts as having 0 children rather than
     * failing.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int feedCount = 0;
        try {
            feedCount = mCategories.get(groupPosition).getFeeds().size();
        } catch (Exception ex) {

        }
        return feedCount;
    }

    /**
     * Picks the child layout only when a new view must be inflated.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        View v = convertView;

        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mApplicationContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A recycled convertView keeps whichever layout it was first inflated with, so a
                // changed layout setting only affects newly inflated rows.
                if (mApplicationContext.SettingManager
                        .getDisplayFeedListItemLayout() == Constants.FeedListItemLayout.ClassicSimple) {
                    v = vi.inflate(R.layout.feed_item_classic_simple, null);
                }
                else {
                    v = vi.inflate(R.layout.feed_item_classic_rich, null);
                }
            }

            Category c = mCategories.get(groupPosition);
            Feed s = c.getFeeds().get(childPosition);
            // Child rows are bound by the same routine as the flat feed list, so both lists look
            // alike.
            FeedListFlatAdaptor.updateView(mApplicationContext, s, v);


        } catch (Exception e) {
            LoggingHelper.logError(e);
        }

        // If binding fails, the error is logged and the view is still returned as far as it was
        // filled.
        return v;
    }

    @Override
    public Object getGroup(int groupPosition) {
        Object category = null;

        try {
            category = mCategories.get(groupPosition);
        } catch (Exception ex) {

        }

        return category;
    }

    @Override
    public int getGroupCount() {
        int count = 0;
        try {
            count = mCategories.size();
        } catch (Exception ex) {

        }
        return count;
    }

    @Override
    public long getGroupId(int groupPosition) {
        long categoryId = -1;

        try {
            // If getGroup returns null for a bad position, the dereference throws, the exception
            // is caught, and the id stays -1.
            Category category = (Category) getGroup(groupPosition);
            categoryId = category.getCategoryId();
        } catch (Exception ex) {

        }
        return categoryId;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        View v = convertView;

        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mApplicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.feed_group_item, null);
            }

            // The background is reset on every bind, including on recycled views.
            v.setBackgroundColor(v.getResources().getColor(
                    R.color.group_background));

            final Category c = mCategories.get(groupPosition);

            TextView feed_group_item_title = (TextView) v
                    .findViewById(R.id.feed_group_item_title);

            View feed_group_item_indicator = v
                    .findViewById(R.id.feed_group_item_indicator);

            View feed_group_item_color = v
                    .findViewById(R.id.feed_group_item_color);

            // A colour value of 0 hides the strip entirely.
            if (c.getColor() == 0) {
                feed_group_item_color.setVisibility(View.GONE);
            } else {
                feed_group_item_color.setBackgroundColor(c.getColor());
                feed_group_item_color.setVisibility(View.VISIBLE);
            }

            // The favourites group (id -1) shows its name without counts. Any other id shows, for
            // example, "News (3/10)" for 3 unread of 10 total.
            if (c.getCategoryId() == -1) {
                feed_group_item_title.setText(getLocaleCategoryName(c));
            } else {
                feed_group_item_title.setText(getLocaleCategoryName(c) + " ("
                        + c.getUnreadCount() + "/" + c.getTotalCount() + ")");
            }

            // A fresh listener replaces the old one on each bind, so a recycled view always
            // toggles the group it now shows.
            feed_group_item_indicator
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            boolean isExpanded = mListViewCategory.isGroupExpanded(groupPosition);
                            if (isExpanded) {
                                mListViewCategory.collapseGroup(groupPosition);
                            } else {
                                mListViewCategory.expandGroup(groupPosition);
                            }
                        }
                    });

            // Stays 1 when the setting is outside 0..4.
            float fontSizeMultipler = 1;

            // Font size setting: 0 = smallest ... 4 = largest
            if (mApplicationContext.SettingManager
                    .getDisplayFeedListFontSize() == 0) {
                fontSizeMultipler = 0.8f;
            }

            // A setting of 0 keeps 0.8 from the check above, because none of the branches in this
            // chain match 0.
            if (mApplicationContext.SettingManager
                    .getDisplayFeedListFontSize() == 1) {
                fontSizeMultipler = 0.9f;
            } else if (mApplicationContext.SettingManager
                    .getDisplayFeedListFontSize() == 2) {
                fontSizeMultipler = 1f;
            } else if (mApplicationContext.SettingManager
                    .getDisplayFeedListFontSize() == 3) {
                fontSizeMultipler = 1.1f;
            } else if (mApplicationContext.SettingManager
                    .getDisplayFeedListFontSize() == 4) {
                fontSizeMultipler = 1.2f;
            }

            // The base size is 18sp, scaled by the setting: for example, setting 3 gives 18 × 1.1
            // = 19.8sp.
            feed_group_item_title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    18 * fontSizeMultipler);

            // The theme is applied last, so it can override the colours set above.
            mApplicationContext.ThemeManager.applyGroupTheme(c,
                    feed_group_item_title);

        } catch (Exception e) {
            LoggingHelper.logError(e);
        }

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Maps the reserved ids to localised strings and otherwise returns the category's stored name.
     * Returns null if the lookup throws.
     */
    public String getLocaleCategoryName(Category category) {
        String name = null;
        try {
            // -1 is the favorites category, 0 the default one
            if (category.getCategoryId() == -1) {
                name = mApplicationContext.getResources().getString(
                        R.string.favorites);
            } else if (category.getCategoryId() == 0) {
                name = mApplicationContext.getResources().getString(
                        R.string.others);
            } else {
                name = category.getName();
            }
        } catch (Exception ex) {
            LoggingHelper.logError(ex);
        }
        return name;
    }

}
