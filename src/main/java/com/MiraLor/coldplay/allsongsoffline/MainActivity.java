package com.MiraLor.coldplay.allsongsoffline;

/**
 * The launcher: the dashboard with its action bar and the banner.
 */
public class MainActivity extends DashboardActivity
{
    @Override
    protected boolean hidesActionBar()
    {
        return false;
    }
    @Override
    protected boolean showsAds()
    {
        return true;
    }
}
