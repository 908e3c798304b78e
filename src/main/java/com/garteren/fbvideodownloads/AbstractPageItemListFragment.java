/*
 * Lists items scraped from web pages that are fetched with the WebView's cookies, for lists that
 * rely on a logged-in web session rather than a Graph token. On every resume, load looks for a
 * cookie for url. Without one it starts a web-only login whose success calls load again; with one
 * it points the HttpLoader under id 102 at url and starts it. HttpLoader fetches pages by hand and
 * follows redirects itself. It leaves turning a page into items to loadInBackground(String), and
 * it puts all earlier rows in front of each new page's rows.
 */
package com.garteren.fbvideodownloads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPageItemListFragment<D> extends AbstractFbItemListFragment implements
        FacebookCallback<LoginResult>, LoaderManager.LoaderCallbacks<List<D>> {
    private static final String TAG = AbstractPageItemListFragment.class.getSimpleName();

    /**
     * The page to list. load uses it both for the cookie lookup and as the loader's address.
     */
    protected String url = null;
    protected String next = null;

    private List<D> items = null;
    private File path = null;

    protected String source = null;

    private CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        path = activity.getFilesDir();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The Context overload uses the shared Downloads directory, while the Activity overload
        // uses the app's private files directory.
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // load and loadMore look the loader up by id 102, so it is created here, before onResume.
        getLoaderManager().initLoader(102, getArguments(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    // without a session cookie for the url, log in through the web first
    protected void load() {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);
        Log.d(TAG, "cookie = " + cookie);
        // A null or empty cookie both count as having no session.
        if (TextUtils.isEmpty(cookie)) {
            login();
        } else {
            // Shows the spinner only when there are no rows yet, so a reload keeps existing rows
            // visible.
            if (items == null || items.size() == 0) {
                showProgress(true);
            }
            HttpLoader httpLoader = (HttpLoader) getLoaderManager().getLoader(102);
            httpLoader.setUrl(this.url);
            httpLoader.startLoading();
        }
    }

    @Override
    protected void loadMore() {
        // There is no hasMore check here. The footer button is reachable only when the last finish
        // reported a next page.
        onLoadMoreStarted();
        HttpLoader httpLoader = (HttpLoader) getLoaderManager().getLoader(102);
        httpLoader.loadMore();
    }

    @Override
    protected View getView(Object item, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    protected int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    protected Object getItem(int position) {
        return items.get(position);
    }

    private void login() {
        LoginManager loginManager = LoginManager.getInstance();
        // A web-only login, in line with load's reliance on a web session cookie rather than a
        // token.
        loginManager.setLoginBehavior(LoginBehavior.WEB_ONLY);
        loginManager.registerCallback(callbackManager, this);
        loginManager.logInWithReadPermissions(this, null);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        load();
    }


    /**
     * Resolves next against url using java.net.URI rules. Example: url "/a/b?x=1" with next
     * "c?p=2" gives "/a/c?p=2". An empty url gives null, and so does a url that fails to parse,
     * after the warning is logged.
     */
    protected static String resolve(String url, String next) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String resolved = null;
        try {
            URI uri = new URI(url);
            uri = uri.resolve(next);
            resolved = uri.toString();
        } catch (URISyntaxException ex) {
            Log.w(TAG, ex);
        }
        return resolved;
    }

    @Override
    public Loader<List<D>> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<D>> loader, List<D> data) {
        showProgress(false);
        onLoadFinished(emptyLabel);
        onLoadMoreCompleted();
        HttpLoader httpLoader = (HttpLoader) loader;
        // Checked after onLoadFinished(emptyLabel), so the failure text replaces the normal empty
        // label.
        if (httpLoader.getError() != null) {
            setEmptyText("Loading failed");
        }
        showLoadMore(httpLoader.hasMore());
        items = data;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<D>> loader) {

    }

    /**
     * Holds the current page address in url, the next page's address in next, and in items the
     * rows of every page fetched so far.
     */
    public static class HttpLoader<D> extends MyAsyncTaskLoader<List<D>> {
        protected String url = null;
        protected String next = null;
        protected List<D> items = null;

        public HttpLoader(Context context) {
            super(context);
        }

        /**
         * A shallow copy into a new ArrayList. Null stays null.
         */
        @Override
        protected List<D> copyOf(List<D> data) {
            if (data == null) {
                return null;
            }
            return new ArrayList<>(data);
        }

        /**
         * Fetches and parses a single page. In this class it returns null.
         */
        protected List<D> loadInBackground(String url) {
            return null;
        }

        @Override
        public List<D> loadInBackground() {
            if (url == null) {
                return null;
            }
            List<D> items = loadInBackground(url);
            // Older rows go in front, so the list keeps page order. Example: 20 rows held and 10
            // new gives the 20 first, then the 10. An abandoned or cancelled run keeps the old
            // rows and returns them.
            if (!isAbandoned() && !isLoadInBackgroundCanceled()) {
                if (this.items != null) {
                    items.addAll(0, this.items);
                }
                this.items = items;
            }
            return this.items;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean hasMore() {
            return next != null;
        }

        public void loadMore() {
            // onContentChanged makes a started loader reload with the next page's address.
            setUrl(next);
            onContentChanged();
        }

        // fetches the page with the WebView cookies, following redirects by hand
        protected String load(String url) {
            CookieManager cookieManager = CookieManager.getInstance();
            // The cookie is looked up per address, so each redirect hop sends the cookie for its
            // own address.
            String cookie = cookieManager.getCookie(url);
            // A failed fetch gives an empty page, so the parsers find no items.
            String body = "";
            // A static, process-wide setting for every HttpURLConnection. Redirects are followed
            // by the recursive call below, which sends each hop's own cookie.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.addRequestProperty("Cookie", cookie);
                con.addRequestProperty("Host", "mobile.facebook.com");
                con.addRequestProperty("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; " +
                        "rv:47.0) Gecko/20100101 Firefox/47.0");
                con.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml" +
                        ";q=0.9,*/*;q=0.8");
                con.setRequestMethod("GET");
                int rc = con.getResponseCode();
                // Any 3xx response fetches the Location target through a nested load, and that
                // call's body becomes this one's result.
                if (rc >= 300 && rc < 400) {
                    String location = con.getHeaderField("Location");
                    Log.d(TAG, "redirected to : " + location);
                    body = load(location);
                } else {
                    // Reads in 512-byte chunks and decodes with the platform default charset.
                    InputStream is = con.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int c;
                    byte[] buff = new byte[512];
                    while ((c = is.read(buff)) != -1) {
                        bos.write(buff, 0, c);
                        bos.flush();
                    }
                    body = new String(bos.toByteArray());
                }
            } catch (IOException ex) {
                Log.w(TAG, ex);
                // On I/O failure body stays empty and the error is kept for getError.
                exception = ex;
            } finally {
                if (con != null) {
                    // Runs on success and on failure, so the connection is always closed before
                    // returning.
                    con.disconnect();
                }
            }
            return body;
        }
    }
}
