package com.dravinex.newvisionbox.miscelleneious;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import nv.host.Device;
import nv.host.Panel;

/** The app on the emulated TV, with the panel stand-in serving a copy of stubs/panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.TV)
public abstract class TvTest {

    protected static File data;
    protected static Panel panel;
    protected Device tv;

    @BeforeClass
    public static void panel() throws Exception {
        data = Files.createTempDirectory("panel").toFile();
        for (File f : new File("stubs/panel").listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        panel = Panel.start(8765, data);
    }

    @AfterClass
    public static void stopPanel() {
        panel.stop();
    }

    @Before
    public void tv() {
        tv = new Device();
    }

    /** Rewrites a panel data file, replacing FROM with TO. */
    protected static void panelData(String file, String from, String to) throws Exception {
        File f = new File(data, file);
        Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A remembered VPN choice, as an earlier start leaves it. */
    protected static void remembered(String host) {
        prefs("nv_conn").edit().putBoolean("remember", true).putString("mode", "vpn")
                .putBoolean("vpn_srv_ok10", true).putString("vpn_srv", host).commit();
    }

    /** The user's history and lists: the host databases with the demo rows of stubs/demo. */
    protected void history() throws Exception {
        String[][] dbs = {{"iptv_movie_streams_recent_watch", "recent_movies"},
                {"iptv_smarters_tv_box_resume_player", "resume"}, {"iptv_series_recent_watch", "series"},
                {"iptv_live_streams_tv", "live"}};
        for (String[] d : dbs) {
            tv.exec("sql " + d[0] + ".db stubs/host/db/" + d[0] + ".sql").exec("sql " + d[0] + ".db stubs/demo/" + d[1] + ".sql");
        }
    }

    /** From the TV's launch to the dashboard, with the VPN chosen at an earlier start. */
    protected void toDashboard() throws Exception {
        remembered("127.0.0.2");
        tv.exec("launch").exec("wait 5");
    }

    /** Moves app time on by SECONDS at once, then lets the app react. */
    protected void idle(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        tv.exec("wait 0.1");
    }

    /** How many views under ROOT carry TAG. */
    protected static int tagged(View root, Object tag) {
        int n = tag.equals(root.getTag()) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) n += tagged(((ViewGroup) root).getChildAt(i), tag);
        }
        return n;
    }

    protected String front() {
        return tv.front() == null ? null : tv.front().getClass().getSimpleName();
    }
}
