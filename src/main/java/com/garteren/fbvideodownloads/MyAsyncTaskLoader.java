package com.garteren.fbvideodownloads;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that keeps its last result and hands out copyOf it, so the arrays and lists that a
 * subclass keeps building never reach the UI. A start with a kept result delivers it again and
 * loads only when there is none or the content changed. A start while a load runs or waits to be
 * delivered starts no second one, since the loaders add each page to the pages that they hold.
 */
public abstract class MyAsyncTaskLoader<T> extends AsyncTaskLoader<T> {
    protected Exception exception = null;
    private T data = null;
    private boolean loading = false;

    public MyAsyncTaskLoader(Context context) {
        super(context);
    }

    protected abstract T copyOf(T data);

    public Exception getError() {
        return exception;
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null && !loading) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        exception = null;
        loading = true;
        super.onForceLoad();
    }

    @Override
    public void deliverResult(T data) {
        this.data = data;
        loading = false;
        if (isStarted()) {
            super.deliverResult(data == null ? null : copyOf(data));
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        data = null;
    }
}
