/*
 * Feeds a list view with travel alert posts. setTweets swaps in a new list and tells the view to
 * refresh, and getView fills one row per post, recycled or newly inflated, with the author as
 * "@name", the post text and its formatted time.
 */
package org.calrera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.calrera.data.DataRetriever.TravelAlert;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

/**
 * Rows of the travel alert posts shown by TwitterFeedReaderActivity: author, text and time.
 */
public class TweetListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The pattern gives the short weekday, day, short month and 24-hour time, with English names
     * from Locale.UK.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM, HH:mm", Locale.UK);
    private ArrayList<TravelAlert> tweets = new ArrayList<>();

    public TweetListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setTweets(ArrayList<TravelAlert> tweets) {
        // The caller's list becomes the adapter's data, and notifyDataSetChanged makes the view
        // ask for its rows again.
        this.tweets = tweets;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Object getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every field is set again below, so nothing from its
        // earlier post stays.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.tweet_item, parent, false);
        // A post without a date shows an empty time instead of failing in format.
        TravelAlert tweet = tweets.get(position);
        ((TextView) view.findViewById(R.id.tweet_screen_name)).setText("@" + tweet.screenName);
        ((TextView) view.findViewById(R.id.tweet_news)).setText(tweet.text);
        ((TextView) view.findViewById(R.id.tweet_time)).setText(tweet.date != null ? dateFormat.format(tweet.date) : "");
        return view;
    }
}
