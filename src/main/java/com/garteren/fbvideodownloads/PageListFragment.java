/*
 * Sets up its superclass to request the Graph path me/likes with fields id and name, under the
 * user_likes permission, and shows each returned JSON object as a profile picture with a name.
 * Tapping a row replaces the container with a GraphVideoListFragment for that page's id/videos
 * path. It pushes that screen on the back stack under the page id, so Back returns here, and then
 * asks for a full-screen ad.
 */
package com.garteren.fbvideodownloads;

import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;

import org.json.JSONObject;

/**
 * Lists the pages the user likes (Graph API me/likes). Tapping a page opens its videos.
 */
public class PageListFragment extends AbstractGraphItemListFragment {

    public PageListFragment() {
        super();
        path = "me/likes";
        permission = "user_likes";
        params.putString("fields", "id,name");
        emptyLabel = "No pages";
    }

    @Override
    protected View getView(Object item, View convertView, ViewGroup parent) {
        // convertView is reused only when its id shows it was inflated from item_profile; any
        // other view is replaced by a fresh inflation.
        View view = convertView != null && convertView.getId() == R.id.item_profile
                ? convertView
                : getActivity().getLayoutInflater().inflate(R.layout.item_profile, parent, false);
        JSONObject page = (JSONObject) item;
        ProfilePictureView pictureView = (ProfilePictureView) view.findViewById(R.id.profilePictureView);
        pictureView.setProfileId(page.optString("id"));
        TextView textView = (TextView) view.findViewById(R.id.textview_name);
        textView.setText(page.optString("name"));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject page = (JSONObject) getItem(position);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container,
                GraphVideoListFragment.newInstance(page.optString("id") + "/videos", null));
        ft.addToBackStack(page.optString("id"));
        ft.commit();
        showFullScreenAd();
    }
}
