/*
 * Edits the name and color of the category loaded from the "categoryid" extra. Tapping the color
 * swatch opens a ColorPicker, whose colorChanged callback stores the pick in mColor and repaints
 * the swatch. OK saves the trimmed name and mColor through DataManager.updateCategory and returns
 * RESULT_FIRST_USER. Cancel returns RESULT_CANCELED.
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
import com.wellaren.mobile.view.colorpicker.ColorPicker;
import com.wellaren.mobile.view.colorpicker.ColorPickerPanelView;

public class ManageCategoryPropertyActivity extends Activity implements ColorPicker.OnColorChangedListener {

	private ApplicationContext mApplicationContext;
	private Category mCategory;
	private int mColor;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplicationContext = (ApplicationContext)getApplicationContext();
		setContentView(R.layout.manage_category_property);
		setTitle(R.string.properties);
		
		try {
			// getLong returns a primitive that is boxed here, so categoryId is never null; a
			// missing key gives 0, which then depends on getCategoryById.
			Long categoryId = getIntent().getExtras().getLong("categoryid");
			if(categoryId == null)
			{
				finish();
			}
			else
			{
				mCategory = mApplicationContext.DataManager.getCategoryById(categoryId);
				
				// With no category found, the activity closes without wiring the buttons or
				// setting a result.
				if(mCategory == null)
				{
					finish();
				}
				else
				{
					EditText group_name_text = (EditText)findViewById(R.id.group_name_text);
					group_name_text.setText(mCategory.getName());
					
					ColorPickerPanelView group_color = (ColorPickerPanelView)findViewById(R.id.group_color);	
					// mColor starts at the stored color, so pressing OK without opening the picker
					// keeps the color unchanged.
					mColor = mCategory.getColor();
					group_color.setColor(mCategory.getColor());
					group_color.setOnClickListener( new View.OnClickListener() {
	    	        	public void onClick(View v) {
	    	            	ColorPicker colorPicker = new ColorPicker(ManageCategoryPropertyActivity.this, ManageCategoryPropertyActivity.this, mCategory.getColor());
	    	            	colorPicker.show();
	    	            }
	    	        });
					
			    	Button okButton  = (Button)findViewById(R.id.ok);
			    	okButton.setOnClickListener(OkListener);
			    	
			    	Button cancelButton  = (Button)findViewById(R.id.cancel);
			    	cancelButton.setOnClickListener(CancelListener);

				}
			}
		} catch (Exception e1) {
			// The error is only logged, and the screen stays up with whatever views were filled
			// before it.
			LoggingHelper.logError(e1);
		}
	}

	@Override
	public void colorChanged(int color) {

		ColorPickerPanelView group_color = (ColorPickerPanelView)findViewById(R.id.group_color);	
		// Only the pending value and the swatch change; the category is written only by OK.
		mColor = color;
		group_color.setColor(color);
	}
	
	private View.OnClickListener OkListener = new View.OnClickListener() {
        public void onClick(View v) {
             try {
            	 EditText etName = (EditText)findViewById(R.id.group_name_text);
            	 String name = etName.getText().toString();
            	 // Surrounding spaces are trimmed, and the name is otherwise saved as typed,
            	 // including an empty one.
            	 mCategory.setName(name.trim());
             	 mCategory.setColor(mColor);
          		 mApplicationContext.DataManager.updateCategory(mCategory);
          		 setResult(Activity.RESULT_FIRST_USER);
 				 finish();
         	} catch (Exception e) {
         		 // The activity stays open on failure, so the user can retry or cancel.
         		 Toast.makeText(mApplicationContext, R.string.standard_error_message, Toast.LENGTH_LONG).show();
         		 LoggingHelper.logError(e);
         	}
        }
   };  
   
   private View.OnClickListener CancelListener = new View.OnClickListener() {
       public void onClick(View v) {
       		setResult(Activity.RESULT_CANCELED);
			finish();
       }
  };   
	
}
