// VPN device stand-in: starting it with the UUID of the imported profile brings the tunnel up
// (see nv.host.Vpn); it has no screen of its own.
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

public class LaunchVPN extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String uuid = getIntent().getStringExtra("de.blinkt.openvpn.shortcutProfileUUID");
        if (uuid != null && uuid.equals(e.a.a.d.z.g())) nv.host.Vpn.up(this);
        finish();
    }
}
