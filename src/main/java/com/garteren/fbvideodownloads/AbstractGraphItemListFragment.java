/*
 * Lists items from a Graph API path with paging. The "permission" and "path" fragment arguments
 * set the path and the one read permission it needs. On resume it starts a login if the current
 * token lacks that permission, and loads otherwise. The token tracker reacts to later token
 * changes: it loads, leaves the screen when the permission was declined, or logs in again.
 * Fetching goes through the nested GraphRequestLoader under loader id 101. load gives it a fresh
 * request, loadMore points it at the next page, and the loader returns every page joined so far,
 * which onLoadFinished stores as items.
 */
package com.garteren.fbvideodownloads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractGraphItemListFragment extends AbstractFbItemListFragment
        implements View.OnClickListener, FacebookCallback<LoginResult>,
        LoaderManager.LoaderCallbacks<JSONArray> {
    private static final String TAG = AbstractGraphItemListFragment.class.getSimpleName();

    /**
     * Receives login results. onActivityResult forwards to it, and without that the login
     * callbacks would never fire.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * The token for new requests. It is read in onCreate and replaced only when the tracker sees a
     * token that holds the permission.
     */
    private AccessToken accessToken = null;
    private GraphRequest next = null;
    /**
     * The loader's last successful result. It holds every page fetched so far, because the loader
     * accumulates them.
     */
    private JSONArray items = null;

    protected String permission;
    protected String path;
    /**
     * Query parameters sent with every request. The bundle starts empty.
     */
    protected Bundle params = new Bundle();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Three cases: a new token that holds the permission starts a load; a token that lists it as
     * declined leaves the screen; anything else, including a null token after logout, asks for
     * login again.
     */
    private AccessTokenTracker accessTokenTracker = new AccessTokenTracker() {
        @Override
        protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                   AccessToken currentAccessToken) {
            if (currentAccessToken != null && hasPermission(permission,
                    currentAccessToken.getPermissions())) {
                accessToken = currentAccessToken;
                load(path, params);
            } else if (currentAccessToken != null
                    && hasPermission(permission, currentAccessToken.getDeclinedPermissions())) {
                if (callbacks != null) {
                    callbacks.onExit();
                }
            } else {
                login();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started here and stopped in onDestroy, so token changes are seen for the fragment's
        // whole life.
        accessTokenTracker.startTracking();
        if (getArguments() != null) {
            permission = getArguments().getString("permission");
            path = getArguments().getString("path");
        }
        accessToken = AccessToken.getCurrentAccessToken();
        // path and accessToken are set first because initLoader calls onCreateLoader, which builds
        // the first request from them.
        getLoaderManager().initLoader(101, getArguments(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null permission counts as granted, so a fragment with no permission only needs some
        // token.
        if (accessToken == null || !hasPermission(permission, accessToken.getPermissions())) {
            login();
        } else {
            load(path, params);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        accessTokenTracker.stopTracking();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_more:
                loadMore();
                break;
        }
    }

    /**
     * Nothing to do here. The token tracker sees the new token and starts the load.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {}

    protected void load(String path, Bundle params) {
        Log.d(TAG, "loading " + path);
        // Shows the spinner only when the list is empty, so a reload over existing rows keeps them
        // visible.
        if (items == null || items.length() == 0) {
            showProgress(true);
        }
        // Assumes initLoader in onCreate has already created loader 101, because the cast needs a
        // GraphRequestLoader.
        Loader<JSONArray> loader = getLoaderManager().getLoader(101);
        GraphRequestLoader graphRequestLoader = (GraphRequestLoader) loader;
        // Built here, so a token from a login after onCreate is the one used.
        graphRequestLoader.setGraphRequest(new GraphRequest(accessToken, path, params, HttpMethod.GET,
                null));
        // Uses whichever token accessToken holds now, so a token from a login after onCreate is
        // the one sent.
        graphRequestLoader.startLoading();
    }

    private void login() {
        LoginManager loginManager = LoginManager.getInstance();
        // Uses the native login when possible and falls back to a web dialog otherwise.
        loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        loginManager.registerCallback(callbackManager, this);
        loginManager.logInWithReadPermissions(this, Arrays.asList(permission));
    }

    @Override
    protected void loadMore() {
        Loader<JSONArray> loader = getLoaderManager().getLoader(101);
        GraphRequestLoader graphRequestLoader = (GraphRequestLoader) loader;
        // The footer enters its loading state only when a next-page request exists, so it cannot
        // stay stuck there without a load running.
        if (graphRequestLoader.hasMore()) {
            onLoadMoreStarted();
            graphRequestLoader.loadMore();
        }
    }

    /**
     * Returns no row here. A concrete list overrides this to build a row from the JSONObject that
     * getItem returns.
     */
    @Override
    protected View getView(Object item, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    protected int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    protected Object getItem(int position) {
        // optJSONObject gives null for an entry that is not a JSON object.
        return items.optJSONObject(position);
    }

    private void append(JSONArray items, JSONArray target) {
        for (int index = 0; index < target.length(); index++) {
            items.put(target.optJSONObject(index));
        }
    }

    // a null permission counts as granted
    private boolean hasPermission(String permission, Set<String> permissions) {
        if (permission == null) {
            return true;
        }
        // An exact, case-sensitive match against each name in the token's set.
        for (String p : permissions) {
            if (p.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Loader<JSONArray> onCreateLoader(int id, Bundle args) {
        // The request is built from the current token, path and params. load replaces it before
        // each run.
        GraphRequestLoader loader = new GraphRequestLoader(getActivity());
        GraphRequest request = new GraphRequest(accessToken, path, params, HttpMethod.GET,
                null);
        loader.setGraphRequest(request);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<JSONArray> loader, JSONArray data) {
        Log.d(TAG, "loader finished = " + data);
        showProgress(false);
        onLoadFinished(emptyLabel);
        onLoadMoreCompleted();
        GraphRequestLoader graphRequestLoader = (GraphRequestLoader) loader;
        if (graphRequestLoader.getError() == null) {
            items = data;
        }
        adapter.notifyDataSetChanged();
        showLoadMore(graphRequestLoader.hasMore());
    }

    @Override
    public void onLoaderReset(Loader<JSONArray> loader) {

    }

    /**
     * Holds the request for the next run, and in items every row fetched so far. next is the
     * following page's request from the last response, or null after the last page.
     */
    public static class GraphRequestLoader extends MyAsyncTaskLoader<JSONArray> {
        private JSONArray items = null;
        private GraphRequest graphRequest = null;
        private GraphRequest next = null;

        public GraphRequestLoader(Context context) {
            super(context);
        }

        @Override
        public JSONArray loadInBackground() {
            // With no request set, this returns the stored rows unchanged.
            if (graphRequest == null) {
                return items;
            }
            // Blocks on the loader's background thread.
            GraphResponse response = graphRequest.executeAndWait();
            if (response.getError() != null) {
                // The loader records the error for getError and returns null. items and next keep
                // their earlier values.
                exception = response.getError().getException();
                return null;
            }
            next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
            JSONObject json = response.getJSONObject();
            // An object response carries its rows under "data"; otherwise the body is read as an
            // array. If neither is present, no rows are added.
            JSONArray data = json != null ? json.optJSONArray("data") : response.getJSONArray();
            // A new array each run, so the array handed to the UI is never changed in place.
            // Example: 25 rows held plus a page of 25 gives a new array of 50.
            JSONArray newItems = new JSONArray();
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    newItems.put(items.optJSONObject(i));
                }
            }
            Log.d(TAG, "swapping new items");
            items = newItems;
            // If the load was abandoned or cancelled, the copy of the old rows is installed but
            // the new page's rows are dropped.
            if (!isAbandoned() && !isLoadInBackgroundCanceled() && data != null) {
                for (int i = 0; i < data.length(); i++) {
                    items.put(data.optJSONObject(i));
                }
            }
            return items;
        }

        @Override
        protected JSONArray copyOf(JSONArray data) {
            if (data == null) {
                return null;
            }
            JSONArray items = new JSONArray();
            for (int index = 0; index < data.length(); index++) {
                JSONObject item = data.optJSONObject(index);
                items.put(item);
            }
            return items;
        }

        public void setGraphRequest(GraphRequest graphRequest) {
            this.graphRequest = graphRequest;
        }

        public boolean hasMore() {
            return next != null;
        }

        /**
         * Points the next run at the following page without starting it.
         */
        public void next() {
            graphRequest = next;
        }

        public void loadMore() {
            if (next != null) {
                setGraphRequest(next);
                // onContentChanged makes a started loader reload, so loadInBackground runs the
                // next-page request.
                onContentChanged();
            }
        }
    }
}
