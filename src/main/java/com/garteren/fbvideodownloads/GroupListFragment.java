/*
 * Scrapes the mobile groups page for the user's groups, lists them by name, and opens a group's
 * video list when one is tapped. The loader fetches the page once and keeps each list item whose
 * first link points under /groups/. It turns each kept item into a Group holding the resolved link
 * and the link text. The fragment then renders the names and, on a click, swaps in a
 * PageVideoListFragment for that link.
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

import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.TextExtractor;

public class GroupListFragment extends AbstractPageItemListFragment<GroupListFragment.Group> {
    private static final String TAG = GroupListFragment.class.getSimpleName();

    /**
     * The URL and empty label are fields of the base class; onCreateLoader hands this URL to the
     * loader.
     */
    public GroupListFragment() {
        this.url = "https://mobile.facebook.com/groups/?seemore";
        emptyLabel = "No groups";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Group group = (Group) getItem(position);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The group's resolved URL both seeds the video list and names the back-stack entry, so
        // Back returns to this list.
        PageVideoListFragment fragment = PageVideoListFragment.newInstance(group.url, "See more posts");

        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(group.url);
        ft.commit();

        // callbacks may be null, in which case no ad is requested.
        if (callbacks != null) {
            callbacks.showFullScreenAd();
        }
    }

    @Override
    protected View getView(Object item, View convertView, ViewGroup parent) {
        View view = null;

        // A recycled row is reused only if its id shows it is a group row; any other view is
        // ignored and a fresh group_item layout is inflated.
        if (convertView != null && convertView.getId() == R.id.group_item) {
            view = convertView;
        } else {
            view = getActivity().getLayoutInflater().inflate(R.layout.group_item, parent, false);
        }

        Group group = (Group) item;
        TextView textView = (TextView) view.findViewById(R.id.textview_title);
        textView.setText(group.name);

        return view;
    }

    @Override
    public Loader<List<Group>> onCreateLoader(int id, Bundle args) {
        HttpGroupLoader loader = new HttpGroupLoader(getActivity());
        loader.setUrl(url);
        return loader;
    }

    private static class HttpGroupLoader extends AbstractPageItemListFragment.HttpLoader<Group> {
        public HttpGroupLoader(Context context) {
            super(context);
        }

        @Override
        protected List<Group> loadInBackground(String url) {

            List<Group> groups = new ArrayList<>();

            String html = load(url);

            Source source = new Source(html);
            // The true flag makes the "objects_container" id match case-sensitively.
            Element objectsContainer = source.getFirstElement("id", "objects_container", true);
            // A login or error page has no container and so no groups.
            if (objectsContainer == null) {
                return groups;
            }

            List<Element> lis = objectsContainer.getAllElements("li");

            // Each li is logged, then kept only if its first anchor has an href starting with
            // /groups/; items without a link or linking elsewhere are skipped, so a container with
            // no such items yields an empty list.
            for (Element li : lis) {
                Log.d(TAG, li + "");

                Element a = li.getFirstElement("a");

                if (a == null) {
                    continue;
                }

                String href = a.getAttributeValue("href");

                if (href == null || !href.startsWith("/groups/")) {
                    continue;
                }

                String groupUrl = resolve(url, href);
                TextExtractor te = a.getTextExtractor();
                // Leaving attributes out makes the name only the anchor's visible text, not values
                // such as its title attribute.
                te.setIncludeAttributes(false);
                String name = te.toString();

                Log.d(TAG, "url = " + groupUrl);
                Log.d(TAG, "name = " + name);

                Group group = new Group();
                group.url = groupUrl;
                group.name = name;

                groups.add(group);
            }

            // the group list is loaded in a single page
            next = null;
            return groups;
        }
    }

    static class Group {
        String name;
        String picture;
        String url;
    }
}
