/*
 * Binds each comment FeedItem to a comments_item row, reusing a recycled row when the list passes
 * one in. The title goes on top, the description with clickable links in the middle, and the
 * formatted date with its relative age below. The three texts are then styled by the item's read
 * state through the application's ThemeManager.
 */
package com.wellaren.mobile.listadaptor;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.FeedItem;
import com.wellaren.mobile.helper.DateHelper;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.view.TextViewEx;

import java.util.List;

public class CommentsListAdaptor extends ArrayAdapter<FeedItem> {
	private Context mContext;
	private ApplicationContext mApplicationContext;

	public CommentsListAdaptor(Context context, int textViewResourceId,
			List<FeedItem> feeditems) {
		super(context, textViewResourceId, feeditems);
		mContext = context;
		// The application context is cast to ApplicationContext, which holds the ThemeManager and
		// is handed to the date and span helpers. Construction throws ClassCastException if the
		// app's Application is another type.
		mApplicationContext = (ApplicationContext) mContext
				.getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		try {
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.comments_item, null);
			}

			FeedItem feeditem = this.getItem(position);

			TextView tt = (TextView) v.findViewById(R.id.comment_toptext);
			TextViewEx mt = (TextViewEx) v.findViewById(R.id.comment_midtext);
			TextView bt = (TextView) v.findViewById(R.id.comment_bottomtext);

			mt.setText(feeditem.getDescriptionSpanned(mApplicationContext,null));
			mt.setMovementMethod(LinkMovementMethod.getInstance());
			// This runs after setMovementMethod, which can make the text focusable, so the row
			// keeps focus while the links still react to touch.
			mt.setFocusable(false);
			
			tt.setText(feeditem.getTitle());
			bt.setText(DateHelper.FormatDate(mApplicationContext, feeditem.getPubDate()) + " (" + DateHelper.TimeAgo(mApplicationContext, feeditem.getPubDate()) + ")");
			mApplicationContext.ThemeManager.applyFeedItemTheme(feeditem.getIsRead(), tt, bt, null, null, null, null, mt, null);
			
		} catch (Exception e) {
			// Any failure is only logged. The row is then returned partly filled, or as null if
			// the inflation itself threw.
			LoggingHelper.logError(e);
		}

		return v;
	}
}
