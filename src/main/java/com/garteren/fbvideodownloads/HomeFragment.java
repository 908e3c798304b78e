/*
 * Shows the app's home menu: a fixed list of video sources whose first row also carries the
 * signed-in profile's picture. Rows come from the parallel items and icons arrays through
 * HomeAdapter. A tap maps the row position to a fragment that replaces the contents of
 * fragment_container and is added to the back stack. The choices are Graph-based video lists,
 * scraped page lists, and saved or downloaded videos. Some choices also ask the host MainActivity
 * for a full-screen ad.
 */
package com.garteren.fbvideodownloads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;

public class HomeFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Row labels by position; onItemClick's switch uses the same positions, so reordering or
     * inserting an entry here needs the matching change there.
     */
    private static final String[] items = {
                                            "My Uploaded Videos",
                                            "My Tagged Videos",
                                            "Page Videos",
                                            "Friends Videos",
                                            "Group Videos",
                                            "Explore Mode",
                                            "News feed Videos",
                                            "Timeline Videos",
                                            "Saved Videos",
                                            "Downloaded Videos"
                                          };

    /**
     * Icons line up with items by index; getView reads only positions 1 and up, since row 0 shows
     * the profile picture instead.
     */
    private static final int []icons = {
            R.drawable.ic_action_pic,
            R.drawable.ic_tagged,
            R.drawable.ic_video,
            R.drawable.ic_friend,
            R.drawable.ic_group,
            R.drawable.ic_explore,
            R.drawable.ic_timeline,
            R.drawable.ic_timeline,
            R.drawable.ic_like,
            R.drawable.ic_saved
    };

    private ListView listView = null;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    /**
     * This is the root screen, so the up arrow and home icon are turned off whenever the fragment
     * attaches to an AppCompatActivity that has a support action bar.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) context).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
                supportActionBar.setDisplayShowHomeEnabled(false);
            }
        }
    }

    /**
     * Same settings as the Context overload; if both run, the second call leaves the action bar in
     * the same state.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(false);
                supportActionBar.setDisplayShowHomeEnabled(false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows 0, 1 and 5 set this flag, and each of those also creates a fragment, so an ad
        // is only requested together with a navigation.
        boolean showFullScreenAd = false;
        Fragment fragment = null;
        switch (position) {
        case 0:
            fragment = GraphVideoListFragment.newInstance("me/videos/uploaded", "user_videos");
            showFullScreenAd = true;
            break;
        case 1:
            fragment = GraphVideoListFragment.newInstance("me/videos/tagged", "user_videos");
            showFullScreenAd = true;
            break;
        case 2:
            fragment = new PageListFragment();
            break;
        case 3:
            fragment = new FriendsListFragment();
            break;
        case 4:
            fragment = new GroupListFragment();
            break;
        case 5:
            fragment = new ExplorerFragment();
            showFullScreenAd = true;
            break;
        case 6:
            fragment = PageVideoListFragment.newInstance("https://mobile.facebook.com/stories.php", "See more stories");
            break;
        case 7:
            // Timeline scrapes the current profile's own page link, so without a profile nothing
            // opens.
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                fragment = PageVideoListFragment.newInstance(profile.getLinkUri().toString(), "Show more");
            }
            break;
        case 8:
            fragment = new SavedVideosListFragment();
            break;
        case 9:
            fragment = new DownloadedVideosFragment();
            break;
        }

        // fragment stays null only for row 7 without a current profile, or for a position outside
        // 0 to 9; in either case nothing is committed.
        if (fragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            // Every entry uses the same back-stack name regardless of the row chosen.
            ft.addToBackStack("uploaded videos");
            ft.commit();
        }

        if (showFullScreenAd) {
            showFullScreenAd();
        }
    }

    private class HomeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Row 0 reports type 1 and every other row type 0; getView below checks convertView ids
         * itself rather than relying on the type.
         */
        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // Row 0 reuses convertView only if it is a profile row, other rows only if it is a
            // plain item row; otherwise the matching layout is inflated, so the two layouts never
            // get mixed up.
            if (position == 0 && convertView != null && convertView.getId() == R.id.item_profile) {
                view = convertView;
            } else if (position == 0) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_profile, parent, false);
            }

            if (position > 0 && convertView != null && convertView.getId() == R.id.item) {
                view = convertView;
            } else if (position > 0) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item, parent, false);
            }

            if (position == 0) {
                Profile profile = Profile.getCurrentProfile();
                TextView nameTextView = (TextView) view.findViewById(R.id.textview_name);
                // Row 0 shows its label in the name view; the picture is set only when a profile
                // is loaded, otherwise the view is left as inflated or recycled.
                nameTextView.setText((CharSequence) getItem(position));
                if (profile != null) {
                    ProfilePictureView pictureView = (ProfilePictureView) view.findViewById(R.id.profilePictureView);
                    pictureView.setProfileId(profile.getId());
                    pictureView.setPresetSize(ProfilePictureView.SMALL);
                }
            } else {
                TextView text = (TextView) view.findViewById(R.id.textview_title);
                text.setText((CharSequence) getItem(position));
                ImageView iv = (ImageView) view.findViewById(R.id.icon);
                // Example: position 4, "Group Videos", shows icons[4], which is ic_group.
                iv.setImageResource(icons[position]);
            }

            return view;
        }
    }

    /**
     * Field initialisers run at construction, so the adapter exists before onCreateView attaches
     * it to the list.
     */
    private HomeAdapter adapter = new HomeAdapter();

    /**
     * Returns without effect when detached; otherwise it assumes the host is MainActivity, and the
     * cast throws ClassCastException for any other activity.
     */
    private void showFullScreenAd() {
        Activity activity = this.getActivity();
        if (activity != null) {
            ((MainActivity)activity).showFullScreenAd();
        }
    }
}
