// VPN device stand-in: the tunnel is a state of the emulated device. Up, the default network
// carries TRANSPORT_VPN and the VPN engine's service runs; down, both are gone.
package nv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;

import de.blinkt.openvpn.core.OpenVPNService;

public final class Vpn {

    private Vpn() {}

    public static boolean isUp() {
        ConnectivityManager cm = cm();
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * In this stub the context is ignored and the tunnel is up at once. A real Android VPN first
     * needs the user's consent through VpnService.prepare, and it connects asynchronously.
     */
    public static void up(Context c) {
        set(true);
    }

    public static void down() {
        set(false);
    }

    private static void set(boolean up) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(app, OpenVPNService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(service, new OpenVPNService.Control());
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(up ? NetworkCapabilities.TRANSPORT_VPN : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm()).setNetworkCapabilities(cm().getActiveNetwork(), nc);
        ActivityManager.RunningServiceInfo si = new ActivityManager.RunningServiceInfo();
        si.service = service;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(up ? Collections.singletonList(si) : Collections.emptyList());
        System.out.println("[vpn] " + (up ? "up" : "down"));
    }

    private static ConnectivityManager cm() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
