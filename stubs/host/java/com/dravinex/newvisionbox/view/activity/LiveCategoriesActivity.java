// Host stand-in: the base app's list of live categories (category_name of iptv_live_streams).
package com.dravinex.newvisionbox.view.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LiveCategoriesActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        List<String> rows = new ArrayList<>();
        File f = getDatabasePath("iptv_live_streams_tv.db");
        if (f.exists()) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT DISTINCT category_name FROM iptv_live_streams ORDER BY categoryID", null)) {
                while (c.moveToNext()) rows.add(c.getString(0));
            }
        }
        Screens.list(this, Screens.page(this, "Live TV"), rows);
    }
}
