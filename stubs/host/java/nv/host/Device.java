// Device stand-in: the emulated TV that runs the app under Robolectric. It keeps the activity
// stack itself (started intents, CLEAR_TASK, finish) and carries out script lines (see README,
// "The start"); DeviceRunner and the tests drive it.
package nv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class Device {

    /** The TV: 1920x1080 pixels, landscape, Italian. */
    public static final String TV = "it-rIT-w960dp-h540dp-land-xhdpi";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private boolean background;
    /** Set once the app has ended its own process. */
    public boolean ended;
    private int toasts;
    private Application app;

    public Device() {
        app = RuntimeEnvironment.getApplication();
        Vpn.down();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "tv.gallery";
        gallery.activityInfo.name = "tv.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, gallery);
    }

    /** Carries out the lines of a script file. */
    public void run(File script) throws Exception {
        int n = 0;
        for (String line : Files.readAllLines(script.toPath())) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("[run] " + n + ": " + line);
            exec(line);
        }
        System.out.println("[run] script done");
    }

    /** Carries out one script line, then lets the app react. */
    public Device exec(String line) throws Exception {
        act(line);
        pump();
        return this;
    }

    private void act(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        String[] a = arg.split("\\s+");
        switch (w[0]) {
            case "launch":
                if (background && !stack.isEmpty()) {
                    background = false;
                    top().restart().resume();
                } else {
                    background = false;
                    start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                }
                break;
            case "wait":
                for (long t = (long) (Double.parseDouble(arg) * 10); t > 0; t--) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    pump();
                }
                break;
            case "tap":
            case "hold":
                View v = find(arg);
                if (v == null) throw new IllegalStateException("nothing shows \"" + arg + "\"");
                press(v, w[0].equals("hold"));
                break;
            case "type":
                EditText e = field();
                if (e == null) throw new IllegalStateException("no text field for \"" + arg + "\"");
                e.setText(arg);
                break;
            case "back":
                Dialog d = dialog();
                if (d != null) d.onBackPressed();
                else if (!stack.isEmpty()) top().get().onBackPressed();
                break;
            case "home":
                if (!stack.isEmpty() && !background) top().pause().stop();
                background = true;
                break;
            case "shot":
                shot(new File(arg));
                break;
            case "dump":
                Dialog top = dialog();
                if (!stack.isEmpty()) dump(top().get().getWindow().getDecorView(), "");
                if (top != null) dump(top.getWindow().getDecorView(), "[dialog] ");
                break;
            case "prop":
                ShadowSystemProperties.override(a[0], a.length > 1 ? a[1] : "");
                break;
            case "pref":
                app.getSharedPreferences(a[0], Context.MODE_PRIVATE).edit()
                        .putString(a[1], a.length > 2 ? arg.split("\\s+", 3)[2] : "").commit();
                break;
            case "sql":
                File db = app.getDatabasePath(a[0]);
                db.getParentFile().mkdirs();
                try (SQLiteDatabase s = SQLiteDatabase.openOrCreateDatabase(db, null)) {
                    for (String q : new String(Files.readAllBytes(new File(a[1]).toPath()), "UTF-8").split(";\\s*\n")) {
                        if (!q.trim().isEmpty()) s.execSQL(q);
                    }
                }
                break;
            case "grant":
                shadowOf(app).grantPermissions(arg);
                break;
            case "copy":
                File to = a[1].startsWith("Download/")
                        ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), a[1].substring(9))
                        : new File(app.getFilesDir(), a[1].replaceFirst("^files/", ""));
                to.getParentFile().mkdirs();
                Files.copy(new File(a[0]).toPath(), new FileOutputStream(to));
                break;
            case "serve":
                serve(Integer.parseInt(a[0]), new File(a[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown line: " + line);
        }
    }

    /** A web server on this machine with the files of DIR; /moved/NAME redirects to /NAME. */
    private static void serve(int port, File dir) throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        web.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            File f = new File(dir, path);
            System.out.println("[web] GET " + path);
            if (path.startsWith("/moved/")) {
                ex.getResponseHeaders().add("Location", path.substring(6));
                ex.sendResponseHeaders(302, -1);
            } else if (f.isFile()) {
                ex.sendResponseHeaders(200, f.length());
                Files.copy(f.toPath(), ex.getResponseBody());
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        });
        web.start();
    }

    /** Starts the activities asked for, closes the finished ones, reports toasts and a process end. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) start(i);
        for (int k = stack.size() - 1; k >= 0; k--) {
            ActivityController<? extends Activity> c = stack.get(k);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = k == stack.size() - 1;
            stack.remove(k);
            if (wasTop && !background) {
                c.pause();
                if (!stack.isEmpty()) top().restart().resume();
            }
            c.stop().destroy();
            System.out.println("[device] closed " + c.get().getClass().getSimpleName());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        // When a real Android process is killed, all its memory is gone. Here the JVM goes on, so
        // static fields keep their values; the activities are only finished, and ended is set for
        // the caller.
        if (ShadowProcess.wasKilled(Process.myPid())) {
            ShadowProcess.clearKilledProcesses();
            ended = true;
            for (ActivityController<? extends Activity> c : stack) c.get().finish();
            System.out.println("[device] process ended");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent i) {
        if (i.getComponent() == null) {
            answer(i);
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            // Unlike Android, this stub acts on FLAG_ACTIVITY_CLEAR_TASK even without
            // FLAG_ACTIVITY_NEW_TASK, which Android requires for it. It ignores other task and
            // launch-mode flags, such as CLEAR_TOP, SINGLE_TOP and the manifest launchMode, so
            // every start pushes a new instance onto the stack.
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> c : stack) {
                    if (c == top() && !background) c.pause();
                    c.get().finish();
                    c.stop().destroy();
                }
                stack.clear();
            } else if (!stack.isEmpty() && !background) {
                top().pause();
            }
            System.out.println("[device] start " + cls.getSimpleName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i).create();
            if (c.get().isFinishing()) {
                c.destroy();
                if (!stack.isEmpty() && !background) top().resume();
                return;
            }
            ActivityController<? extends Activity> before = stack.isEmpty() ? null : top();
            c.start().postCreate(null).resume().visible();
            if (before != null && !background) before.stop();
            stack.add(c);
            background = false;
        } catch (ClassNotFoundException e) {
            // An explicit intent whose class is not on the classpath is only printed and dropped
            // here. Android's startActivity throws ActivityNotFoundException for a component it
            // cannot resolve.
            System.out.println("[device] no activity for " + i);
        }
    }

    /** The system's part: the permission dialog (the user allows) and the gallery app (it picks
     *  the newest image in the Download folder). */
    private void answer(Intent i) {
        Intent reply = new Intent();
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
            String[] perms = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(app).grantPermissions(perms);
            int[] granted = new int[perms.length];
            reply.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted);
            System.out.println("[device] permission " + String.join(", ", perms) + ": allowed");
        } else if (Intent.ACTION_CHOOSER.equals(i.getAction()) || Intent.ACTION_GET_CONTENT.equals(i.getAction())) {
            File newest = null;
            File[] fs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
            // The pick is the newest file of any kind in Download, found by its modification time.
            // No chooser is shown and nothing filters for images, unlike a real gallery app.
            for (File f : fs == null ? new File[0] : fs) if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
            if (newest == null) {
                System.out.println("[device] gallery: no image");
                shadowOf(top().get()).receiveResult(i, Activity.RESULT_CANCELED, null);
                return;
            }
            reply.setData(android.net.Uri.fromFile(newest));
            System.out.println("[device] gallery picked " + newest.getName());
        } else {
            System.out.println("[device] nothing answers " + i);
            return;
        }
        shadowOf(top().get()).receiveResult(i, Activity.RESULT_OK, reply);
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** The activity in front, null when none is open. */
    public Activity front() {
        return stack.isEmpty() ? null : top().get();
    }

    /** The dialog in front, null when none shows. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int k = shown.size() - 1; k >= 0; k--) if (shown.get(k).isShowing()) return shown.get(k);
        return null;
    }

    private List<View> roots() {
        List<View> r = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) r.add(d.getWindow().getDecorView());
        if (!stack.isEmpty()) r.add(top().get().getWindow().getDecorView());
        return r;
    }

    /** True when the top dialog or the activity in front shows a text that holds TEXT. */
    public boolean shows(String text) {
        return find(text) != null;
    }

    private View find(String text) {
        for (View root : roots()) {
            View v = find(root, text, true);
            if (v == null) v = find(root, text, false);
            if (v == null && scrollTo(root, text)) v = find(root, text, false);
            if (v != null) return v;
        }
        return null;
    }

    /** Scrolls a list whose row off screen holds TEXT into view, as the remote's arrows would. */
    private static boolean scrollTo(View v, String text) {
        if (v instanceof AbsListView && v.isShown()) {
            AbsListView l = (AbsListView) v;
            for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
                if (String.valueOf(l.getAdapter().getItem(i)).contains(text)) {
                    l.setSelection(i);
                    l.measure(View.MeasureSpec.makeMeasureSpec(l.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(l.getHeight(), View.MeasureSpec.EXACTLY));
                    l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (scrollTo(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static View find(View v, String text, boolean exact) {
        if (!v.isShown()) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (exact ? t.equals(text) : t.contains(text)) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = find(g.getChildAt(i), text, exact);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Clicks and long clicks go straight to the listeners through performClick, performLongClick
     * and the list's item callbacks. No touch or key events are sent and focus never moves, so
     * touch and key listeners never run, unlike a press on a real device.
     */
    private static void press(View v, boolean hold) {
        for (View row = v; row != null; ) {
            ViewParent p = row.getParent();
            if (p instanceof AbsListView) {
                AbsListView l = (AbsListView) p;
                int pos = l.getPositionForView(row);
                if (hold && l.getOnItemLongClickListener() != null) {
                    l.getOnItemLongClickListener().onItemLongClick(l, row, pos, l.getItemIdAtPosition(pos));
                    return;
                }
                if (!hold && (row.isClickable() ? row.performClick() : l.performItemClick(row, pos, l.getItemIdAtPosition(pos)))) return;
            }
            if (hold ? row.isLongClickable() : row.isClickable()) {
                if (hold) row.performLongClick(); else row.performClick();
                return;
            }
            row = p instanceof View ? (View) p : null;
        }
        throw new IllegalStateException("\"" + ((TextView) v).getText() + "\" does not react");
    }

    /** The first empty text field of the top dialog or screen, else the focused one. */
    private EditText field() {
        for (View root : roots()) {
            EditText e = field(root, true);
            if (e != null) return e;
            if (root.findFocus() instanceof EditText) return (EditText) root.findFocus();
            e = field(root, false);
            if (e != null) return e;
        }
        return null;
    }

    private static EditText field(View v, boolean empty) {
        if (v instanceof EditText && v.isShown() && (!empty || ((EditText) v).getText().length() == 0)) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i), empty);
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void dump(View v, String prefix) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("[dump] " + prefix + ((TextView) v).getText().toString().replace("\n", " / "));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), prefix);
        }
    }

    private void shot(File f) throws Exception {
        View root = top().get().getWindow().getDecorView();
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            View dv = d.getWindow().getDecorView();
            c.save();
            // Each showing dialog is drawn centred on the screen, whatever its window gravity or
            // position, whereas Android places a dialog window by its layout attributes.
            c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(c);
            c.restore();
        }
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[run] wrote " + f);
    }
}
