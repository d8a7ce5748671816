// VPN device stand-in: the VPN engine's service; its binder's m0(boolean) takes the tunnel down.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends Service {

    public static class Control extends Binder {
        public boolean m0(boolean replaceConnection) {
            nv.host.Vpn.down();
            return true;
        }
    }

    @Override public IBinder onBind(Intent intent) {
        return new Control();
    }
}
