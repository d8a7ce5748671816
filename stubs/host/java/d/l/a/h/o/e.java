// Host stand-in: the base app's player launcher. c0 opens the built-in player on a live channel of
// a category, at the given index of that category's list.
package d.l.a.h.o;

import android.content.Context;
import android.content.Intent;

import com.dravinex.newvisionbox.view.activity.PlayerSkyActivity;

public class e {
    public static void c0(Context c, String player, int streamId, String streamType, int index,
            String a1, String a2, String a3, String categoryId, String a4, String categoryName) {
        Intent i = new Intent(c, PlayerSkyActivity.class);
        i.putExtra("OPENED_STREAM_ID", streamId);
        i.putExtra("STREAM_TYPE", streamType);
        i.putExtra("VIDEO_NUM", index);
        i.putExtra("OPENED_CAT_ID", categoryId);
        i.putExtra("OPENED_CAT_NAME", categoryName);
        if (!(c instanceof android.app.Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }
}
