// Host stand-in: the base app's parental control screen.
package com.dravinex.newvisionbox.view.activity;

import android.app.Activity;
import android.os.Bundle;

public class ParentalControlActivitity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Screens.page(this, "Controllo parentale");
    }
}
