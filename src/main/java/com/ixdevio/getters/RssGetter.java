/*
 * Downloads the articles of one RSS feed on a background thread. It stores them on the RssFeed or,
 * on any exception, marks the feed's URL invalid. Afterwards it tells the RssWatcher on the UI
 * thread; the results are read from the feed object itself.
 */
package com.ixdevio.getters;

import android.app.Activity;
import android.os.AsyncTask;

import com.ixdevio.model.FeedArticle;
import com.ixdevio.model.RssFeed;
import com.ixdevio.util.IxdevioServer;
import com.ixdevio.util.RssWatcher;

import java.util.List;

public class RssGetter extends AsyncTask<RssFeed, Void, Void> {
  private final String TAG = "RssGetter";
  private final RssWatcher rssWatcher;
  private final Activity activity;

  public RssGetter(Activity activity, RssWatcher rssWatcher) {
    this.rssWatcher = rssWatcher;
    this.activity = activity;
  }

  @Override
  protected Void doInBackground(RssFeed... params) {
    IxdevioServer ixdevioServer = new IxdevioServer(activity);
    // Only the first feed passed to execute is processed.
    RssFeed feed = params[0];
    try {
      List<FeedArticle> entries = ixdevioServer.downloadFeedArticles(feed.getUrl());
      feed.setArticles(entries);
    } catch (Exception e) {
      // Every kind of failure, network or parse, is recorded the same way, as an invalid URL.
      feed.setInvalidUrl(true);
    }
    return null;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected void onPostExecute(Void result) {
    // The watcher is told even after a failure, so it must check the feed's invalid flag.
    if (rssWatcher != null) {
      rssWatcher.RssIsHere();
    }
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
  }
}
