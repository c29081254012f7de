/*
 * Robolectric tests for MainActivity. Before each test the activity is built and taken through
 * setup(), and the WebView is read back as the only child of the content view. Loaded URLs are
 * checked through the WebView shadow, and services are driven by calling their callbacks directly.
 * A throwaway local HttpServer provides the notification image and the language-code list. Some
 * state is static and shared between tests: GadminAPP's last link, the token listener and the JVM
 * default Locale. Only the listener is reset (in newTokenReloadsTheLastLink).
 */
package es.renleza.vallorifull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** The app's jobs, each started the way the phone starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The stub token is a single UUID for the whole run, so this expected string matches what
     * Config appends in every test.
     */
    private static final String PARAMS = "gMobile=1&app=1&fullVersion=1&OneSignal=" + FirebaseInstanceId.getInstance().getToken();

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so onCreate has already loaded the first URL when
        // each test starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This works because onCreate calls setContentView with the WebView alone, making it child
        // 0 of android.R.id.content.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String lastLoadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void opensTheShopWithItsParamsAndToken() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GadminAPP);
        assertEquals(activity, GadminAPP.getContext());
        assertEquals("https://www.shop.example?" + PARAMS, lastLoadedUrl());
        // The last link is stored bare, without the added parameters.
        assertEquals(Config.getUrlWebView(), GadminAPP.getLastLinkVisited());
    }

    @Test
    public void keepsShopLinksInTheAppAndOpensTheRestOutside() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example/carrito"));
        assertEquals("https://shop.example/carrito?" + PARAMS, lastLoadedUrl());
        assertEquals("https://shop.example/carrito", GadminAPP.getLastLinkVisited());

        client.shouldOverrideUrlLoading(webView, "https://www.facebook.com/indexfb.php?id=7");
        // This host stays in the app but is loaded unchanged, with no parameters appended.
        assertEquals("https://www.facebook.com/indexfb.php?id=7", lastLoadedUrl());

        for (String outside : new String[] {"https://otra.example/x", "mailto:info@shop.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, outside));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(outside), intent.getData());
            // Links that open outside leave the WebView on the previous page, so the facebook URL
            // is still the last one loaded.
            assertEquals("https://www.facebook.com/indexfb.php?id=7", lastLoadedUrl());
        }
    }

    @Test
    public void configAddsOnlyMissingParamsAndMatchesDomainsExactly() {
        // The existing app=1 stays in place, and only the missing parameters are appended after
        // it, in order.
        assertEquals("https://shop.example/p?app=1&gMobile=1&fullVersion=1&OneSignal=" + FirebaseInstanceId.getInstance().getToken(),
                Config.insertarParametrosNecesariosEnURL("https://shop.example/p?app=1"));
        // A subdomain of an accepted host does not match, which shows the host is compared
        // exactly.
        assertFalse(Config.comprobarDominioPerteneceALasExcepciones("tienda.shop.example"));
    }

    @Test
    public void newTokenReloadsTheLastLink() {
        GadminAPP.setLastLinkVisited("https://shop.example/cuenta");
        Robolectric.setupService(MyFirebaseInstanceIdService.class).onTokenRefresh();
        // Idling the main looper runs the reload that onFirebaseTokenChange posted with
        // runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://shop.example/cuenta?" + PARAMS, lastLoadedUrl());
        MyFirebaseInstanceIdService.setFirebaseChangeTokenListener(null);
        // A refresh with the listener cleared must complete without throwing.
        Robolectric.setupService(MyFirebaseInstanceIdService.class).onTokenRefresh();
    }

    @Test
    public void showsPushNotificationsWithTheirPictureWhenItLoads() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root. Requests to /no get a 404, so that notification has no picture but is still
        // posted.
        withServer(Files.readAllBytes(Paths.get("src/main/res/drawable/icono.png")), base -> {
            assertNotNull(receive(base + "/ok").extras.get(Notification.EXTRA_PICTURE));
            assertNull(receive(base + "/no").extras.get(Notification.EXTRA_PICTURE));
        });
    }

    private Notification receive(String image) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Ofertas");
        data.put("body", "Rebajas de invierno");
        data.put("image", image);
        ReceiveNotificationHandler handler = Robolectric.setupService(ReceiveNotificationHandler.class);
        handler.onMessageReceived(new RemoteMessage(data));

        // The tests expect the handler to post its notification under id 10001.
        Notification notification = shadowOf(handler.getSystemService(NotificationManager.class)).getNotification(10001);
        assertEquals("Ofertas", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rebajas de invierno", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(handler.getString(R.string.default_notification_channel_id), notification.getChannelId());
        // The content intent must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        return notification;
    }

    @Test
    public void downloadsGoToTheDownloadManager() {
        String pdf = "https://shop.example/factura?id=3";
        String zip = "https://shop.example/docs/catalogo.zip";
        shadowOf(webView).getDownloadListener().onDownloadStart(pdf, "Agente/1", "attachment; filename=\"factura.pdf\"", "application/pdf", 100);
        // The second download has no Content-Disposition, so its file name must come from the URL.
        shadowOf(webView).getDownloadListener().onDownloadStart(zip, "Agente/2", null, "application/zip", 200);

        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(DownloadManager.class));
        String[][] expected = {{pdf, "Agente/1", "application/pdf", "factura.pdf"}, {zip, "Agente/2", "application/zip", "catalogo.zip"}};
        for (int i = 0; i < 2; i++) {
            // Requests are indexed in the order they were enqueued.
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(i));
            assertEquals(Uri.parse(expected[i][0]), request.getUri());
            assertEquals(Collections.singletonList(Pair.create("User-Agent", expected[i][1])), request.getRequestHeaders());
            assertEquals(expected[i][2], request.getMimeType());
            assertEquals(Uri.withAppendedPath(Uri.fromFile(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), expected[i][3]), request.getDestination());
            assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        }
    }

    @Test
    public void subscribesToTheTopicOfTheShopLanguage() throws Exception {
        // With ["es","en"]: an en device gets en, a fr device falls back to the first code es, and
        // a 404 logs nothing.
        withServer("[\"es\",\"en\"]".getBytes("UTF-8"), base -> {
            assertEquals("Subscribed to topic en", subscribe(new Locale("en"), base + "/ok"));
            assertEquals("Subscribed to topic es", subscribe(new Locale("fr"), base + "/ok"));
            assertNull(subscribe(new Locale("en"), base + "/no"));
        });
    }

    private String subscribe(Locale device, String url) {
        // This changes the JVM-wide default, and it is not restored afterwards.
        Locale.setDefault(device);
        ShadowLog.clear();
        // The method is called directly on the test thread, not through onCreate's background
        // thread. The stub task completes at once, and idling the looper then runs its success
        // listener on the main thread.
        activity.suscribirAlTemaDelIdioma(url);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first DEBUG message under "Topic", or null when the subscription never
        // succeeded.
        return ShadowLog.getLogsForTag("Topic").stream().filter(log -> log.type == Log.DEBUG)
                .map(log -> log.msg).findFirst().orElse(null);
    }

    /** Runs test with the base URL of a server on 127.0.0.1 that serves body at /ok and 404 elsewhere. */
    private static void withServer(byte[] body, Consumer<String> test) throws IOException {
        // Port 0 asks the system for any free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /ok is registered, so HttpServer answers every other path with 404.
        server.createContext("/ok", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            test.accept("http://127.0.0.1:" + server.getAddress().getPort());
        } finally {
            // stop(0) shuts the server down at once, even when an assertion failed.
            server.stop(0);
        }
    }
}
