/*
 * Lists the user's friends, taken from the mobile site's friends page, and opens a chosen friend's
 * page video list. HttpFriendsLoader downloads each page and parses it with Jericho. It turns
 * every table row whose link carries a uid into a Profile, then follows the "more" link until none
 * is found, returning all profiles together. getView binds a profile's uid to a ProfilePictureView
 * and its name to a text view. onItemClick replaces the fragment container with a
 * PageVideoListFragment for that friend and adds the change to the back stack.
 */
package com.garteren.fbvideodownloads;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;

import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.TextExtractor;

public class FriendsListFragment extends AbstractPageItemListFragment<FriendsListFragment.Profile> {
    private static final String TAG = FriendsListFragment.class.getSimpleName();

    public FriendsListFragment() {
        super();
        // These base-class fields are set in the constructor, so they exist before onCreateLoader
        // reads url.
        url = "https://mobile.facebook.com/friends/center/friends/";
        emptyLabel = "No friends";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Profile profile = (Profile) getItem(position);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // profile.url is the per-friend address that the loader built from the uid.
        PageVideoListFragment pageVideoListFragment = PageVideoListFragment.newInstance(profile.url, "Show more");
        ft.replace(R.id.fragment_container, pageVideoListFragment);
        // The back stack entry is named by uid, so Back returns to this list.
        ft.addToBackStack(profile.uid);
        ft.commit();

        // callbacks may be null, and then no ad is requested.
        if(callbacks != null) {
            callbacks.showFullScreenAd();
        }
    }

    @Override
    protected View getView(Object item, View convertView, ViewGroup parent) {
        View view = null;

        // A recycled view is reused only when it is a profile row, and any other root id causes a
        // fresh inflate.
        if(convertView == null || convertView.getId() != R.id.item_profile) {
            view = getActivity().getLayoutInflater().inflate(R.layout.item_profile, parent, false);
        } else {
            view = convertView;
        }

        ProfilePictureView pictureView = (ProfilePictureView) view.findViewById(R.id.profilePictureView);
        TextView textView = (TextView) view.findViewById(R.id.textview_name);

        Profile profile = (Profile) item;

        // The picture widget fetches the image itself from the uid.
        pictureView.setProfileId(profile.uid);
        textView.setText(profile.name);

        return view;
    }

    @Override
    public Loader<List<Profile>> onCreateLoader(int id, Bundle args) {
        HttpFriendsLoader loader = new HttpFriendsLoader(getActivity());
        // The fragment's url becomes the first page the loader fetches.
        loader.setUrl(url);
        return loader;
    }

    private static class HttpFriendsLoader extends AbstractPageItemListFragment.HttpLoader<Profile> {
        public HttpFriendsLoader(Context context) {
            super(context);
        }

        @Override
        protected List<Profile> loadInBackground(String url) {
            ArrayList<Profile> friends = new ArrayList<>();

            // Each pass handles one page. The loop ends when a page has no friends table or no
            // link to the next page.
            while(true) {
                String page = load(url);
                Source source = new Source(page);
                Element table = source.getElementById("friends_center_main");
                // A login or error page has no friends table.
                if (table == null) {
                    break;
                }
                List<Element> trs = table.getAllElements("tr");

                for (Element tr : trs) {
                    Element a = tr.getFirstElement("a");
                    // Header and spacer rows have no link, and other links no uid.
                    String href = a == null ? null : a.getAttributeValue("href");
                    int index = href == null ? -1 : href.indexOf("uid=");
                    if (index < 0) {
                        continue;
                    }
                    // The uid is the text between "uid=" and the next '&' or the end. For example,
                    // "...?uid=1234&refid=5" gives "1234".
                    index += 4;
                    int end = href.indexOf('&', index);
                    String uid = href.substring(index, end < 0 ? href.length() : end);
                    TextExtractor textExtractor = a.getTextExtractor();
                    textExtractor.setIncludeAttributes(false);
                    // The name is the anchor's text, without nested markup.
                    String name = textExtractor.toString();

                    Log.d(TAG, "uid = " + uid);
                    Log.d(TAG, "name = " + name);

                    Profile profile = new Profile();
                    profile.uid = uid;
                    profile.name = name;
                    profile.url = "https://mobile.facebook.com/" + uid + "/";

                    friends.add(profile);
                }

                // load more results if available
                next = null;
                // The "more" link is the first anchor inside the element with id u_0_0. Its href
                // is resolved against the current url, so a relative link becomes absolute.
                Element parent = table.getFirstElement("id", "u_0_0", true);
                if (parent != null) {
                    Element anchor = parent.getFirstElement("a");
                    if (anchor != null) {
                        String href = anchor.getAttributeValue("href");
                        next = AbstractPageItemListFragment.resolve(url, href);
                    }
                }

                if(next != null) {
                    // The next page then becomes the base that later relative links are resolved
                    // against.
                    url = next;
                } else {
                    break;
                }
            }

            return friends;
        }
    }

    /**
     * One friend, with uid, name and page url filled in by the loader.
     */
    static class Profile {
        String uid;
        String name;
        String url;
        String picture;
    }
}
