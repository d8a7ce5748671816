// Host stand-in: the base app's built-in live player. It lists the channels of the category handed
// in (every row of iptv_live_streams, by num), opens at the index handed in, and plays a row on
// click.
package com.dravinex.newvisionbox.view.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravinex.newvisionbox.R;
import com.dravinex.newvisionbox.miscelleneious.FullScreenVideoView;
import com.dravinex.newvisionbox.model.LiveStreamsDBModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayerSkyActivity extends Activity {

    private final List<LiveStreamsDBModel> channels = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_player_sky);
        File f = getDatabasePath("iptv_live_streams_tv.db");
        if (f.exists()) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT stream_id, name FROM iptv_live_streams WHERE categoryID=?"
                         + " ORDER BY cast(num AS INTEGER)", new String[]{getIntent().getStringExtra("OPENED_CAT_ID")})) {
                while (c.moveToNext()) channels.add(new LiveStreamsDBModel(c.getString(0), c.getString(1)));
            }
        }
        final ListView lv = findViewById(R.id.lv_ch);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, channels));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int i, long id) {
                play(i);
            }
        });
        int at = getIntent().getIntExtra("VIDEO_NUM", 0);
        if (at >= 0 && at < channels.size()) {
            lv.setSelection(at);
            play(at);
        }
    }

    private void play(int i) {
        LiveStreamsDBModel ch = channels.get(i);
        ((TextView) findViewById(R.id.now_playing)).setText("\u25b6 " + ch);
        ((FullScreenVideoView) findViewById(R.id.video)).setVideoURI(Uri.parse(getSharedPreferences("loginPrefsserverurl", 0)
                .getString(d.l.a.h.o.a.L, "") + "live/" + ch.X() + ".ts"));
        System.out.println("[player] " + i + " " + ch.X() + " " + ch);
    }
}
