package app.ui.attrs.data.config;

/**
 * Indirizzi dei servizi letti all'avvio (getSmartersProAll). Vuoti finche' il server non li
 * manda: nessun indirizzo e' scritto qui.
 */
public class ServerUrls {
    public static String defaultSecurityUrl = "";
    public static String securityUrl = "";
    public static String clientsBpUrl = "";
    public static String result = "";
}
