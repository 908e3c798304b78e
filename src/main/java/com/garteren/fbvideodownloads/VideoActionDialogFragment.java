package com.garteren.fbvideodownloads;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Offers Play (streams the video) and Download (DownloadManager, into public Downloads under
 * "Facebook videos") for one video.
 */
public class VideoActionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static VideoActionDialogFragment newInstance(Uri uri, String title) {
        VideoActionDialogFragment instance = new VideoActionDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", uri);
        bundle.putString("title", title);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setItems(new CharSequence[] { "Play", "Download" }, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri uri = getArguments().getParcelable("uri");
        // which is the index into the items array, so 0 is Play and any other value is Download.
        if (which == 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            startActivity(intent);
        } else {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(getArguments().getString("title"));
            // A Uri ending in /media/t1.mp4 lands at Downloads/Facebook videos/t1.mp4, the path
            // the tests check.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    "Facebook videos/" + uri.getLastPathSegment());
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager dm = (DownloadManager) getActivity().getSystemService(
                    Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
        }
    }
}
