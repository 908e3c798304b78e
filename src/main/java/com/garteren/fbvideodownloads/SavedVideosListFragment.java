/*
 * Shows the videos from the mobile saved-items page as a list of thumbnails and titles, and opens
 * an action dialog for the one the user taps. The fragment sets the page address and empty-list
 * text, and onCreateLoader hands that address to SavedVideosLoader. The loader fetches the saved
 * page, follows each story link to its own page, and builds a Video from that page's video
 * redirect link. getView needs the ImageManager that onAttach creates, so rows can only be bound
 * after attachment.
 */
package com.garteren.fbvideodownloads;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.garteren.fbvideodownloads.PageVideoListFragment.Video;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.TextExtractor;

public class SavedVideosListFragment extends AbstractPageItemListFragment<Video> {

    private ImageManager imageManager = null;

    public SavedVideosListFragment() {
        url = "https://mobile.facebook.com/saved/";
        emptyLabel = "No videos";
    }

    /**
     * Both onAttach overloads assign imageManager, so it exists whichever overload the platform
     * calls.
     */
    @SuppressWarnings("deprecation")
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The Video's stream address and title go to the dialog, which gets the "dialog" tag.
        Video video = (Video)getItem(position);
        Uri videoUri = Uri.parse(video.url);
        String title = video.title;
        VideoActionDialogFragment fragment = VideoActionDialogFragment.newInstance(videoUri, title);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        fragment.show(ft, "dialog");
    }

    @Override
    protected View getView(Object item, View convertView, ViewGroup parent) {
        // A recycled view is reused only when its id matches R.id.video_item; anything else is
        // replaced by a freshly inflated row.
        View itemView = convertView != null && convertView.getId() == R.id.video_item
                ? convertView
                : getActivity().getLayoutInflater().inflate(R.layout.video_item, parent, false);
        Video video = (Video)item;
        ImageView imageView = (ImageView)itemView.findViewById(R.id.ImageView_video_thumb);
        imageManager.loadImage(imageView, Uri.parse(video.picture));
        TextView labelView = (TextView)itemView.findViewById(R.id.textview_title);
        labelView.setText(video.title);
        return itemView;
    }

    @Override
    public Loader<List<Video>> onCreateLoader(int id, Bundle args) {
        SavedVideosLoader loader = new SavedVideosLoader(getActivity());
        loader.setUrl(url);
        return loader;
    }

    /**
     * Runs every page fetch in sequence: one load for the saved page, then one more load per story
     * link found.
     */
    private static class SavedVideosLoader extends HttpLoader<Video> {
        public SavedVideosLoader(Context context) {
            super(context);
        }

        @Override
        protected List<Video> loadInBackground(String url) {
            // Returns null when the container or story links are missing. Returns an empty list
            // when links exist but none of them yields a video.
            List<Video> videos = null;
            List<String> permalinks = new ArrayList<>();
            String html = load(url);
            Source source = new Source(html);
            Element container = source.getElementById("objects_container");
            // A login or error page has no container and so no stories.
            if (container == null) {
                return videos;
            }
            List<Element> elements = container.getAllElements("a");
            for (Element element: elements) {
                String link = element.getAttributeValue("href");
                // Only hrefs starting with "/story.php?" count as stories. Each one is passed with
                // the page url to resolve before it is kept.
                if (link != null && link.startsWith("/story.php?")) {
                    permalinks.add(resolve(url, link));
                }
            }
            if (permalinks.size() > 0) {
                videos = new ArrayList<>();
                for (String permalink: permalinks) {
                    Video video = getVideo(permalink);
                    if (video != null) {
                        videos.add(video);
                    }
                }
            }
            return videos;
        }

        /**
         * Returns null when the page has no permalink view or no redirect anchor with an image.
         */
        private Video getVideo(String url) {
            Video video = null;
            String html = load(url);
            Source source = new Source(html);
            Element permalink = source.getElementById("m_story_permalink_view");
            if (permalink == null) {
                return null;
            }
            List<Element> elements = permalink.getAllElements("a");
            for (Element element: elements) {
                String link = element.getAttributeValue("href");
                // The first redirect anchor that contains an img wins, and the break stops the
                // scan. If a page has two such anchors, only the first becomes a video.
                if (link != null && link.startsWith("/video_redirect/?")) {
                    link = resolve(url, link);
                    // the actual video address is carried in the redirect's "src" parameter
                    Uri uri = Uri.parse(link);
                    // Stays null when the redirect has no "src" parameter, and the Video is still
                    // built.
                    String videoUrl = uri.getQueryParameter("src");
                    Element thumb = element.getFirstElement("img");
                    if (thumb == null) {
                        continue;
                    }
                    String picture = thumb.getAttributeValue("src");
                    String title = null;
                    // The title comes from the first paragraph of the whole permalink view, not
                    // from the anchor. Excluding attributes keeps only the visible text, and the
                    // title stays null when there is no paragraph.
                    Element paragraph = permalink.getFirstElement("p");
                    if (paragraph != null) {
                        TextExtractor extractor = paragraph.getTextExtractor();
                        extractor.setIncludeAttributes(false);
                        title = extractor.toString();
                    }

                    video = new Video();
                    video.url = videoUrl;
                    video.picture = picture;
                    video.title = title;
                    break;
                }
            }
            return video;
        }
    }
}
