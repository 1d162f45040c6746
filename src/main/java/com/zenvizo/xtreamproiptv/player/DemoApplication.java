/*
 * Keeps a static reference to itself for callers without a context. It hands out ExoPlayer
 * data-source factories and a lazily built download tracker, and each build call returns a new
 * factory.
 */
package com.zenvizo.xtreamproiptv.player;

import android.app.Application;
import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

/** The app's Application: ExoPlayer data sources and the download index for the players. */
public class DemoApplication extends Application {
    private static DemoApplication instance;
    private DownloadTracker downloadTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // The reference is set only here, so getInstance() returns null to any caller that runs
        // before Application.onCreate.
        instance = this;
    }

    public static DemoApplication getInstance(Context context) {
        // The cast holds only when the manifest names this class as the application.
        return (DemoApplication) context.getApplicationContext();
    }

    /** The running app, for callers without a context. */
    public static DemoApplication getInstance() {
        return instance;
    }

    public DataSource.Factory buildDataSourceFactory() {
        // The default factory serves file, asset and content URIs itself and passes http and https
        // URIs to the HTTP factory.
        return new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, "BlackPlayer"));
    }

    /**
     * synchronized so that two threads asking at once still share one tracker and one download
     * database provider.
     */
    public synchronized DownloadTracker getDownloadTracker() {
        if (downloadTracker == null) {
            downloadTracker = new DownloadTracker(new DefaultDownloadIndex(new ExoDatabaseProvider(this)));
        }
        return downloadTracker;
    }
}
