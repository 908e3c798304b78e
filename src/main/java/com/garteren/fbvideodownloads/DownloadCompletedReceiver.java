/*
 * Reacts to two DownloadManager broadcasts. When a download completes, it reads that download's
 * row, and only if the status is successful it posts a notification whose tap opens the file with
 * ACTION_VIEW. When the system download notification is clicked, it brings MainActivity forward
 * and hands it the broadcast. The two paths share no state, and each one looks up its own system
 * services from the given context.
 */
package com.garteren.fbvideodownloads;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class DownloadCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = DownloadCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only these two actions are handled, and any other broadcast is ignored.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            Log.d(TAG, "download completed");
            downloadComplete(context, intent);
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            Log.d(TAG, "download clicked");
            onDownloadClicked(context, intent);
        }
    }

    @SuppressLint("NewApi")
    private void downloadComplete(Context context, Intent intent) {
        // The default of -1 marks a missing extra, and in that case nothing is done.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if(id != -1) {
            Log.d(TAG, "download completed");

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // The content URI is fetched before the status is known, and it becomes the data of
            // the view intent built below.
            Uri uri = dm.getUriForDownloadedFile(id);

            String title = null;
            String filename = null;
            String mime = null;
            // The status starts as STATUS_FAILED, so a null cursor or an empty result falls
            // through to the early return below.
            int status = DownloadManager.STATUS_FAILED;

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor cursor = dm.query(query);
            // A cancelled download has no row, and only a successful one is notified.
            if(cursor != null) {
                try {
                    // The filter holds a single id, so only the first row is read.
                    if(cursor.moveToFirst()) {
                        title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                        filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        mime = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                        status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    }
                } finally {
                    cursor.close();
                }
            }
            if(status != DownloadManager.STATUS_SUCCESSFUL) {
                return;
            }

            Log.d(TAG, "download completed");

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle("Download successful");
            // With no title, the local filename is shown instead, so a null title with filename
            // "/x/a.mp4" displays "/x/a.mp4".
            builder.setContentText((title == null) ? filename : title);
            builder.setContentInfo((title == null) ? filename : title);
            builder.setTicker("Download successful");
            builder.setAutoCancel(true);

            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(uri, mime);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // tap opens the newest file. FLAG_IMMUTABLE stops the receiver of the pending intent
            // from filling in the view intent.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, viewIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(R.drawable.ic_action_pic);
            Notification notification = builder.getNotification();
            // The fixed id 1000 means each new successful download replaces the previous
            // notification instead of adding another.
            nm.notify(1000, notification);
        }
    }

    private void onDownloadClicked(Context context, Intent data) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because a receiver's context is not an activity. CLEAR_TOP drops any
        // activities above an existing MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The whole click broadcast travels along as EXTRA_INTENT.
        intent.putExtra(Intent.EXTRA_INTENT, data);

        context.startActivity(intent);
    }
}
