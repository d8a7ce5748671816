// Host stand-in: the base app's database helper, kept open in the static field a once the app has
// used its main database (iptv_smarters_tv.db).
package d.l.a.k.b;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class n extends SQLiteOpenHelper {
    public static n a;

    private n(Context c) {
        super(c, "iptv_smarters_tv.db", null, 1);
    }

    public static synchronized n get(Context c) {
        if (a == null) a = new n(c.getApplicationContext());
        return a;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}
}
