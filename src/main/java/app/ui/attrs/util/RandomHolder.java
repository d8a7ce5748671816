package app.ui.attrs.util;

/** Numero casuale generato da MyApplication.generateRandomNumber(). */
public class RandomHolder {
    public static String randomNumber = "";
}
