/*
 * Holds a lazily created single instance carrying a synchronized map from string keys to
 * soft-referenced bitmaps, a two-thread executor and a cache directory path.
 */
package ru.dalrovel.ghost.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LazyLoader {

    private static LazyLoader instance = null;

    public static LazyLoader getInstance()
    {
        if(instance==null)
            instance = new LazyLoader();
        return instance;
    }


    /**
     * Soft references let the garbage collector drop cached bitmaps under memory pressure.
     */
    protected Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    protected ExecutorService executor = Executors.newFixedThreadPool(2);
    protected String cachePath;

    public void setCachePath(String path) {
        // Stored with a trailing "/" for appending file names; the directory and any missing
        // parents are created when absent.
        this.cachePath = path + "/";
        File dir = new File(path);
        if(!dir.isDirectory())
            dir.mkdirs();
    }
}
