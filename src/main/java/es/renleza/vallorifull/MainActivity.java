/*
 * Shows the shop in a full-screen WebView and decides where each tapped link opens: hosts that
 * Config accepts stay in the app, and every other link goes to an ACTION_VIEW intent. Each load
 * inside the app first stores the bare URL as GadminAPP's last link, then loads it with Config's
 * parameters added. This lets onFirebaseTokenChange reload that page with the current token. Page
 * downloads are passed to the system DownloadManager, and a background thread reads a JSON list of
 * language codes to choose one push topic.
 */
package es.renleza.vallorifull;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

public class MainActivity extends Activity implements FirebaseChangeTokenListener {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GadminAPP.setContext(this);
        MyFirebaseInstanceIdService.setFirebaseChangeTokenListener(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Los enlaces de los dominios de la tienda se quedan en la app, el resto se abre fuera
                String dominio = Uri.parse(url).getHost();
                if (dominio != null && Config.comprobarDominioPerteneceALasExcepciones(dominio))
                    cargarURL(url);
                else
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            DownloadAppParams params = new DownloadAppParams();
            params.url = url;
            params.userAgent = userAgent;
            params.contentDisposition = contentDisposition;
            params.mimeType = mimeType;
            params.contentLength = contentLength;
            descargar(params);
        });
        setContentView(webView);

        cargarURL(Config.getUrlWebView());

        // Each onCreate starts a new thread for this, so recreating the activity runs the
        // subscription again.
        new Thread(() -> suscribirAlTemaDelIdioma(Config.getUrlCodigosIdioma())).start();
    }

    /**
     * The URL is stored before the parameters are added, so a later reload builds them again with
     * the token current at that moment.
     */
    private void cargarURL(String url) {
        GadminAPP.setLastLinkVisited(url);
        webView.loadUrl(Config.insertarParametrosNecesariosEnURL(url));
    }

    /**
     * runOnUiThread is needed because WebView calls must run on the main thread. It runs the
     * reload at once when already on that thread and posts it otherwise.
     */
    @Override
    public void onFirebaseTokenChange(String token) {
        // Recargamos la última página para que la tienda reciba el token actual
        runOnUiThread(() -> cargarURL(GadminAPP.getLastLinkVisited()));
    }

    void descargar(DownloadAppParams params) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(params.url));
        request.addRequestHeader("User-Agent", params.userAgent);
        request.setMimeType(params.mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // URLUtil.guessFileName takes the name from Content-Disposition when present, so
        // attachment; filename="factura.pdf" gives factura.pdf. With a null disposition it takes
        // the name from the URL path, so .../catalogo.zip gives catalogo.zip.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(params.url, params.contentDisposition, params.mimeType));
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
    }

    // Tema del idioma del dispositivo si la tienda lo tiene, si no el primero. Hace red: fuera del hilo de la UI
    void suscribirAlTemaDelIdioma(String urlCodigosIdioma) {
        // The \A delimiter makes next() return the whole body as one token. An empty body, a 404
        // or bad JSON throws, and the catch below handles it without subscribing.
        try (InputStream input = new URL(urlCodigosIdioma).openStream()) {
            JSONArray codigos = new JSONArray(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
            // The first code is the fallback, and a later match replaces it. With ["es","en"], an
            // en device gets en and a fr device gets es.
            String tema = codigos.getString(0);
            for (int i = 0; i < codigos.length(); i++)
                if (codigos.getString(i).equals(Locale.getDefault().getLanguage())) tema = codigos.getString(i);

            final String temaSuscrito = tema;
            // The debug line is written only when the subscription task succeeds, and it is the
            // line the tests read.
            TopicSubscriptionInterface suscripcion = () -> Log.d("Topic", "Subscribed to topic " + temaSuscrito);
            FirebaseMessaging.getInstance().subscribeToTopic(tema).addOnSuccessListener(r -> suscripcion.onSuccess());
        } catch (Exception e) {
            Log.e("Topic", "Language codes could not be read", e);
        }
    }
}
