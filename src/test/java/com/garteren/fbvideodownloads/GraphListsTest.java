/*
 * Tests the Graph-backed list screens against the data FacebookStandIn serves, two items per page.
 * It covers paging through the load-more footer and a single delivery when a fragment is slow to
 * start. It also covers tagged videos, liked pages and their videos, a Graph error, sign-in and
 * cancelled or declined logins, and cancelling an ImageManager request.
 */
package com.garteren.fbvideodownloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.login.widget.ProfilePictureView;

import java.util.Arrays;

import org.junit.Test;

public class GraphListsTest extends AppHarness {

    @Test
    public void uploadedVideosLoadMoreAppendsTheNextPage() throws Exception {
        signIn();
        start();
        tap(0);
        // The first page fills two rows and leaves the footer visible. Load more appends the third
        // video and hides the footer, since there is no further page.
        waitFor(() -> items() == 2);
        assertEquals(Arrays.asList("Uploaded one", "Uploaded two"), texts());
        waitForThumbnails();
        assertEquals(View.VISIBLE, footer().getVisibility());
        footer().findViewById(R.id.button_more).performClick();
        waitFor(() -> items() == 3);
        assertEquals(Arrays.asList("Uploaded one", "Uploaded two", "Uploaded three"), texts());
        assertEquals(View.GONE, footer().getVisibility());
        tap(1);
        assertEquals(Uri.parse("https://mobile.facebook.com/media/u2.mp4"), dialogArguments().get("uri"));
        assertEquals("Uploaded two", dialogArguments().getString("title"));
    }

    @Test
    public void aListHeldBetweenStartAndResumeShowsItsFirstPageOnce() throws Exception {
        signIn();
        start();
        // Sleeping 1.5 s in each fragment's onStarted lets the background load finish while the
        // list sits between start and resume. The first page must still appear exactly once.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentStarted(FragmentManager fm, Fragment f) {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            throw new AssertionError(e);
                        }
                    }
                }, false);
        tap(0);
        waitFor(() -> items() > 0);
        assertEquals(Arrays.asList("Uploaded one", "Uploaded two"), texts());
    }

    @Test
    public void taggedVideosListTheirOwnData() throws Exception {
        signIn();
        start();
        tap(1);
        waitFor(() -> items() == 1);
        assertEquals(Arrays.asList("Tagged one"), texts());
        assertEquals(View.GONE, footer().getVisibility());
    }

    @Test
    public void pageVideosListLikedPagesAndEachPagesVideos() throws Exception {
        signIn();
        start();
        tap(2);
        waitFor(() -> items() == 2);
        assertEquals(Arrays.asList("Page One", "Page Two"), texts());
        assertEquals("501", ((ProfilePictureView) row(0).findViewById(R.id.profilePictureView)).getProfileId());
        tap(0);
        // Opening a page's videos asks for a full-screen ad, which must be showing and is closed
        // before the list is checked.
        assertTrue(closeAd());
        waitFor(() -> items() == 1);
        assertEquals(Arrays.asList("Page one video"), texts());
        waitForThumbnails();
    }

    @Test
    public void aGraphErrorLeavesNoVideos() throws Exception {
        signIn();
        start();
        tap(2);
        waitFor(() -> items() == 2);
        // Page Two's video request yields an error, so the list shows "No videos" and no rows.
        tap(1);
        TextView empty = (TextView) shown().getView().findViewById(R.id.textview_empty);
        waitFor(() -> "No videos".equals(empty.getText().toString()));
        assertEquals(0, items());
    }

    @Test
    public void signedOutStartsTheLoginAndItsTokenLoadsTheList() throws Exception {
        // Signed out, the list starts FacebookActivity and shows "No videos". Setting the token
        // afterwards makes the same list load its two rows without another tap.
        start();
        tap(0);
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TextView empty = (TextView) shown().getView().findViewById(R.id.textview_empty);
        waitFor(() -> "No videos".equals(empty.getText().toString()));
        signIn();
        waitFor(() -> items() == 2);
    }

    @Test
    public void aCancelledLoginReturnsToTheMenuOnce() throws Exception {
        // With cookies cleared, rows 0 and 3 each start a login. The cancelled result, received
        // between pause and resume, must leave the menu shown and start no second login.
        CookieManager.getInstance().removeAllCookies(null);
        start();
        for (int row : new int[] { 0, 3 }) {
            tap(row);
            Intent login = shadowOf(activity).getNextStartedActivity();
            controller.pause();
            shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
            controller.resume();
            idle();
            assertTrue(shown() instanceof HomeFragment);
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void aCancelledImageRequestIsNotApplied() throws Exception {
        start();
        ImageManager images = ImageManager.create(activity);
        ImageView busy = new ImageView(activity);
        ImageView cancelled = new ImageView(activity);
        ImageView after = new ImageView(activity);
        Uri picture = Uri.parse("https://mobile.facebook.com/img/v.png");
        // cancelled asks for the same picture as busy and is cancelled before the picture arrives.
        // Once after has its drawable the load is done, and cancelled must still have none.
        images.loadImage(busy, picture);
        images.loadImage(cancelled, picture);
        images.cancel(cancelled);
        images.loadImage(after, picture);
        waitFor(() -> after.getDrawable() != null);
        assertNull(cancelled.getDrawable());
    }

    @Test
    public void aDeclinedPermissionReturnsToTheMenu() throws Exception {
        // The first token lacks user_videos, so the uploaded videos ask for it through
        // FacebookActivity. A second token that declines it again, plus user_likes, must bring
        // back the menu.
        signIn("user_videos");
        start();
        tap(0);
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        signIn("user_videos", "user_likes");
        waitFor(() -> shown() instanceof HomeFragment);
    }
}
