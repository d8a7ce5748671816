// Host stand-in: the base app's constants class; L is the key of the stream server in the
// preferences file "loginPrefsserverurl".
package d.l.a.h.o;

public class a {
    public static final String L = "serverUrlMAG";
}
