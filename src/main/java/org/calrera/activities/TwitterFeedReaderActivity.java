/*
 * Lists tweets loaded by a background TweetTask and keeps either that task or the loaded list
 * across configuration changes. onCreate reattaches a retained running task, reuses retained
 * tweets, or starts loadTweets. onRetainCustomNonConfigurationInstance packs the current task and
 * tweets and sets configChanging, so onDestroy detaches the task without cancelling it. The
 * refreshing flag decides whether the refresh action shows a progress view.
 */
package org.calrera.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.datepicker.q_2;

import java.util.ArrayList;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

import ui.BaseActivity;
import ui.ItemClickListener;
import ui.RetainedState;
import ui.TweetTask;

import adapters.TweetAdapter;

import actionbar.ActionBarHelper;

public class TwitterFeedReaderActivity extends BaseActivity {

	/**
	 * Id of the refresh action; context item ids are compared against it too.
	 */
	public static final int MENU_REFRESH = 0;
	public ArrayList tweets = null;
	/**
	 * Set only when state is retained for a configuration change; onDestroy reads it to keep the
	 * task alive.
	 */
	public boolean configChanging = false;
	public boolean refreshing = false;
	public TweetAdapter adapter = null;

	/**
	 * An empty text puts the empty view in loading state, with the spinner shown and the message
	 * hidden. A non-empty text shows the message and hides the spinner. The list must already have
	 * a RelativeLayout empty view holding both ids.
	 */
	public static void showEmptyMessage(TwitterFeedReaderActivity trActivity, String text) {
		ListView list = trActivity.findViewById(R.id.tweet_list);
		TextView statusText;
		ProgressBar progress;
		RelativeLayout emptyView = (RelativeLayout) list.getEmptyView();
		statusText = emptyView.findViewById(R.id.empty_nearby_message);
		if (!text.isEmpty()) {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(text);
		} else {
			statusText.setVisibility(View.GONE);
		}
		progress = emptyView.findViewById(R.id.empty_nearby_progress);
		progress.setVisibility(text.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null) {
			androidx.datastore.preferences.protobuf.h_2.w(adapter.items.get(info.position));
			int itemId = item.getItemId();
			String uri = null;
			if (itemId == MENU_REFRESH) {
				throw null;
			} else if (itemId == 1){
				CharSequence dataContainedByTheItem = item.getTitle();
				String r = (String) dataContainedByTheItem;
				int uriStarts = r.indexOf("http://");
				if (uriStarts != -1) {
					uri = r.substring(uriStarts);
				}
			}
			// Any exception from startActivity, such as ActivityNotFoundException when nothing
			// handles the uri, is swallowed.
			try {
				if (uri != null && uri.length() > 0) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(i);
				}
			} catch (Exception e) {
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_feed_reader);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportToolbar(toolbar);
		ActionBarHelper aBar = this.actionBarHelper();
	    aBar.setHomeButtonEnabled(true);
	    aBar.setTitle(R.string.twitter_feed_reader_title);
	    toolbar.setNavigationOnClickListener(new q_2(this, 20));
		ListView mainlist = findViewById(R.id.tweet_list);
		registerForContextMenu(mainlist);
		// The empty view shows while the adapter has no rows; the empty text starts it in loading
		// state.
		mainlist.setEmptyView((RelativeLayout) findViewById(R.id.empty_feed));
		TwitterFeedReaderActivity.showEmptyMessage(this, "");
		adapter = new TweetAdapter(this);
		mainlist.setAdapter(adapter);
		if (tweets != null) {
			adapter.setItems(tweets);
		}
		mainlist.setOnItemClickListener(new ItemClickListener());

		// A retained running task takes precedence: it is reattached and the refresh spinner is
		// shown. Otherwise retained tweets are reused, or a fresh load starts.
		RetainedState state = (RetainedState) getLastCustomNonConfigurationInstance();
		if (state != null) {
			if (state.task != null) {
				task = state.task;
				state.task.attach(this);
				refreshing = true;
				refreshOptionsMenu();
			} else {
				if (state.tweets != null) {
					tweets = state.tweets;
					adapter.setItems(tweets);
				} else {
					loadTweets();
				}
			}
		} else {
			loadTweets();
		}
    }

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		if (v.getId() == R.id.tweet_list) {
			androidx.datastore.preferences.protobuf.h_2.w(adapter.items.get(info.position));
			throw null;
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuItem m1 = menu.add(0, MENU_REFRESH, 0, R.string.refresh);
		m1.setIcon(R.drawable.ic_action_refresh);
		m1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// While refreshing, the action shows the refresh layout instead of its icon.
		if (refreshing) {
			m1.setActionView(R.layout.refresh);
		} else {
			m1.setActionView(null);
		}
		return true;
	}

	@Override
	public final void onDestroy() {
		// On a real finish the task is cancelled without interrupting it. On a configuration
		// change it is only detached, so the next instance can attach it.
		if (task != null) {
			if (!configChanging) {
				task.cancel(false);
			}
			task.detach();
		}
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case MENU_REFRESH:
				// Ignored while a task is held. Otherwise it clears the list, shows the spinner
				// and starts a new load.
				if (task == null) {
					adapter.setItems(new ArrayList<>());
					refreshing = true;
					refreshOptionsMenu();
					loadTweets();
				}
				break;
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final Object onRetainCustomNonConfigurationInstance() {
		// Set here because this runs before onDestroy during a configuration change.
		configChanging = true;
		RetainedState state = new RetainedState();
		state.task = (TweetTask) task;
		state.tweets = tweets;
		return (state);
	}

	public final void loadTweets() {
		// Stored in task before attaching, so onDestroy and the retained state see it.
		TweetTask tweetTask = new TweetTask();
		task = tweetTask;
		tweetTask.attach(this);
		tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

}
