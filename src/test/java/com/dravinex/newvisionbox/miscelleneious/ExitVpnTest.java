package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import nv.host.Vpn;

public class ExitVpnTest extends TvTest {

    private void idle(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        tv.exec("wait 0.2");
    }

    @Test
    public void theBackgroundStopsTheVpnAfterTwoMinutesUnlessAnExternalPlayerIsChosen() throws Exception {
        remembered("127.0.0.2");
        tv.exec("launch").exec("wait 5");
        assertTrue(Vpn.isUp());

        tv.exec("pref selectedPlayer selectedPlayer org.videolan.vlc").exec("home");
        idle(125);
        assertTrue(Vpn.isUp());

        tv.exec("launch").exec("pref selectedPlayer selectedPlayer default").exec("home");
        idle(60);
        tv.exec("launch");
        idle(125);
        assertTrue(Vpn.isUp());

        tv.exec("home");
        idle(121);
        assertFalse(Vpn.isUp());
        idle(3);
        assertTrue(tv.ended);
    }
}
