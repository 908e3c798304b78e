package com.garteren.fbvideodownloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.login.widget.ProfilePictureView;

import facebook.FacebookStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class ScrapedListsTest extends AppHarness {

    @Test
    public void friendsFromEveryPageAndAFriendsVideos() throws Exception {
        signIn();
        start();
        tap(3);
        waitFor(() -> items() == 3);
        assertEquals(Arrays.asList("Ann", "Bob", "Cy"), texts());
        assertEquals("2002", ((ProfilePictureView) row(1).findViewById(R.id.profilePictureView)).getProfileId());
        tap(1);
        assertTrue(closeAd());
        assertEquals("https://mobile.facebook.com/2002/", shown().getArguments().getString("url"));
        waitFor(() -> items() == 1);
        assertEquals(Arrays.asList("Bob video"), texts());
        waitForThumbnails();
    }

    @Test
    public void groupsAndAGroupsVideos() throws Exception {
        signIn();
        start();
        tap(4);
        waitFor(() -> items() == 2);
        assertEquals(Arrays.asList("Group One", "Group Two"), texts());
        tap(0);
        assertTrue(closeAd());
        waitFor(() -> items() == 1);
        assertEquals(Arrays.asList("Group video"), texts());
    }

    @Test
    public void savedStoriesWithAVideo() throws Exception {
        signIn();
        start();
        tap(8);
        waitFor(() -> items() == 2);
        assertEquals(Arrays.asList("Saved one", "Saved two"), texts());
        waitForThumbnails();
        tap(0);
        assertEquals(Uri.parse("https://mobile.facebook.com/media/s1.mp4"), dialogArguments().get("uri"));
        assertEquals("Saved one", dialogArguments().getString("title"));
    }

    @Test
    public void newsFeedLoadMoreFollowsTheNextPageLink() throws Exception {
        signIn();
        start();
        tap(6);
        waitFor(() -> items() == 2);
        assertEquals(Arrays.asList("News one", "News two"), texts());
        assertEquals(View.VISIBLE, footer().getVisibility());
        footer().findViewById(R.id.button_more).performClick();
        waitFor(() -> items() == 3);
        assertEquals(Arrays.asList("News one", "News two", "News three"), texts());
        assertEquals(View.GONE, footer().getVisibility());
        waitForThumbnails();
    }

    @Test
    public void timelineListsTheVideosAtTheProfilesLink() throws Exception {
        signIn();
        start();
        tap(7);
        waitFor(() -> items() == 1);
        assertEquals(Arrays.asList("My timeline video"), texts());
    }

    @Test
    public void pagesThatFailToLoadShowTheFailure() throws Exception {
        File data = Files.createTempDirectory("standin").toFile();
        Files.copy(Paths.get("src/test/resources/standin/user.json"), data.toPath().resolve("user.json"));
        standIn.stop();
        standIn = FacebookStandIn.start(data, 2);
        signIn();
        start();
        for (int row : new int[] { 3, 4, 8 }) {
            tap(row);
            closeAd();
            TextView empty = (TextView) shown().getView().findViewById(R.id.textview_empty);
            waitFor(() -> "Loading failed".equals(empty.getText().toString()));
            assertEquals(0, items());
            activity.onBackPressed();
            idle();
        }
    }

    @Test
    public void withoutASessionCookieTheWebLoginStarts() throws Exception {
        signIn();
        CookieManager.getInstance().removeAllCookies(null);
        start();
        tap(3);
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
