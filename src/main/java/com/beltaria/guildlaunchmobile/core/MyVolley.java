/*
 * Holds the app's single Volley RequestQueue and an ImageLoader built on it. Application.onCreate
 * must call init before either getter is used, since both answer null until then.
 */
package com.beltaria.guildlaunchmobile.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue and image loader, made by Application.onCreate.
 */
public class MyVolley {

    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;

    static void init(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache's default size counts entries, so this keeps at most 20 bitmaps keyed by
            // URL and evicts the least recently used one first.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }
}
