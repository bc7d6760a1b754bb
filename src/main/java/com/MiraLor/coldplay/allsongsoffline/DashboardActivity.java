/*
 * Base screen for dashboard activities, with subclasses choosing whether the action bar is hidden
 * and whether a banner ad is shown. On creation, a screen that keeps its action bar finds its own
 * position in the app's screen list, and banner setup and ad bookkeeping are handed to AdManager.
 * The options menu adds a share action and passes other items to MenuActions, then to the
 * superclass.
 */
package com.MiraLor.coldplay.allsongsoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{

    /**
     * Hooks the subclasses implement. onCreate reads both once, after the superclass has set up
     * the content view.
     */
    protected abstract boolean hidesActionBar();
    protected abstract boolean showsAds();

    // Members -------------------------------------------------------------------------------------------------------
    int dashBoardIndex = -1;
    private ImageView headerImage;

    // Method overrides ----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (hidesActionBar())
        {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
                actionBar.hide();
        }
        else if (dashBoardIndex == -1)
        {
            int currentIndex = -1;
            // The position is found by comparing this class's fully qualified name with each entry
            // plus the package prefix. For example, package "com.x" and entry "Home" match class
            // "com.x.Home". If nothing matches, the index stays -1. The lookup is skipped when the
            // action bar is hidden.
            String[] activityScreenArray = getActivityScreens();
            String currentClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int i = 0;
            final int iEnd = activityScreenArray.length;

            for (; i < iEnd; ++i)
            {
                if (currentClassName.equals(packagePrefix + activityScreenArray[i]))
                {
                    currentIndex = i;
                    break;
                }
            }

            dashBoardIndex = currentIndex;
        }
        if (showsAds())
        {
            // The view is cast, so the layout with id contentAdLayout has to be a LinearLayout.
            View content = findViewById(R.id.contentAdLayout);
            AdManager.loadBannerAd(this, (LinearLayout) content);
        }
        // Called whether or not this screen shows ads.
        AdManager.onActivityCreated();
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();

       if (headerImage != null)
        {
            headerImage.setImageDrawable(null);
            //noinspection deprecation
            headerImage.setBackgroundDrawable(null);
            headerImage = null;
        }
    }
    @Override
    public void onPause()
    {
        super.onPause();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public void onStop()
    {
        super.onStop();
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        if (inflater != null)
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        // The share item is added in code after the menu resource is inflated and always shows as
        // an action-bar icon.
        MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareItem != null)
        {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rv = false;

        switch (item.getItemId())
        {
            case R.id.share:
                // Share is handled here first. Any other item goes to MenuActions, and only falls
                // through to the superclass if MenuActions does not handle it.
                Intent intent = ShareIntents.createShareIntent(this);
                startActivity(intent);
                rv = true;
                break;
        }

        if (!rv)
            rv = MenuActions.handleMenuItem(this, item) || super.onOptionsItemSelected(item);

        return rv;
    }
}
