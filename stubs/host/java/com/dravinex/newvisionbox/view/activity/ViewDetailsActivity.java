// Host stand-in: the base app's film page; it shows the film handed in.
package com.dravinex.newvisionbox.view.activity;

import android.app.Activity;
import android.os.Bundle;

public class ViewDetailsActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Screens.page(this, "Film: " + getIntent().getStringExtra("movie"));
    }
}
