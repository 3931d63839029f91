/*
 * Shows a list of titles from resources, and a tap opens the screen whose class name sits at the
 * same index.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists its screens by title and opens the chosen one.
 */
public class MainActivity extends ListActivity {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // launcher_classes and launcher_titles are parallel: title i opens classNames[i], so both
        // arrays must keep the same order and length.
        classNames = getResources().getStringArray(R.array.launcher_classes);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        String className = classNames[position];
        // Market96904 is not started by class name but through its own runIntent.
        if (Market96904.class.getName().equals(className)) {
            new Market96904().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
