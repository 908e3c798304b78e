package com.garteren.fbvideodownloads;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.TextExtractor;

/**
 * Lists the videos scraped from a mobile site page (news feed, timeline, a friend's or a group's
 * page). "more" is the text of the page's link to its next page, which "load more" follows.
 * Rows and taps are those of the saved videos.
 */
public class PageVideoListFragment extends SavedVideosListFragment {
    private String more = null;

    public static PageVideoListFragment newInstance(String url, String more) {
        PageVideoListFragment instance = new PageVideoListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("more", more);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // url and more must be set before onCreateLoader reads them.
        url = getArguments().getString("url");
        more = getArguments().getString("more");
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<List<Video>> onCreateLoader(int id, Bundle args) {
        PageVideoLoader loader = new PageVideoLoader(getActivity(), more);
        loader.setUrl(url);
        return loader;
    }

    private static class PageVideoLoader extends HttpLoader<Video> {
        private final String more;

        public PageVideoLoader(Context context, String more) {
            super(context);
            this.more = more;
        }

        @Override
        protected List<Video> loadInBackground(String url) {
            List<Video> videos = new ArrayList<>();
            next = null;
            String html = load(url);
            Source source = new Source(html);
            // getParentElement below needs the whole document parsed first.
            source.fullSequentialParse();
            for (Element element : source.getAllElements("a")) {
                String link = element.getAttributeValue("href");
                if (link == null) {
                    continue;
                }
                TextExtractor text = element.getTextExtractor();
                text.setIncludeAttributes(false);
                if (text.toString().trim().equals(more)) {
                    next = resolve(url, link);
                }
                Element thumb = element.getFirstElement("img");
                if (!link.startsWith("/video_redirect/?") || thumb == null) {
                    continue;
                }
                Video video = new Video();
                video.url = Uri.parse(resolve(url, link)).getQueryParameter("src");
                video.picture = thumb.getAttributeValue("src");
                // The title is the first paragraph of the post (the enclosing article) that
                // holds the link.
                Element post = element.getParentElement();
                while (post != null && !"article".equals(post.getName())
                        && !"article".equals(post.getAttributeValue("role"))) {
                    post = post.getParentElement();
                }
                Element paragraph = post == null ? null : post.getFirstElement("p");
                if (paragraph != null) {
                    TextExtractor extractor = paragraph.getTextExtractor();
                    extractor.setIncludeAttributes(false);
                    video.title = extractor.toString();
                }
                videos.add(video);
            }
            return videos;
        }
    }

    static class Video {
        String url;
        String picture;
        String title;
    }
}
