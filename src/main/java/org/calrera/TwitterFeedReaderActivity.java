package org.calrera;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.DataRetriever.TravelAlert;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.AdBannerManager;
import org.calrera.utils.ProgressTask;

public class TwitterFeedReaderActivity extends BaseActivity {

	private ArrayList<TravelAlert> tweets = null;
    
    // We use this to save state when orientation changes
	private boolean retaining = false;    
	private boolean loading = false;
	
	private TweetListAdapter adapter = null;

	private AdBannerManager lifecycleMonitor = null;
		
	/**
	 * Static so the static task can call it on whichever activity it is attached to; invalidating
	 * the menu makes onCreateOptionsMenu rerun and show or hide the spinner.
	 */
	private static void updateOptionsMenu(TwitterFeedReaderActivity activity, boolean loading) {
		activity.loading = loading;
		activity.supportInvalidateOptionsMenu();
	}

	/**
	 * Handed across a configuration change; a running task takes precedence over a finished list
	 * in onCreate.
	 */
	private static class RetainedState {
		TweetLoaderTask task = null;
		ArrayList<TravelAlert> tweets = null;
	}
	
	private static class TweetLoaderTask extends ProgressTask<TwitterFeedReaderActivity, Void, Void, TweetLoaderTask.TweetLoadResult> {

		class TweetLoadResult {
			boolean failed = false;
			ArrayList<TravelAlert> tweets = null;
		}

		public TweetLoaderTask(boolean cancellable) {
			super(cancellable);
		}

		@Override
		protected TweetLoadResult doInBackground(Void... params) {
			// Any exception from the retriever marks the result failed and leaves tweets null.
			final TweetLoadResult r = new TweetLoadResult();

            AppUtils.noOp();
			try {
				r.tweets = ServiceLocator.getInstance().getDataRetriever().getTravelAlerts();
			} catch (Exception e) {
				r.failed = true;
			}
			return r;
		}

		@Override
		protected void onPreExecute() {
            AppUtils.noOp();
			super.onPreExecute();
			
			// getActivity() is null while the task is detached between activity instances, so the
			// UI steps are skipped then.
			if (getActivity() != null) {
				getActivity().showEmptyMessage(getActivity(),"",true);				
				updateOptionsMenu(getActivity(), true);
			}
		}

		@Override
		protected void onPostExecute(TweetLoadResult r) {
            AppUtils.noOp();
			super.onPostExecute(r);
			if (getActivity() != null) {
				// Clearing the helper marks that no load is running, which lets the refresh action
				// start a new one.
				getActivity().setUtilsHelper(null);
			}
			
			if (!r.failed) {
				// Results are dropped if the task was cancelled or no activity is attached.
				if (!isCancelled() && getActivity() != null) {
					getActivity().adapter.setTweets(r.tweets);
					getActivity().tweets = r.tweets;

					if (getActivity().tweets.size() == 0)
					    getActivity().showEmptyMessage(getActivity(), getActivity().getResources().getString(R.string.no_result_found),false);

					updateOptionsMenu(getActivity(), false);
				}
			} else {
				if (getActivity() != null) {
					getActivity().showEmptyMessage(getActivity(),getActivity().getResources().getString(R.string.network_unreachable),false);
					updateOptionsMenu(getActivity(), false);
				}
			}			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 	
        AppUtils.noOp();
		super.onCreate(savedInstanceState);
		
		initViews();
		
		// Non-null only when the previous instance returned state from
		// onRetainCustomNonConfigurationInstance.
		final RetainedState s = (RetainedState) getLastCustomNonConfigurationInstance();
		
		if (s != null) {
			if (s.task != null) {
				// The running task is rebound to this instance so its callbacks update the new
				// views.
				setUtilsHelper(s.task);
				((TweetLoaderTask)getUtilsHelper()).setActivity(this);
				updateOptionsMenu(this, true);
			} else if (s.tweets != null) {
				tweets = s.tweets;
				adapter.setTweets(tweets);
			} else {
				TwitterFeedReaderActivity.this.startLoading();
			}
		} else {
			TwitterFeedReaderActivity.this.startLoading();
		}		
	}

    private void initViews() {
        setContentView(R.layout.twitter_feed_reader);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);        
        ActionBar ab = getSupportActionBar();                
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.twitter_feed_reader_title);
        toolbar.setNavigationOnClickListener(new FinishOnClickListener(this));
        
        lifecycleMonitor = new AdBannerManager(this);
        
        final ListView list = (ListView)findViewById(R.id.tweet_list);
        this.registerForContextMenu(list);
        
        list.setEmptyView((RelativeLayout)findViewById(R.id.empty_feed));
        
        // Shows the loading text with a progress bar until the task's own callbacks replace it.
        showEmptyMessage(this, getString(R.string.loading_news), true);
        
		adapter = new TweetListAdapter(this);
		list.setAdapter(adapter);

		if (this.tweets != null) {
			adapter.setTweets(this.tweets);
		}
			
		list.setOnItemClickListener(new ContextMenuItemClickListener(this));
    }
    
    private void startLoading() {
		final TweetLoaderTask loader = new TweetLoaderTask(false);		
		setUtilsHelper(loader);
		loader.setActivity(this);	
		// Runs on the thread pool executor so it does not queue behind other AsyncTasks on the
		// default serial executor.
		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	final AdapterView.AdapterContextMenuInfo listItemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	
    	if (listItemInfo != null) {
			TravelAlert t = (TravelAlert) adapter.getItem(listItemInfo.position);

			String url = null;
			
			final int option = item.getItemId();
			
			switch (option) {
			case 0:
			    // show tweet
				url = "http://twitter.com/"+t.screenName+"/status/"+t.id;									
				break;
			case 1: {
				// go to url
				final String urlItem = (String)item.getTitle();
				int is = urlItem.indexOf("http://");

				if (is != -1) {
					url = urlItem.substring(is);					
				}					
			} break;
			default: { }
			}
        	
	    	// Failures, such as no app handling the address, are reported instead of crashing.
	    	try {
	    		   /* This will throw an exception if no app can handle the URL */
	    		if (url != null && url.length() > 0)
				    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
	    	} catch (Exception e) {
	    		AppUtils.reportError(e);
	    	}
    	}
    	
    	return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);

    	final AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;
    
    	int id = v.getId();
    	
    	if (id == R.id.tweet_list) {    		
			TravelAlert t = (TravelAlert) adapter.getItem(ai.position);			

			String url = null;
			int is = t.text.indexOf("http://");
			
			if (is != -1) {
				int ie = t.text.indexOf(" ", is + 7);
				int ie2 = ie != -1? ie:t.text.length();

			    url = t.text.substring(is, ie2);
			}
			
			// Item ids 0 and 1 are the cases handled in onContextItemSelected.
			menu.add(0, 0, 0, R.string.show_tweet);
			
			if (url != null) {
				menu.add(0, 1, 1, getString(R.string.go_to_url)+" "+url);
			}
    	}
    }
    
    @Override
    public void onDestroy() {
        AppUtils.noOp();
        
    	if (getUtilsHelper() != null) {
    		// When retaining, the task was handed to the next instance and is only detached;
    		// otherwise it is also cancelled, passing false, before being detached.
    		if (!retaining)
                getUtilsHelper().cancel(false);
            getUtilsHelper().clearActivity();
    	}

    	lifecycleMonitor.destroy();

    	super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	AppUtils.noOp();
    	lifecycleMonitor.pause();
    	super.onPause();
    }

    @Override
    public void onResume() {
    	AppUtils.noOp();    	
    	super.onResume();
    	lifecycleMonitor.resume();
    }
    
    private void showEmptyMessage(TwitterFeedReaderActivity activity, String message, boolean showProgress) {
		final RelativeLayout emptyLayout = (RelativeLayout)((ListView)activity.findViewById(R.id.tweet_list)).getEmptyView();  
		
		final TextView messageView = (TextView)emptyLayout.findViewById(R.id.empty_nearby_message);					
		if (message.length() > 0) {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(message);
		} else {
			messageView.setVisibility(View.GONE);
		}
		
		final ProgressBar progress = (ProgressBar)emptyLayout.findViewById(R.id.empty_nearby_progress);
		progress.setVisibility(showProgress?View.VISIBLE:View.GONE);					
	}
    
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        AppUtils.noOp();
    
        // Set before onDestroy runs so that onDestroy keeps the task alive.
        retaining = true;
    
        RetainedState s = new RetainedState();
        s.task = (TweetLoaderTask) getUtilsHelper();
        
        s.tweets = tweets;

        return(s);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    
    	// Item id 0 is handled as refresh in onOptionsItemSelected.
    	final MenuItem refresh = menu.add(0 , 0, 0, R.string.refresh).setIcon(R.drawable.ic_action_refresh);
    	
    	MenuItemCompat.setShowAsAction(refresh, MenuItem.SHOW_AS_ACTION_ALWAYS);
    
    	if (loading) {
    		MenuItemCompat.setActionView(refresh,R.layout.refresh);
    	} else {
    		MenuItemCompat.setActionView(refresh,(View) null);
    	}
    
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	final int itemId = item.getItemId();
    	
    	switch (itemId) {    	
    	case android.R.id.home:{
    	    finish();
    	    break;
    	} case 0: {
    		// A refresh is ignored while a load is running; otherwise the list is cleared before
    		// reloading.
    		if (getUtilsHelper() == null) {
    			adapter.setTweets(new ArrayList<TravelAlert>());
    			updateOptionsMenu(this, true);
    			startLoading();
    		} 
    		break;
    	}
    	}
    
    	return(true);
    }	

}
