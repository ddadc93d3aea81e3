/*
 * Sets up the process when the application starts. onCreate creates the shared WebSocketControl,
 * records the application context and starts Flurry analytics with logging on. It then publishes
 * itself as the singleton and sets up the image loader and the preferences helper. Other code
 * reaches the socket and the instance through the static getters once onCreate has run.
 */
package com.garvilio.skychat.skychatapp;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.garvilio.skychat.skychatapp.util.PrefsHelper;

public class App extends MultiDexApplication {
    public static Context context;

    private ImageLoader imageLoader;
    private static WebSocketControl socket;
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public static synchronized WebSocketControl getSocket() {
        return socket;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        socket = new WebSocketControl(this);
        // Kept only when unset, so an earlier assigned context is not overwritten.
        if (context == null)
            context = this.getApplicationContext();

        initLogger();
        initApplication();
    }

    private void initImageLoader(Context context) {
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(context);
        imageLoader.init(configuration);
    }

    public void removeCache() {
        // Needs initImageLoader to have run, so this is valid only after onCreate. It clears the
        // memory entries for the "http" key and the whole disk cache.
        MemoryCacheUtils.removeFromCache("http", imageLoader.getMemoryCache());
        imageLoader.clearDiskCache();
    }

    private void initApplication() {
        // getInstance returns null until this line has run.
        instance = this;
        initImageLoader(this);
        new PrefsHelper(this);
    }

    /** Initialisation Flurry analytics */

    private void initLogger() {
        new FlurryAgent.Builder().withLogEnabled(true).build(this, "YOUR_FLURRY_API_KEY");
    }

}
