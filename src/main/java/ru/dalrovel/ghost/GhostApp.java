/*
 * Sets up app-wide services once per process, before any screen runs. It stores the application
 * context for static access and points the lazy loader's cache at the external cache directory,
 * falling back to internal cache. Then it hands the context to preferences and helpers and loads
 * sounds, SMS message texts and the map API key.
 */
package ru.dalrovel.ghost;

import android.app.Application;
import android.content.Context;

import util.log.Logger;

import java.io.File;

import ru.dalrovel.ghost.tabs.maps.YandexMapKit;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.LazyLoader;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.SmsToasts;
import ru.dalrovel.ghost.utils.SoundMgr;

public class GhostApp extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();

        // A failure in cache setup is only logged, so the rest of the startup still runs.
        try {
            File cacheDir = getExternalCacheDir();
            if (cacheDir == null)
                cacheDir = getCacheDir();
            cacheDir.mkdirs();

            LazyLoader.getInstance().setCachePath(cacheDir.getAbsolutePath());
        } catch (Exception e) {
            Logger.error(e);
        }

        Prefs.setContext(appContext);
        AppHelper.setAppContext(appContext);
        SoundMgr.loadSounds(getApplicationContext());
        SmsToasts.initMessages();
        YandexMapKit.setApiKey();

        super.onCreate();
    }
}
