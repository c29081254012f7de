/*
 * Holds the app's fixed web addresses and query parameters, and prepares URLs before they are
 * loaded. Unless a URL contains an excluded path, insertarParametrosNecesariosEnURL appends each
 * configured parameter it lacks, then the Firebase token. Domain-exception checks use exact string
 * matches.
 */
package es.renleza.vallorifull;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Config {


    private static List<String> urlParams = new ArrayList<>(Arrays.asList(

            "gMobile=1",
            "app=1",
            "fullVersion=1"

    ));

    /**
     * Built once at class load from the first three entries of urlParams, so reordering that list
     * changes the start URL, and fewer than three entries throws IndexOutOfBoundsException.
     */
    static private String urlWebView = "https://www.shop.example?" + urlParams.get(0) + "&" + urlParams.get(1) + "&" + urlParams.get(2);

    private static String urlCodigosIdioma = "https://www.shop.example/panel/ajax.php?idAcc=getActiveLanguageCodes";

    static private List<String> excepcionesDominio = new ArrayList<>(Arrays.asList(
            // Dominios que no se tendrán en cuenta si fuese el caso
            "facebook.com",
            "www.facebook.com",
            "m.facebook.com",
            "www.m.facebook.com",
            "shop.example",
            "www.shop.example"


    ));

    private static List<String> rutasExcluidasALaHoraDeAnyadirParametros = new ArrayList<>(Arrays.asList(

            "indexfb.php"

    ));

    public static String getUrlWebView() {
        return urlWebView;
    }

    public static String getUrlCodigosIdioma() {
        return urlCodigosIdioma;
    }


    /**
     * Exact, case-sensitive comparison, so a host with an unlisted subdomain returns false, and a
     * null argument throws NullPointerException.
     */
    public static Boolean comprobarDominioPerteneceALasExcepciones(String dominio) {

        for (String auxURL : excepcionesDominio ) {

            if (dominio.equals(auxURL)) return true;

        }

        return false;

    }


    public static List<String> getUrlParams() {
        return urlParams;
    }

    public static String insertarParametrosNecesariosEnURL(String url) {

        String LaUrlAPreparar = url;
        Boolean perteneceAExcepciones = false;

        // Testeamos si la URL contiene alguna ruta excluida
        for (String aux : rutasExcluidasALaHoraDeAnyadirParametros) {
            // Substring test on the whole URL, so an excluded path also matches when it appears
            // only in the query string.
            if (url.contains(aux)) perteneceAExcepciones = true;
        }

        // Si no contiene ninguna ruta excluida entonces ya introducimos los parametros que configuremos
        if (!perteneceAExcepciones) {

            for (String aux : Config.getUrlParams()) {

                // Presence is a substring test. For example, "/page" becomes
                // "/page?gMobile=1&app=1&fullVersion=1": the first parameter takes "?" and the
                // rest take "&".
                if (!LaUrlAPreparar.contains(aux)) {

                    if (LaUrlAPreparar.contains("?")) LaUrlAPreparar += "&" + aux;
                    else LaUrlAPreparar += "?" + aux;

                }

            }


            // Vamos a meter ahora también el token de firebase para ponerlo en las variables
            String tokenFB = FirebaseInstanceId.getInstance().getToken();
            // The token has no presence check and is always joined with "&". A null or empty token
            // leaves only the parameters added.
            if (tokenFB != null && !tokenFB.isEmpty())
                LaUrlAPreparar += "&OneSignal=" + tokenFB;

        }

        return LaUrlAPreparar;

    }



}
