/*
 * Shows the mobile site's start page in a WebView built in code and watches each navigation it
 * makes. A link whose path begins with /video_redirect/ is not followed; instead it opens a
 * VideoActionDialogFragment for the link's src query parameter, titled with the current page
 * title. Every other URL loads normally in the same view.
 */
package com.garteren.fbvideodownloads;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Browses the mobile site in a WebView. A video link opens the video actions instead of
 * navigating.
 */
public class ExplorerFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Returning false lets the WebView load the URL itself, so a URL with no path
                // counts as an ordinary link.
                if (uri.getPath() == null || !uri.getPath().startsWith("/video_redirect/")) {
                    return false;
                }
                VideoActionDialogFragment.newInstance(Uri.parse(uri.getQueryParameter("src")),
                        view.getTitle()).show(getFragmentManager().beginTransaction(), "dialog");
                return true;
            }
        });
        webView.loadUrl("https://mobile.facebook.com/");
        return webView;
    }
}
