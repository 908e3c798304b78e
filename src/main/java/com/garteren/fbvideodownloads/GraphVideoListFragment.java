/*
 * Lists videos from the graph path passed in the arguments, showing each item's title and picture,
 * and opens an action dialog for the tapped video. The constructor asks for the title, picture and
 * source fields through the shared params bundle. getView reads the first two fields, and
 * onItemClick reads the third.
 */
package com.garteren.fbvideodownloads;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class GraphVideoListFragment extends AbstractGraphItemListFragment {
    private static final String TAG = GraphVideoListFragment.class.getSimpleName();
    private ImageManager imageManager = null;

    public static GraphVideoListFragment newInstance(String path, String permission) {
        GraphVideoListFragment instance = new GraphVideoListFragment();
        Bundle bundle = new Bundle();
        // The path and permission are stored under the keys "path" and "permission".
        bundle.putString("path", path);
        bundle.putString("permission", permission);
        instance.setArguments(bundle);
        return instance;
    }

    public GraphVideoListFragment() {
        super();
        // Only these three fields are requested, and they are the only ones this class reads.
        params.putString("fields", "title,picture,source");
        emptyLabel = "No videos";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        imageManager = ImageManager.create(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        imageManager = ImageManager.create(context);
    }

    @Override
    protected View getView(Object item, View convertView, ViewGroup parent) {
        Log.d(TAG, "video item");
        View view = null;

        if(convertView == null || convertView.getId() != R.id.video_item) {
            view = getActivity().getLayoutInflater().inflate(R.layout.video_item, parent, false);
        } else {
            view = convertView;
        }

        JSONObject jsonObject = (JSONObject) item;
        String title = jsonObject.optString("title");
        // Passing null as the default lets a missing picture skip the image load. A missing title
        // reads as an empty string.
        String thumb = jsonObject.optString("picture", null);

        TextView textView = (TextView) view.findViewById(R.id.textview_title);
        textView.setText(title);

        if(thumb != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.ImageView_video_thumb);
            imageManager.loadImage(imageView, Uri.parse(thumb));
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
        // When source is absent, optString returns "", which parses to an empty Uri.
        Uri uri = Uri.parse(item.optString("source"));
        String title = item.optString("title");

        VideoActionDialogFragment fragment = VideoActionDialogFragment.newInstance(uri, title);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // show() commits the transaction itself, so there is no separate commit call.
        fragment.show(ft, "dialog");
    }
}
