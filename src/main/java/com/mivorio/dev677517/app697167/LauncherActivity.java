/*
 * Shows a list built from R.array.launcher_titles; the tapped position indexes the parallel
 * R.array.launcher_classes, and the named class is either started as an activity or instantiated
 * and run through reflection.
 */
package com.mivorio.dev677517.app697167;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The dashboard: lists the playlist screens and the e-mail action, and starts the one tapped.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays must be index-aligned and of equal length, or a tap opens the wrong entry
        // or throws.
        String className = getResources().getStringArray(R.array.launcher_classes)[position];
        try {
            Class<?> target = Class.forName(className);
            if (android.app.Activity.class.isAssignableFrom(target)) {
                startActivity(new Intent(this, target));
            } else {
                // A non-activity entry needs a public no-argument constructor and a public
                // runIntent(Context) method.
                target.getMethod("runIntent", android.content.Context.class).invoke(target.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes an unchecked exception carrying the class name.
            throw new IllegalStateException(className, e);
        }
    }
}
