/*
 * A base screen for the app's item lists. It inflates a layout holding a ListView, a progress bar
 * and an empty-text view, and it routes the list adapter to four abstract hooks that subclasses
 * implement for count, item, row view and paging. A "load more" footer wraps the adapter and calls
 * loadMore when its button is clicked. Subclasses then drive the spinner, the footer and the empty
 * view through the protected helpers. The host activity must implement Callbacks, which is used to
 * leave the screen after a cancelled or failed login and to show a full-screen ad. The view
 * helpers need onCreateView to have run first, because the view fields are set only there.
 */
package com.garteren.fbvideodownloads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;

import java.util.ArrayList;

public abstract class AbstractFbItemListFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * The host activity implements this. The onAttach overloads reject any host without it, and
     * onDetach clears the reference, so the helpers below skip these calls while detached.
     */
    public interface Callbacks {
        void onExit();

        void showFullScreenAd();
    }

    private static final String TAG = AbstractFbItemListFragment.class.getSimpleName();

    /**
     * Null before attach and after detach, so every use checks it first.
     */
    public Callbacks callbacks = null;
    private ListView listView = null;
    private ProgressBar progressBar = null;
    private TextView emptyView = null;
    /**
     * Default text shown when a load ends with no rows. Subclasses may replace it before the
     * loader finishes.
     */
    protected String emptyLabel = "No data";
    private View footerView = null;

    /**
     * Throws as soon as the host lacks Callbacks, and turns on the up arrow when the host has a
     * support action bar.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity should implement interface " +
                    "AbstractFbItemListFragment.Callbacks");
        }
        callbacks = (Callbacks) activity;
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Runs the same checks as the Activity overload, for a host passed in as a Context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity should implement interface " +
                    "AbstractFbItemListFragment.Callbacks");
        }
        callbacks = (Callbacks) context;
        if (context instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) context;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * The adapter forwards to these hooks. Whatever getItem returns is the object getView
     * receives, so each subclass chooses its own item type.
     */
    protected abstract int getCount();
    protected abstract Object getItem(int position);
    protected abstract View getView(Object item, View convertView, ViewGroup parent);
    protected abstract void loadMore();

    /**
     * Holds no data of its own. Every call reads the outer hooks, so a subclass updates its own
     * storage and then calls notifyDataSetChanged on adapter.
     */
    protected class ItemsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return AbstractFbItemListFragment.this.getCount();
        }

        @Override
        public Object getItem(int position) {
            return AbstractFbItemListFragment.this.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an id follows the slot rather than the item.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d(TAG, "calling abstract getView");
            return AbstractFbItemListFragment.this.getView(getItem(position), convertView, parent);
        }
    }

    /**
     * Null until onCreateView runs. Subclasses call notifyDataSetChanged on it after replacing
     * their items.
     */
    protected ItemsAdapter adapter = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        listView = (ListView) v.findViewById(R.id.listView);
        adapter = new ItemsAdapter();
        // Set directly first, then replaced at the end by the adapter that wraps the footer. Only
        // the wrapper stays on the list.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(this);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        emptyView = (TextView) v.findViewById(R.id.textview_empty);

        // "load more" footer, hidden until the loader reports more pages
        footerView = inflater.inflate(R.layout.item_load_more, null);
        Button button = (Button) footerView.findViewById(R.id.button_more);
        button.setOnClickListener(this);
        footerView.setVisibility(View.GONE);
        // A hand-built FixedViewInfo lets the footer go into a HeaderViewListAdapter with no
        // headers (null) around the item adapter. isSelectable true makes the footer row enabled.
        ListView.FixedViewInfo fixedViewInfo = listView.new FixedViewInfo();
        fixedViewInfo.data = null;
        fixedViewInfo.view = footerView;
        fixedViewInfo.isSelectable = true;
        ArrayList<ListView.FixedViewInfo> footerViewInfos = new ArrayList<ListView.FixedViewInfo>();
        footerViewInfos.add(fixedViewInfo);
        HeaderViewListAdapter headerViewListAdapter = new HeaderViewListAdapter(null, footerViewInfos,
                adapter);
        // With the wrapper in place, the rows are numbered items first, so the footer row is at
        // position getCount().
        listView.setAdapter(headerViewListAdapter);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Only the footer button is handled here. Any other view id is ignored.
        switch (v.getId()) {
            case R.id.button_more:
                loadMore();
                break;
        }
    }

    /**
     * Does nothing here, so taps on rows have no effect unless a subclass overrides this.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    protected void setEmptyText(String text) {
        emptyView.setText(text);
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so the list does not shift.
     */
    protected void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * GONE collapses the footer row completely when there is no further page.
     */
    protected void showLoadMore(boolean show) {
        footerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps the footer's button for its spinner, and onLoadMoreCompleted swaps them back. The
     * lookups search inside footerView, so they find the footer's own progressBar, not the one
     * held in the field.
     */
    protected void onLoadMoreStarted() {
        footerView.findViewById(R.id.button_more).setVisibility(View.INVISIBLE);
        footerView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    protected void onLoadMoreCompleted() {
        footerView.findViewById(R.id.button_more).setVisibility(View.VISIBLE);
        footerView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    }

    /**
     * The login callbacks of both list kinds: a login left without a token or cookie goes back to
     * the menu, or onResume would start it again.
     */
    public void onCancel() {
        if (callbacks != null) {
            callbacks.onExit();
        }
    }

    /**
     * Shows the SDK's error message, then leaves the same way a cancelled login does.
     */
    public void onError(FacebookException error) {
        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
        onCancel();
    }

    protected void showFullScreenAd() {
        if (callbacks != null) {
            callbacks.showFullScreenAd();
        }
    }

    /**
     * Makes the progress bar the list's empty view, so the spinner stands in for rows while there
     * are none.
     */
    protected void onLoadStarted() {
        listView.setEmptyView(progressBar);
    }

    /**
     * The parameter shadows the emptyLabel field, and callers pass that field in. The text view
     * becomes the empty view again.
     */
    protected void onLoadFinished(String emptyLabel) {
        emptyView.setText(emptyLabel);
        listView.setEmptyView(emptyView);
    }
}
