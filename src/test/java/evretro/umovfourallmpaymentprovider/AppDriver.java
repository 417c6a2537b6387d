package evretro.umovfourallmpaymentprovider;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives the app under Robolectric as its user and its caller would, for the tests and StartApp.
 * The WebView loads nothing there, so this does the browser's part on the payment page: it fetches
 * the page, sends its form or follows its cancel link, and hands the URL it ends on to the WebView's
 * client, as a WebView would.
 */
class AppDriver {

    static final String SERVER = "http://localhost:8484";

    static Intent paymentIntent(String apiKey, String merchantKey, String value, String merchantMetaId,
                                String urlGetTransactionDetails, String urlIssueAuthorizedTransaction) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("payment_apikey_4all", apiKey)
                .putExtra("payment_merchantkey_4all", merchantKey)
                .putExtra("payment_value", value)
                .putExtra("merchant_meta_id", merchantMetaId)
                .putExtra("url_get_transaction_details", urlGetTransactionDetails)
                .putExtra("url_issue_authorized_transaction", urlIssueAuthorizedTransaction);
    }

    static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Answers the activity's permission request as its user would; false when none was asked. */
    static boolean answerPermissions(MainActivity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** Runs the main looper, where Volley delivers its answers, until done holds. */
    static void waitUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(nordarex.com.onetouchpay.R.id.onetouchPayfragment_webview);
    }

    /** The page the WebView shows, or null when none is shown. */
    static String pageUrl(MainActivity activity) {
        WebView webView = webView(activity);
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    /** Fills the page's form with the e-mail, sends it and hands the redirect's target to the WebView. */
    static void pay(MainActivity activity, String email) throws IOException {
        String page = pageUrl(activity);
        String html = read(new URL(page).openConnection());
        StringBuilder form = new StringBuilder("email=" + URLEncoder.encode(email, "UTF-8"));
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
        }
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
        action.find();
        String location = send(URI.create(page).resolve(action.group(1)).toString(), form.toString()).getHeaderField("Location");
        reach(activity, location == null ? page : URI.create(page).resolve(location).toString());
    }

    /** Follows the page's cancel link. */
    static void cancel(MainActivity activity) throws IOException {
        String page = pageUrl(activity);
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\"").matcher(read(new URL(page).openConnection()));
        link.find();
        reach(activity, URI.create(page).resolve(link.group(1)).toString());
    }

    /** Hands the URL that the page ends on to the WebView's client. */
    static void reach(MainActivity activity, String url) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    /** POSTs a body to the server and returns the connection, not yet read. */
    static HttpURLConnection send(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    static String read(URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
