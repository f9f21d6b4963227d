package com.weldaza.fma.util;

import android.content.Context;

/**
 * Holds the application context for storage work; built once when the application starts.
 */
public class StorageManager {

    private static StorageManager instance;

    private final Context context;

    private StorageManager(Context context) {
        // Keeps the application context, so the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized void buildInstance(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (instance == null) {
            instance = new StorageManager(context);
        }
    }
}
