package com.galrelor.android.util;

/**
 * Task callback that may also receive the task's result; the plain completion does nothing unless
 * overridden.
 */
public abstract class TaskCallback<T> implements com.galrelor.contracts.interfaces.TaskCallback<T> {

    @Override
    public void onTaskComplete() {
    }

    public abstract void onTaskComplete(T result);
}
