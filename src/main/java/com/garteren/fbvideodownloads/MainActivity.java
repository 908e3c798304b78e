/*
 * Puts HomeFragment in R.id.fragment_container, but only on a fresh start, so a recreated activity
 * keeps the fragments it restored. Screens opened from the menu are pushed on the back stack. The
 * back-stack listener shows the Up arrow while any entry exists. Up and the list fragments' onExit
 * callback both pop every entry at once, which returns to the menu. A fragment's ad request is
 * answered by showing a FullScreenAd.
 */
package com.garteren.fbvideodownloads;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import ads.FullScreenAd;

/**
 * Hosts the menu (HomeFragment) and every screen it opens in R.id.fragment_container.
 */
public class MainActivity extends AppCompatActivity implements AbstractFbItemListFragment.Callbacks,
        FragmentManager.OnBackStackChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new HomeFragment())
                    .commit();
        }
    }

    @Override
    public void onBackStackChanged() {
        // The menu stays attached under the screens, so its onAttach does not hide Up again.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(
                    getSupportFragmentManager().getBackStackEntryCount() > 0);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onExit();
        return true;
    }

    @Override
    public void onExit() {
        // A null name with POP_BACK_STACK_INCLUSIVE removes all entries, however many screens deep
        // the user went.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void showFullScreenAd() {
        new FullScreenAd(this).show();
    }
}
