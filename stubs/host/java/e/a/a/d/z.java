// Host stand-in: the embedded VPN engine's profile manager; g() is the UUID of the imported
// profile, or null when none was imported.
package e.a.a.d;

public class z {
    static String uuid;
    public static String profile;

    public static String g() {
        return uuid;
    }

    public static void set(String newUuid, String text) {
        uuid = newUuid;
        profile = text;
    }
}
