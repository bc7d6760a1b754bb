package com.MiraLor.coldplay.allsongsoffline;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Base for screens that show a grid: a RecyclerView laid out by a ColumnGridLayoutManager above
 * the banner layout contentAdLayout.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
    /**
     * Column count in portrait; in landscape the layout manager fits the count to the width.
     */
    static final int ROUGH_COLUMN_COUNT = 3;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookup below, or findViewById finds no view and
        // setting the layout manager fails on null.
        setContentView(R.layout.activity_recycler);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, ROUGH_COLUMN_COUNT));
    }

    /**
     * The app's screens, as simple class names in this package.
     */
    protected String[] getActivityScreens()
    {
        return getResources().getStringArray(R.array.activity_screens);
    }
}
