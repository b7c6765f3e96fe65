/*
 * Shows each entry of the shared featured-app list by name, and on a tap asks the system to view
 * that entry's package in the store through a market URI.
 */
package dorbera.library.featuredapp;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the featured apps by name; a tap opens the app's store page.
 */
public class FeaturedAppActivity extends ListActivity {
    /**
     * Captures the list that was current when the screen was built. A later setJson puts a new
     * list in the static field, so this screen keeps showing and indexing the old one.
     */
    private final List<FeaturedAppData> apps = FeaturedAppData.apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<>();
        for (FeaturedAppData app : apps)
            names.add(app.name);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + apps.get(position).packageName)));
    }
}
