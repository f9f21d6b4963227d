package com.weldaza.fma.views.fragments.adapters.providers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.views.fragments.adapters.listeners.AsyncListProviderListener;

import java.util.Date;

/**
 * Fetches the rows of a schedule tab for a date and keeps one adapter up to date with them.
 * R is the server answer, A the adapter it fills. A subclass sends its request in startRequest and
 * ends it with notifySuccess or notifyError; the listener and context may be null while the screen
 * is paused, and then nothing is told.
 */
public abstract class AsyncListAdapterProvider<R, A extends ListAdapter> {

    private Context context;
    private AsyncListProviderListener listener;
    private MBOTab mboTab;
    private Date dateParam;
    /**
     * Made by the subclass on the first answer unless setAdapter gave one; later answers refill
     * it.
     */
    protected A adapter;

    public abstract void startRequest();

    public abstract void cancelRequest();

    /**
     * Gives null where a position has no detail screen, or for the list kind the provider does not
     * use.
     */
    public abstract Fragment getFragmentFromListPosition(ExpandableListView listView, int groupPosition, int childPosition);

    public abstract Fragment getFragmentFromListPosition(android.widget.ListView listView, int position);

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAsyncListAdapterListener(AsyncListProviderListener listener) {
        this.listener = listener;
    }

    public MBOTab getMboTab() {
        return mboTab;
    }

    public void setMboTab(MBOTab mboTab) {
        this.mboTab = mboTab;
    }

    public Date getDateParam() {
        return dateParam;
    }

    public void setDateParam(Date dateParam) {
        this.dateParam = dateParam;
    }

    /** The screen hands back the adapter it shows (null before the first answer). */
    @SuppressWarnings("unchecked")
    public void setAdapter(ListAdapter adapter) {
        // The adapter must really be an A: the cast is unchecked, so a wrong type fails only where
        // the subclass uses it.
        this.adapter = (A) adapter;
    }

    protected void notifySuccess() {
        // With no listener the adapter may still be filled, but no one is told.
        if (listener != null) {
            listener.onAsyncCallSuccess(this, adapter);
        }
    }

    protected void notifyError(String errorMessage) {
        if (listener != null) {
            listener.onAsyncCallError(this, errorMessage);
        }
    }
}
