package com.weldaza.fma.views.fragments.adapters.listeners;

import android.widget.ListAdapter;

import com.weldaza.fma.views.fragments.adapters.providers.AsyncListAdapterProvider;

/**
 * Told by an AsyncListAdapterProvider when its request ends: the filled adapter, or the error text.
 */
public interface AsyncListProviderListener {

    /**
     * The adapter may be one the provider made on the first answer.
     */
    void onAsyncCallSuccess(AsyncListAdapterProvider<?, ?> provider, ListAdapter adapter);

    /**
     * The shown providers pass VolleyError.getMessage, which may be null.
     */
    void onAsyncCallError(AsyncListAdapterProvider<?, ?> provider, String errorMessage);
}
