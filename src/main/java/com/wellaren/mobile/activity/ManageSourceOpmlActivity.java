/*
 * Imports feeds from an OPML document that the user names by URL or by file path, and shows its
 * outlines in a list. The open button starts an OpenTask, which disables the button and downloads
 * or reads the document in the background. It parses the document and pre-selects each outline
 * whose XML URL matches a stored feed's link. onPostExecute binds the outlines to the list and
 * re-enables the button. A counter behind showProgress and hideProgress keeps the title-bar
 * spinner on while a task runs.
 */
package com.wellaren.mobile.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.mobile.R;
import com.wellaren.mobile.context.ApplicationContext;
import com.wellaren.mobile.data.Feed;
import com.wellaren.mobile.entity.HttpExecuteRequest;
import com.wellaren.mobile.entity.HttpExecuteResponse;
import com.wellaren.mobile.entity.Opml;
import com.wellaren.mobile.entity.OpmlOutline;
import com.wellaren.mobile.helper.IOHelper;
import com.wellaren.mobile.helper.LoggingHelper;
import com.wellaren.mobile.listadaptor.ManageSourceOpmlListAdapter;
import com.wellaren.mobile.manager.LocalizationManager;
import com.wellaren.mobile.manager.NetworkManager;
import com.wellaren.mobile.opml.OpmlParser;
import com.wellaren.mobile.util.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 导入源文件相关Activity
 * 
 */
public class ManageSourceOpmlActivity extends Activity {
	private ApplicationContext mApplicationContext;
	private AutoCompleteTextView mOpmlFileOrUrlTextView;
	private Button mOpenButton;
	private ListView mListView;
	private TextView mEmpty;
	private ManageSourceOpmlListAdapter mAdaptor;
	/**
	 * Counts the running tasks that asked for the spinner; hideProgress turns the spinner off only
	 * when this reaches 0.
	 */
	private int mProgress = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocalizationManager.SetDisplayLanguage(this);
	}

	private void hideProgress() {
		mProgress--;
		if (mProgress <= 0) {
			setProgressBarIndeterminateVisibility(false);
			mProgress = 0;
		}
	}

	private void open(String opmlFileOrUrl) {
		(new OpenTask(opmlFileOrUrl)).execute();
	}

	private View.OnClickListener openListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The input is trimmed first, so text with leading spaces still reaches the "http"
			// prefix test.
			String opmlFileOrUrl = mOpmlFileOrUrlTextView.getText().toString()
					.trim();
			open(opmlFileOrUrl);
		}
	};

	private void showProgress() {
		mProgress++;
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Window w = getWindow();
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(R.layout.manage_source_opml);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.icon_addmore_default);

		this.setTitle(R.string.add_feed);

		mApplicationContext = (ApplicationContext) this.getApplication();
		mListView = (ListView) findViewById(R.id.list);
		mEmpty = (TextView) findViewById(R.id.empty);

		mListView.setVisibility(View.VISIBLE);
		mEmpty.setVisibility(View.GONE);

		mOpenButton = (Button) findViewById(R.id.open_button);
		mOpenButton.setOnClickListener(openListener);
		mOpmlFileOrUrlTextView = (AutoCompleteTextView) findViewById(R.id.opml_file_or_url);

		mApplicationContext.AnalyticsTracker.trackEvent(this.getPackageName(),
				mApplicationContext.ConfigManager.getSourceVersionName(),
				"ManageSourceOpmlActivity", 0);
	}

	@Override
	protected void onResume() {
		LocalizationManager.SetDisplayLanguage(this);
		super.onResume();
	}

	class OpenTask extends AsyncTask<Void, Void, Void> {
		private String mOpmlFileOrUrl;
		private Opml mOpml;

		public OpenTask(String opmlFileOrUrl) {
			this.mOpmlFileOrUrl = opmlFileOrUrl;
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream inputStream = null;
			try {
				// Any text starting with "http", including "https", is treated as a URL;
				// everything else is treated as a file path or name.
				if (mOpmlFileOrUrl.startsWith("http")) {
					HttpExecuteResponse httpExecuteResponse = null;
					try {
						URL mUrl = null;
						try {
							// A malformed URL is logged and ends the task with mOpml still null.
							mUrl = new URL(mOpmlFileOrUrl);
						} catch (Exception ex) {
							LoggingHelper.logError(ex);
							mUrl = null;
						}

						if (mUrl == null) {
							return null;
						}

						HttpExecuteRequest httpExecuteRequest = new HttpExecuteRequest();
						httpExecuteRequest.setLink(mOpmlFileOrUrl);
						httpExecuteResponse = mApplicationContext.NetworkManager
								.HttpExecute(httpExecuteRequest);
						// Only a response the network manager accepts is parsed; otherwise mOpml
						// stays null.
						if (mApplicationContext.NetworkManager
								.IsValidHttpResponse(httpExecuteResponse)) {
							OpmlParser opmlParser = new OpmlParser(
									mApplicationContext);
							mOpml = opmlParser
									.parse(httpExecuteResponse.InputStream);
						}
					} catch (Exception e) {
						LoggingHelper.logError(e);
					} finally {
						// The response is released here whether the request and parse succeeded or
						// threw.
						NetworkManager.shutdown(httpExecuteResponse);
					}
				} else {
					File file = null;
					String fileName = mOpmlFileOrUrl;

					// 检查存放路径
					// 如果是合法的路径则直接使用
					file = new File(fileName);
					// Text that is not an existing regular file is searched for by name under
					// external storage, and the first match found is used. For example,
					// "feeds.opml" missing from the working path is looked up there.
					if (file == null || !file.exists() || !file.isFile()) {
						// 否则在外部存储中搜索
						List<File> foundFiles = new ArrayList<File>();
						File startDir = new File(Environment
								.getExternalStorageDirectory().getAbsolutePath());
						if (startDir != null && startDir.isDirectory()) {
							IOHelper.findFile(startDir, fileName, foundFiles);
							if (foundFiles.size() > 0) {
								file = foundFiles.get(0);
							}
						}
					}

					// If neither lookup found a file, mOpml stays null.
					if (file != null && file.exists() && file.isFile()) {
						try {
							inputStream = new FileInputStream(file);
							OpmlParser opmlParser = new OpmlParser(
									mApplicationContext);
							mOpml = opmlParser.parse(inputStream);
						} catch (Exception ex) {
							LoggingHelper.logError(ex);
						}
					}
				}

				if (mOpml != null && mOpml.getOpmlOutlines() != null) {
					List<Feed> feedDb = mApplicationContext.DataManager
							.getFeeds();
					for (Feed feed : feedDb) {
						// Each stored feed flags the first outline whose XML URL equals its link
						// exactly.
						for (OpmlOutline opmlOutline : mOpml.getOpmlOutlines()) {
							if (opmlOutline.getXMLUrl().equals(feed.getLink())) {
								opmlOutline.setIsSelected(true);
								break;
							}
						}
					}
				}
			} catch (Exception ex) {
				LoggingHelper.logError(ex);
			} finally {
				// Only the file branch sets this stream; the HTTP branch releases its response in
				// its own finally.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						LoggingHelper.logError(e);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// If nothing was parsed, mOpml is null and the adapter construction throws. The catch
			// then shows the error toast and the empty view.
			try {
				mAdaptor = new ManageSourceOpmlListAdapter(
						ManageSourceOpmlActivity.this,
						R.layout.manage_source_opml, mOpml.getOpmlOutlines());
				mListView.setAdapter(mAdaptor);
				mListView.setVisibility(View.VISIBLE);
				mEmpty.setVisibility(View.GONE);
			} catch (Exception ex) {
				Toast.makeText(ManageSourceOpmlActivity.this,
						R.string.standard_error_message, Toast.LENGTH_LONG)
						.show();
				mListView.setVisibility(View.GONE);
				mEmpty.setVisibility(View.VISIBLE);
				LoggingHelper.logError(ex);
			}

			// Progress and the button are restored on both paths, so another open can be started.
			hideProgress();
			mOpenButton.setEnabled(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The button stays disabled while the task runs, so only one open at a time is started
			// from it.
			mOpenButton.setEnabled(false);
			showProgress();
		}
	}
}
