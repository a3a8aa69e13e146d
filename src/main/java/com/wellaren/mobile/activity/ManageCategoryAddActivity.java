/*
 * Adds a category with the name the user types. OK looks up categories with that name through
 * DataManager and creates one only when none exists, then finishes with RESULT_FIRST_USER. If the
 * name is already taken, it shows group_add_error and keeps the screen open. Cancel finishes with
 * RESULT_CANCELED.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Category;
import com.wellaren.mobile.helper.LoggingHelper;

import java.util.List;

public class ManageCategoryAddActivity extends Activity {
	private ApplicationContext mApplicationContext;

	private View.OnClickListener OkListener = new View.OnClickListener() {
		@SuppressWarnings("null")
		@Override
		public void onClick(View v) {
			try {
				EditText nameEditText = (EditText) findViewById(R.id.group_name_text);
				String name = nameEditText.getText().toString();
				// A null result and an empty list both count as no existing category. The new
				// category has only its name set before createCategory.
				List<Category> categories = mApplicationContext.DataManager.getCategoryByName(name);
				if ((categories == null) || (categories.size() == 0)) {
					Category category = new Category();
					category.setName(name);

					mApplicationContext.DataManager.createCategory(category);
					// RESULT_FIRST_USER on create and RESULT_CANCELED on cancel; the caller refreshes on either.
					ManageCategoryAddActivity.this.setResult(RESULT_FIRST_USER);
					ManageCategoryAddActivity.this.finish();
				} else {
					Toast.makeText(mApplicationContext, R.string.group_add_error, Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				// Any failure is logged and shown as the standard error toast, and the screen
				// stays open for another try.
				LoggingHelper.logError(ex);
				Toast.makeText(mApplicationContext, R.string.standard_error_message, Toast.LENGTH_LONG).show();
			}
		}
	};
	private View.OnClickListener CancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ManageCategoryAddActivity.this.setResult(RESULT_CANCELED);
			ManageCategoryAddActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_category_add);
		setTitle(R.string.add_group);
		this.mApplicationContext = ((ApplicationContext) getApplicationContext());

		Button okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(OkListener);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(CancelListener);
	}
}
