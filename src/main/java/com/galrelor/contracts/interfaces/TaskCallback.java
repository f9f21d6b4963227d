package com.galrelor.contracts.interfaces;

/**
 * Called when a task has finished.
 */
public interface TaskCallback<T> {

    void onTaskComplete();
}
