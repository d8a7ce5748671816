// Device runner: the start. It runs the app under Robolectric as a TV would (1920x1080 landscape,
// Italian, native graphics, logcat on stdout) with the panel stand-in up, and carries out the
// script named by -Dnv.script on the emulated TV (Device).
package nv.host;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.TV)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRunner {

    private static Panel panel;

    @BeforeClass
    public static void device() throws Exception {
        ShadowLog.stream = System.out;
        panel = Panel.start(8765, new File(System.getProperty("nv.panel", "stubs/panel")));
    }

    @AfterClass
    public static void off() {
        panel.stop();
    }

    @Test
    public void run() throws Exception {
        String script = System.getProperty("nv.script");
        if (script == null) throw new IllegalArgumentException("no script: run stubs/run SCRIPT");
        new Device().run(new File(script));
    }
}
