/*
 * Base for Robolectric tests that run the real MainActivity. Before each test it clears the SDK's
 * current token and profile and starts a FacebookStandIn; after each test it stops it. Subclasses
 * call signIn, then start, and then drive the screen in R.id.fragment_container. Helpers tap rows,
 * read their texts and idle the main looper until asynchronous loads have delivered.
 */
package com.garteren.fbvideodownloads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import ads.FullScreenAd;
import facebook.FacebookStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app from its manifest against the Facebook stand-in serving src/test/resources/standin
 * (Graph pages of two), with the stand-in user signed in as a finished login leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected FacebookStandIn standIn;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startStandIn() throws Exception {
        // The SDK keeps its token and profile in statics that outlive a test; each starts signed out.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        // The data folder and the page size default to src/test/resources/standin and 2; the
        // standin.data and standin.page system properties override them.
        standIn = FacebookStandIn.start(new File(System.getProperty("standin.data",
                "src/test/resources/standin")), Integer.getInteger("standin.page", 2));
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /** Sets the SDK's token (with the user's permissions less the declined ones), profile and cookie. */
    protected void signIn(String... declined) throws Exception {
        JSONObject user = standIn.user();
        List<String> permissions = new ArrayList<>();
        JSONArray granted = user.getJSONArray("permissions");
        for (int i = 0; i < granted.length(); i++) {
            permissions.add(granted.getString(i));
        }
        // The token gets the user's listed permissions minus the declined ones, and the declined
        // ones are passed as declined. For example, signIn("user_videos") yields a token that
        // lacks user_videos and lists it as declined.
        permissions.removeAll(Arrays.asList(declined));
        AccessToken.setCurrentAccessToken(new AccessToken(user.getString("token"),
                FacebookSdk.getApplicationId(), user.getString("id"), permissions,
                Arrays.asList(declined), null, null, null, null));
        Profile.setCurrentProfile(new Profile(user.getString("id"), null, null, null,
                user.getString("name"), Uri.parse(user.getString("link"))));
        // The cookie string is split on ';' and each trimmed name=value pair is set for the mobile
        // site, so pages loaded from it carry the user's session.
        for (String cookie : user.getString("cookie").split(";")) {
            CookieManager.getInstance().setCookie("https://mobile.facebook.com/", cookie.trim());
        }
    }

    protected MainActivity start() throws Exception {
        // setup() takes the activity through create, start and resume; idling afterwards runs the
        // HomeFragment transaction and any posted work.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass idles the looper before checking, so posted loader results are delivered.
        // Background threads get 20 ms between passes, and after 30000 ms the test fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected ListView list() {
        return (ListView) shown().getView().findViewById(R.id.listView);
    }

    protected void tap(int position) {
        ListView list = list();
        // The row view argument is null; only position and id reach the list's item click
        // listener.
        list.performItemClick(null, position, position);
        idle();
    }

    /** Rows of the list screen shown, without its "load more" footer. */
    protected int items() {
        // The footer makes the list's adapter a HeaderViewListAdapter, so the wrapped adapter's
        // count leaves the footer out; footer() relies on this by reading the row at index
        // items().
        return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter().getCount();
    }

    protected View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    protected View footer() {
        return row(items());
    }

    protected List<String> texts() {
        List<String> texts = new ArrayList<>();
        // This loop counts the footer too, but a row with neither textview_title nor textview_name
        // adds nothing.
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = row(i);
            TextView text = (TextView) row.findViewById(R.id.textview_title);
            if (text == null) {
                text = (TextView) row.findViewById(R.id.textview_name);
            }
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** Waits until every row of the list shows a thumbnail from the stand-in. */
    protected void waitForThumbnails() throws Exception {
        for (int i = 0; i < items(); i++) {
            // row(i) asks the adapter for a new view with no convertView, so each wait watches the
            // image view that this call's loading targets.
            final ImageView image = (ImageView) row(i).findViewById(R.id.ImageView_video_thumb);
            waitFor(() -> image.getDrawable() != null);
        }
    }

    protected Bundle dialogArguments() {
        // The fragment tagged "dialog" is the one VideoActionDialogFragment.show uses, so its uri
        // and title can be checked here.
        return activity.getSupportFragmentManager().findFragmentByTag("dialog").getArguments();
    }

    /** Whether the ad stand-in is showing; closes it. */
    protected boolean closeAd() {
        // Only the latest dialog is looked at, and it is dismissed whatever its type.
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean shown = dialog instanceof FullScreenAd && dialog.isShowing();
        if (dialog != null) {
            dialog.dismiss();
        }
        return shown;
    }
}
