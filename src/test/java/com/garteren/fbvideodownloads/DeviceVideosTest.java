/*
 * Tests the video actions end to end. A video from a Graph list is played or downloaded through
 * VideoActionDialogFragment, and a DownloadManager broadcast raises the completion notification.
 * Tiles in the downloaded-videos grid play, share and delete files in Downloads/Facebook videos.
 * In the explorer WebView, a video_redirect link opens the action dialog. Menu rows 1, 9 and 5
 * open the tagged videos, the downloaded videos and the explorer. IndexedMedia answers the grid's
 * MediaStore query so that only a.mp4 has an index id.
 */
package com.garteren.fbvideodownloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class DeviceVideosTest extends AppHarness {

    /** Opens the video actions of the tagged video and picks one. */
    private void pickAction(int which) throws Exception {
        // Opens the single tagged video, shows its dialog tagged "dialog", and clicks item which
        // of the AlertDialog list: 0 is Play, 1 is Download.
        signIn();
        start();
        tap(1);
        waitFor(() -> items() == 1);
        tap(0);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView actions = ((android.support.v7.app.AlertDialog) dialog.getDialog()).getListView();
        actions.performItemClick(null, which, which);
        idle();
    }

    @Test
    public void playStreamsTheVideo() throws Exception {
        pickAction(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://mobile.facebook.com/media/t1.mp4"), intent.getData());
        assertEquals("video/*", intent.getType());
    }

    @Test
    public void downloadIsEnqueuedAndItsCompletionNotified() throws Exception {
        pickAction(1);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        assertEquals(1, shadow.getRequestCount());
        Cursor cursor = dm.query(new DownloadManager.Query());
        cursor.moveToFirst();
        // The shadow keeps each enqueued request keyed by id, and the id read back from the query
        // identifies the one just made.
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadow.getRequest(id);
        assertEquals("Tagged one", shadowOf(request).getTitle());
        // The destination is Downloads/Facebook videos/ plus the Uri's last path segment, t1.mp4.
        assertEquals(new File(folder(), "t1.mp4").getPath(), shadowOf(request).getDestination().getPath());

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A FAILED status must post no notification with id 1000. Only after the status is set to
        // SUCCESSFUL and the same broadcast is sent again does one appear, titled "Download
        // successful" with the request title as its text.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertNull(shadowOf(nm).getNotification(1000));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Notification notification = shadowOf(nm).getNotification(1000);
        assertEquals("Download successful", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tagged one", notification.extras.getString(Notification.EXTRA_TEXT));

        // Clicking the download notification must start MainActivity from the application context.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    /** MediaStore as the grid asks it: a.mp4 is indexed as video 7, and no other file yet. */
    public static class IndexedMedia extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] paths, String order) {
            // The selection arguments are file paths; each one ending in /a.mp4 adds the row (7,
            // path). MatrixCursor.addRow requires the projection to have exactly two columns, id
            // first.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                if (path.endsWith("/a.mp4")) {
                    cursor.addRow(new Object[] { 7, path });
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File folder() {
        // This is the same folder the Download action writes to.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Facebook videos");
    }

    private MyVerticalGridView grid() {
        return (MyVerticalGridView) shown().getView().findViewById(R.id.verticalGridView_videos);
    }

    /** Taps the tile at position and picks an item of the context menu that it opens. */
    private void pickFromTile(int position, int item) {
        // A plain click on a tile's item view opens its context menu as an AlertDialog; in these
        // tests, list items 0, 1 and 2 are play, share and delete.
        grid().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        idle();
    }

    /** Plays the video of the tile at position through its context menu; gives its file. */
    private File played(int position) {
        pickFromTile(position, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, play.getAction());
        Intent view = play.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        return new File(view.getData().getPath());
    }

    @Test
    public void downloadedVideosTilesPlayShareAndDelete() throws Exception {
        // Two empty files give two tiles, only one of them indexed by IndexedMedia, and both must
        // play, share and delete.
        folder().mkdirs();
        new File(folder(), "a.mp4").createNewFile();
        new File(folder(), "b.mp4").createNewFile();
        Robolectric.setupContentProvider(IndexedMedia.class, MediaStore.AUTHORITY);
        signIn();
        start();
        tap(9);
        // The test waits for both the adapter count and the laid-out children, so
        // findViewHolderForAdapterPosition finds both tiles.
        waitFor(() -> grid().getAdapter().getItemCount() == 2 && grid().getChildCount() == 2);
        File first = played(0);
        File file = played(1);
        assertEquals(folder(), file.getParentFile());
        assertNotEquals(first, file);

        // Item 1 is share: the chooser wraps ACTION_SEND with the file's Uri as EXTRA_STREAM.
        pickFromTile(1, 1);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Item 2 deletes only tile 1's file; the other file and one tile remain.
        pickFromTile(1, 2);
        assertFalse(file.exists());
        assertTrue(first.exists());
        assertEquals(1, folder().list().length);
        assertEquals(1, grid().getAdapter().getItemCount());
    }

    @Test
    public void downloadedVideosOpenBeforeAnyDownload() throws Exception {
        signIn();
        start();
        tap(9);
        // With no folder created, the loader must still finish and leave the grid empty.
        waitFor(() -> !shown().getLoaderManager().hasRunningLoaders());
        assertEquals(0, grid().getAdapter().getItemCount());
    }

    @Test
    public void exploreModeOpensTheActionsForAVideoLink() throws Exception {
        signIn();
        start();
        tap(5);
        WebView web = (WebView) shown().getView();
        assertEquals("https://mobile.facebook.com/", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An ordinary page returns false and loads in the WebView. The video_redirect link returns
        // true, and after idling the dialog's uri is the decoded src.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://mobile.facebook.com/home.php"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://mobile.facebook.com/video_redirect/"
                + "?src=https%3A%2F%2Fmobile.facebook.com%2Fmedia%2Fx.mp4"));
        idle();
        assertEquals(Uri.parse("https://mobile.facebook.com/media/x.mp4"), dialogArguments().get("uri"));
    }
}
