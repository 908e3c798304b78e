package com.garteren.fbvideodownloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MenuTest extends AppHarness {

    @Test
    public void eachRowOpensItsScreenAndBackReturnsToTheMenu() throws Exception {
        signIn();
        start();
        assertEquals(10, list().getAdapter().getCount());
        Class<?>[] screens = { GraphVideoListFragment.class, GraphVideoListFragment.class,
                PageListFragment.class, FriendsListFragment.class, GroupListFragment.class,
                ExplorerFragment.class, PageVideoListFragment.class, PageVideoListFragment.class,
                SavedVideosListFragment.class, DownloadedVideosFragment.class };
        for (int row = 0; row < screens.length; row++) {
            tap(row);
            assertEquals(screens[row], shown().getClass());
            assertEquals("ad after row " + row, row == 0 || row == 1 || row == 5, closeAd());
            activity.onBackPressed();
            idle();
            assertTrue(shown() instanceof HomeFragment);
        }
    }

    @Test
    public void timelineWithoutAProfileStaysOnTheMenu() throws Exception {
        start();
        tap(7);
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void upReturnsToTheMenuFromANestedScreen() throws Exception {
        signIn();
        start();
        tap(3);
        waitFor(() -> items() == 3);
        tap(0);
        assertTrue(shown() instanceof PageVideoListFragment);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        idle();
        assertTrue(shown() instanceof HomeFragment);
    }
}
