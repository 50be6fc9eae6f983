/*
 * Shares one in-memory bitmap cache and one table of in-flight downloads across the app through a
 * lazily created singleton. getImage answers from the cache or hands a miss to load. load records
 * the caller in pending and starts at most one FetchBitmapTask per icon. deliver then hands the
 * result to every waiting caller and removes the entry. displayImage builds on getImage and uses
 * the view tag to drop results for icons the view no longer shows.
 */
package no.priteria.routeplanner.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.task.FetchBitmapTask;
import no.priteria.routeplanner.common.task.SimpleTaskCallback;

/**
 * Loads icons (names resolved by DataManager.getIconUrl) with FetchBitmapTask and keeps them in a
 * memory cache. Each icon is fetched once at a time; callbacks run on the UI thread. The boolean
 * flags of the callers' signatures do not change the image.
 */
public class ImageLoader {

    private static ImageLoader instance;

    /**
     * Holds up to 100 bitmaps: LruCache counts entries here, not bytes, because sizeOf is not
     * overridden.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(100);
    /**
     * Maps an icon name to the callbacks waiting for that icon's download; a key is present
     * exactly while its download is running. It is guarded by its own monitor because requests may
     * come from threads other than the UI thread.
     */
    private final Map<String, List<LoadImageCallback>> pending = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void displayImage(Context context, String icon, ImageView view) {
        displayImage(context, icon, view, true, true, false);
    }

    public void displayImage(Context context, String icon, final ImageView view, boolean b1, boolean b2, boolean monitored) {
        // The view may be recycled for another icon before this one arrives.
        view.setTag(icon);
        final String requested = icon;
        getImage(context, icon, b1, b2, monitored, new LoadImageCallback() {
            @Override
            public void imageLoaded(Bitmap bitmap, boolean isSvg) {
                // A null icon has nothing to compare against, so its null bitmap is always
                // applied.
                if (requested == null || requested.equals(view.getTag())) {
                    view.clearAnimation();
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Returns the cached icon, or null; a non-null callback gets the icon (cached or once loaded;
     * null if it cannot be loaded).
     */
    public Bitmap getImage(Context context, final String icon, boolean b1, boolean b2, boolean monitored, final LoadImageCallback callback) {
        final Bitmap cached = icon != null ? cache.get(icon) : null;
        // Without a callback this is a pure cache lookup and starts no download.
        if (callback == null) {
            return cached;
        }
        // A null icon is answered with null at once. A cache hit is delivered immediately on the
        // UI thread, or posted to it from any other thread.
        if (cached != null || icon == null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.imageLoaded(cached, false);
                }
            });
        } else {
            load(icon, callback);
        }
        return cached;
    }

    public void preloadImage(Context context, String iconName) {
        if (iconName != null && cache.get(iconName) == null) {
            // A null callback still creates the pending entry, so later requests join this
            // download instead of starting another.
            load(iconName, null);
        }
    }

    private void load(final String icon, LoadImageCallback callback) {
        synchronized (pending) {
            List<LoadImageCallback> callbacks = pending.get(icon);
            // A download for this icon is already running, so the callback waits for it instead of
            // starting a second one.
            if (callbacks != null) {
                if (callback != null) {
                    callbacks.add(callback);
                }
                return;
            }
            callbacks = new ArrayList<>();
            if (callback != null) {
                callbacks.add(callback);
            }
            pending.put(icon, callbacks);
        }
        // AsyncTask must be started on the UI thread (getImage may run on a binder thread).
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                new FetchBitmapTask(new SimpleTaskCallback<Bitmap>() {
                    @Override
                    public void onComplete(Bitmap result) {
                        cache.put(icon, result);
                        deliver(icon, result);
                    }

                    @Override
                    public void onError() {
                        deliver(icon, null);
                    }
                }).execute(DataManager.getInstance().getIconUrl(icon));
            }
        });
    }

    private void deliver(String icon, Bitmap bitmap) {
        List<LoadImageCallback> callbacks;
        synchronized (pending) {
            // Removing the entry under the lock lets the next request start a fresh download. The
            // callbacks run outside the lock so they may request images again.
            callbacks = pending.remove(icon);
        }
        for (LoadImageCallback callback : callbacks) {
            callback.imageLoaded(bitmap, false);
        }
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public interface LoadImageCallback {
        void imageLoaded(Bitmap bitmap, boolean isSvg);
    }
}
