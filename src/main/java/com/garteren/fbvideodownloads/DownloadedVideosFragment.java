/*
 * Shows the videos saved in the app's subfolder of the public Downloads directory as a two-column
 * grid of thumbnails. Loader 100 lists that folder on a background thread and asks MediaStore for
 * each file's row. It produces a map from path to thumbnail URI, with Uri.EMPTY where no row
 * matched. onLoadFinished copies the map's keys into the list the adapter indexes by position, so
 * videos and thumbs must always change together. load() restarts the loader on every resume, so
 * files added or removed elsewhere appear. A tap on an item opens the context menu, whose play,
 * share and delete actions act on the path at that item's position.
 */
package com.garteren.fbvideodownloads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.VerticalGridView;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadedVideosFragment extends Fragment implements LoaderManager.LoaderCallbacks<HashMap<String, Uri>> {
    private static final String TAG = DownloadedVideosFragment.class.getSimpleName();
    private VerticalGridView verticalGridView = null;
    /**
     * Paths in adapter order. The order comes from the HashMap key set, so it is not sorted.
     */
    private ArrayList<String> videos = new ArrayList<>();
    /**
     * Path to thumbnail URI, where Uri.EMPTY means the generic video icon is drawn.
     */
    private HashMap<String, Uri> thumbs = new HashMap<>();
    private ContentResolver contentResolver = null;
    private ContentLoadingProgressBar progressBar = null;
    /**
     * Set only when the host is an AppCompatActivity with an action bar.
     */
    private ImageManager imageManager = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When the host is an AppCompatActivity with an action bar, this enables the up arrow and
        // creates the image manager.
        if(activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                imageManager = ImageManager.create(activity);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                imageManager = ImageManager.create(context);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentResolver = getActivity().getContentResolver();
        // The loader is registered here under id 100 so that load() can fetch it by the same id.
        getLoaderManager().initLoader(100, null, this);
    }

    @SuppressLint("NewApi")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloaded_videos, container, false);
        verticalGridView = (VerticalGridView) view.findViewById(R.id.verticalGridView_videos);
        // Each side gets 8 px, which leaves 16 px between neighbouring items. The value is in
        // pixels, not dp.
        verticalGridView.setItemAlignmentOffsetWithPadding(true);
        verticalGridView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.right = 8;
                outRect.left = 8;
                outRect.top = 8;
                outRect.bottom = 8;
            }
        });

        StaggeredGridLayoutManager lm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // GAP_HANDLING_NONE keeps the layout from moving items between the two spans to close
        // gaps.
        lm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        lm.setSpanCount(2);

        verticalGridView.setLayoutManager(lm);
        verticalGridView.setAdapter(new VideosAdapter());
        registerForContextMenu(verticalGridView);

        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progress_bar);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        // The spinner stays up until onLoadFinished hides it.
        progressBar.show();
        // getLoader returns null if initLoader has not run, so onCreate must come before this
        // call.
        getLoaderManager().getLoader(100).startLoading();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo info = item.getMenuInfo();
        // Only menus coming from the grid carry a position. That position indexes videos, and any
        // other menu goes to super.
        if(!(info instanceof MyVerticalGridView.MenuInfo)) {
            return super.onContextItemSelected(item);
        }

        MyVerticalGridView.MenuInfo menuInfo = (MyVerticalGridView.MenuInfo) info;
        switch(item.getItemId()) {
            case R.id.item_play:
                play(videos.get(menuInfo.position));
                return true;
            case R.id.item_share:
                share(videos.get(menuInfo.position));
                return true;
            case R.id.item_delete:
                delete(videos.get(menuInfo.position));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The same menu resource as the popup, so both menus use the same item ids.
        getActivity().getMenuInflater().inflate(R.menu.popup, menu);
    }

    @Override
    public Loader<HashMap<String, Uri>> onCreateLoader(int id, Bundle args) {
        return new AsyncFileLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<HashMap<String, Uri>> loader, HashMap<String, Uri> data) {
        progressBar.hide();
        // A null result (missing or empty folder) becomes an empty map, so the grid is cleared
        // instead of keeping stale items.
        thumbs = data == null ? new HashMap<String, Uri>() : data;
        videos.clear();
        // The list is rebuilt from the map's keys, which keeps positions and map entries
        // consistent.
        videos.addAll(thumbs.keySet());
        verticalGridView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<HashMap<String, Uri>> loader) {
    }

    private void onItemClicked(int position) {
        final String file = videos.get(position);
        PopupMenu popupMenu = new PopupMenu(getActivity(), verticalGridView, Gravity.CENTER);
        popupMenu.inflate(R.menu.popup);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.item_play:
                        play(file);
                        return true;
                    case R.id.item_share:
                        share(file);
                        return true;
                    case R.id.item_delete:
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    private void play(String file) {
        // Playback uses a file URI of the path with a generic video MIME type, and the chooser
        // lets the user pick a player.
        Uri uri = Uri.fromFile(new File(file));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent = Intent.createChooser(intent, "Play");
        getActivity().startActivity(intent);
    }

    private void share(String file) {
        // The file URI goes out as EXTRA_STREAM on an ACTION_SEND intent wrapped in a chooser.
        Uri uri = Uri.fromFile(new File(file));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent = Intent.createChooser(intent, "Share");
        getActivity().startActivity(intent);
    }

    private void delete(String file) {
        // The list and map are changed only when the file is really removed, so a failed delete
        // leaves the grid as it was.
        if(new File(file).delete()) {
            videos.remove(file);
            thumbs.remove(file);
            verticalGridView.getAdapter().notifyDataSetChanged();
        } else {
            Log.d(TAG, "failed to delete video");
            Toast.makeText(getActivity(), "Deleting video failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one placeholder per parameter, for example three paths give "?,?,?". An empty array
     * would still give "?", but loadFiles returns before calling this when the folder is empty.
     */
    private static String getPlaceHolders(String[] params) {
        StringBuffer buff = new StringBuffer();
        buff.append('?');
        for(int i = 1; i < params.length; i++) {
            buff.append(",?");
        }
        return buff.toString();
    }

    private static class AsyncFileLoader extends MyAsyncTaskLoader<HashMap<String, Uri>> {
        public AsyncFileLoader(Context context) {
            super(context);
        }

        @Override
        protected HashMap<String, Uri> copyOf(HashMap<String, Uri> data) {
            // Returns a new map holding the same entries, so changing the copy leaves the loaded
            // map alone.
            return new HashMap<>(data);
        }

        @Override
        public HashMap<String, Uri> loadInBackground() {
            return loadFiles();
        }

        private HashMap<String, Uri> loadFiles() {
            ArrayList<Uri> uris = new ArrayList<>();
            HashMap<String, Uri> thumbs = new HashMap<>();

            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Facebook videos");

            File[] files = path.listFiles();
            // No folder before the first download, or an empty one: nothing to list.
            if(files == null || files.length == 0) {
                return null;
            }

            Cursor cursor = null;
            // Both _ID constants name the _id column. The row's id is later appended to the
            // thumbnails URI.
            String[] projection = new String[] { MediaStore.Video.Thumbnails._ID, MediaStore.Video.Media.DATA };

            // Every file is listed, with Uri.EMPTY until a MediaStore row gives its thumbnail.
            String[] paths = new String[files.length];
            for(int i = 0; i < files.length; i++) {
                paths[i] = files[i].toString();
                thumbs.put(paths[i], Uri.EMPTY);
            }
            // For two files this builds "_data IN (?,?)". The paths are bound as selection
            // arguments, not pasted into the SQL.
            String where = MediaStore.Video.Media.DATA + " IN (" + getPlaceHolders(paths) + ")";

            try {
                cursor = getContext().getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        paths,
                        null);

                // If MediaStore matches nothing, every file is still listed with Uri.EMPTY, so no
                // thumbnail is requested.
                if(cursor == null || !cursor.moveToFirst()) {
                    return thumbs;
                }

                // Each matched row overwrites the Uri.EMPTY entry for its exact path.
                while(!cursor.isAfterLast()) {
                    long _id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Thumbnails._ID));
                    String file = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    // For example, row id 42 gives the thumbnails content URI with "/42" appended.
                    Uri thumb = ContentUris.withAppendedId(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, _id);
                    Log.d(TAG, "file = " + file);
                    Log.d(TAG, "thumb = " + thumb);
                    thumbs.put(file, thumb);
                    cursor.moveToNext();
                }
            } finally {
                // The finally block also closes the cursor on the early return above.
                if(cursor != null) {
                    cursor.close();
                }
            }

            return thumbs;
        }
    }

    private class VideosAdapter extends RecyclerView.Adapter<VideoViewHolder> {
        @SuppressLint("NewApi")
        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater(null).inflate(R.layout.video_thumb, parent, false);
            return new VideoViewHolder(getActivity(), v);
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            Uri thumb = thumbs.get(videos.get(position));
            Log.d(TAG, "thumb uri = " + thumb);
            // A bitmap cached on the holder is used directly. Otherwise the thumbnail URI is
            // loaded through imageManager, or the generic icon is used for Uri.EMPTY.
            if(holder.bitmap == null) {
                if(!Uri.EMPTY.equals(thumb)) {
                    imageManager.loadImage(holder.imageView, thumb);
                } else {
                    holder.imageView.setImageResource(R.drawable.ic_video);
                }
            } else {
                holder.imageView.setImageBitmap(holder.bitmap);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onViewRecycled(VideoViewHolder holder) {
            holder.bitmap = null;
            // Cancelling the pending load keeps a recycled view from later receiving the image of
            // the item it showed before.
            imageManager.cancel(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }

    /**
     * A tap shows the context menu, so tapping and long-pressing lead to the same play, share and
     * delete choices.
     */
    private static class VideoViewHolder extends RecyclerView.ViewHolder implements ContextMenu.ContextMenuInfo, View.OnClickListener {
        private ImageView imageView = null;
        private Bitmap bitmap = null;

        public VideoViewHolder(Context context, View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.ImageView_video_thumb);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            itemView.showContextMenu();
        }
    }
}
