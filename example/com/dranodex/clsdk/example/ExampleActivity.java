/*
 * Builds a FloatingView in onCreate, gives it a text, an image and a link item plus a listener
 * that toasts each click, shows it, and destroys it in onDestroy so its windows go away with the
 * Activity.
 */
package com.dranodex.clsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.dranodex.clsdk.floating.FloatingView;

import java.util.Arrays;

/**
 * Shows the floating logo over this Activity, with a menu of three items.
 */
public class ExampleActivity extends Activity {

    /**
     * Package-private so FloatingViewTest can reach the view through the Activity.
     */
    FloatingView floatingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        floatingView = new FloatingView(this);
        floatingView.setMenuItems(Arrays.asList(
                new FloatingView.MenuItem("Notice", null, FloatingView.MenuItem.TYPE_TEXT, "Server maintenance at 02:00"),
                new FloatingView.MenuItem("Logo", "cl_single_floating_logo", FloatingView.MenuItem.TYPE_IMAGE, "cl_single_floating_logo"),
                new FloatingView.MenuItem("Website", null, FloatingView.MenuItem.TYPE_LINK, "https://example.com/help")),
                new FloatingView.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position, FloatingView.MenuItem menuItem) {
                        // position is the item's index in the list above, so a click on Notice
                        // toasts "0: Notice" and one on Website "2: Website".
                        Toast.makeText(ExampleActivity.this, position + ": " + menuItem.text, Toast.LENGTH_SHORT).show();
                    }
                });
        floatingView.show();
    }

    @Override
    protected void onDestroy() {
        floatingView.destroy();
        super.onDestroy();
    }
}
