package evretro.umovfourallmpaymentprovider;

import static evretro.umovfourallmpaymentprovider.AppDriver.SERVER;
import static evretro.umovfourallmpaymentprovider.AppDriver.answerPermissions;
import static evretro.umovfourallmpaymentprovider.AppDriver.pageUrl;
import static evretro.umovfourallmpaymentprovider.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import paymentserver.PaymentServer;

/** What the app does, run through MainActivity and the payment library against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String DETAILS = SERVER + "/transactionDetails";
    private static final String ISSUE = SERVER + "/issueAuthorizedTransaction";
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PaymentServer(PaymentServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String newOrder() {
        return UUID.randomUUID().toString();
    }

    /** Opens the screen for a new order, with its permission request not yet answered. */
    private static MainActivity open(String value) {
        return AppDriver.open(AppDriver.paymentIntent("chave-teste", "loja-1", value, newOrder(), DETAILS, ISSUE));
    }

    /** Opens the screen for an order, grants the permissions and waits for the status check. */
    private static MainActivity ready(String apiKey, String value, String order, String details, String issue) {
        MainActivity activity = AppDriver.open(AppDriver.paymentIntent(apiKey, "loja-1", value, order, details, issue));
        answerPermissions(activity, true);
        waitUntil(() -> activity.isFinishing() || activity.findViewById(R.id.doPayment).isEnabled());
        return activity;
    }

    private static MainActivity ready(String order) {
        return ready("chave-teste", "10.5", order, DETAILS, ISSUE);
    }

    private static void press(MainActivity activity, int button) {
        assertTrue(activity.findViewById(button).performClick());
    }

    private static void showPage(MainActivity activity, int button) {
        press(activity, button);
        waitUntil(() -> pageUrl(activity) != null);
    }

    private static String message(MainActivity activity) {
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("message");
    }

    private static String transactionId(MainActivity activity) {
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("transaction_id");
    }

    private static String details(String order) throws Exception {
        return AppDriver.read(AppDriver.send(DETAILS, "{\"merchantKey\":\"loja-1\",\"merchantMetaId\":\"" + order + "\"}"));
    }

    private static String savedToken(MainActivity activity) {
        return activity.getSharedPreferences("user_token", Context.MODE_PRIVATE).getString("user_token", null);
    }

    /** Saves a token as the page's success would, on an order of its own whose payment then fails. */
    private static void saveToken(String token) {
        MainActivity activity = ready(newOrder());
        showPage(activity, R.id.doPayment);
        AppDriver.reach(activity, SERVER + "/success.html?paymentToken=" + token);
        waitUntil(activity::isFinishing);
    }

    /** Pays an order through the payment page, which saves the token; returns the transaction id. */
    private static String payThroughPage(String order) throws Exception {
        MainActivity activity = ready(order);
        showPage(activity, R.id.doPayment);
        AppDriver.pay(activity, "ana@example.com");
        return transactionId(activity);
    }

    @Test
    public void opensScreenAndChecksOrderStatus() {
        MainActivity activity = open("10.5");
        assertEquals("R$ 10,5", ((TextView) activity.findViewById(R.id.paymentValue)).getText().toString());
        assertEquals("Versão 01.01", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertFalse(activity.findViewById(R.id.doPayment).isEnabled());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        answerPermissions(activity, true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // An order with no transaction yet answers code 54.5: the buttons are enabled.
        waitUntil(() -> activity.findViewById(R.id.logout4all).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.findViewById(R.id.doPayment).isEnabled());
        assertTrue(activity.findViewById(R.id.changePaymentMethod).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paidOrderEndsWithItsTransactionId() throws Exception {
        String order = newOrder();
        assertEquals(payThroughPage(order), transactionId(ready(order)));
    }

    @Test
    public void noExtrasEndsAtOnceWithNoResult() {
        MainActivity activity = AppDriver.open(new Intent());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void refusedLocationPermissionCancels() {
        MainActivity activity = open("10.5");
        answerPermissions(activity, false);
        assertEquals("Para utilizar o aplicativo de pagamento é necessário que as permissões de captura de geocoordenadas sejam concedidas.", message(activity));
    }

    @Test
    public void payThroughPageSavesTokenAndPaysInCents() throws Exception {
        String order = newOrder();
        MainActivity activity = ready("chave teste+1", "19.99", order, DETAILS, ISSUE);
        showPage(activity, R.id.doPayment);
        assertEquals(SERVER + "/pay?key=chave+teste%2B1", pageUrl(activity));

        AppDriver.pay(activity, "ana@example.com");
        String transactionId = transactionId(activity);
        assertNotNull(savedToken(activity));
        String details = details(order);
        assertTrue(details, details.contains("\"transactionId\":\"" + transactionId + "\""));
        assertTrue(details, details.contains("\"amount\":1999"));

        // A comma, shown as given on the screen, is read as the decimal separator too.
        String commaOrder = newOrder();
        MainActivity comma = ready("chave-teste", "10,5", commaOrder, DETAILS, ISSUE);
        showPage(comma, R.id.changePaymentMethod);
        AppDriver.pay(comma, "ana@example.com");
        assertNotNull(transactionId(comma));
        assertTrue(details(commaOrder).contains("\"amount\":1050"));
    }

    @Test
    public void cancelOnPageEndsAsTokenFailure() throws Exception {
        MainActivity activity = ready(newOrder());
        showPage(activity, R.id.doPayment);
        AppDriver.cancel(activity);
        assertEquals("Não foi possível obter o Token de pagamento.", message(activity));
    }

    @Test
    public void savedValidTokenPaysWithoutPage() throws Exception {
        payThroughPage(newOrder());
        MainActivity activity = ready(newOrder());
        press(activity, R.id.doPayment);
        // The activity ends with no browser step: the page was never needed.
        assertNotNull(transactionId(activity));
    }

    @Test
    public void tokenCheckFailingAfterLeavingIsIgnored() throws Exception {
        saveToken("t1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                AppDriver.paymentIntent("chave-teste", "loja-1", "10.5", newOrder(), DETAILS, ISSUE)).setup();
        MainActivity activity = controller.get();
        answerPermissions(activity, true);
        waitUntil(() -> activity.findViewById(R.id.doPayment).isEnabled());
        server.stop();
        try {
            // The check is sent, then the user leaves before its failure is delivered.
            press(activity, R.id.doPayment);
            activity.getSupportFragmentManager().executePendingTransactions();
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            controller.pause().stop().destroy();
            long end = System.currentTimeMillis() + 1000;
            waitUntil(() -> System.currentTimeMillis() > end);
            assertEquals("Pagamento cancelado pelo usuário.", message(activity));
        } finally {
            server = new PaymentServer(PaymentServer.PORT);
        }
    }

    @Test
    public void changePaymentMethodShowsPageWithoutTokenCheck() {
        saveToken("t1");
        MainActivity activity = ready(newOrder());
        int requests = server.log.size();
        showPage(activity, R.id.changePaymentMethod);
        assertEquals(SERVER + "/pay?key=chave-teste", pageUrl(activity));
        assertEquals(requests, server.log.size());
    }

    @Test
    public void logoutClearsTokenAndSaysSo() {
        saveToken("t1");
        MainActivity activity = ready(newOrder());
        press(activity, R.id.logout4all);
        waitUntil(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Logout da conta 4all efetuado com sucesso.",
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertNull(savedToken(activity));
        showPage(activity, R.id.doPayment);
    }

    @Test
    public void backCancels() {
        MainActivity activity = ready(newOrder());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Pagamento cancelado pelo usuário.", message(activity));
    }

    @Test
    public void wholeAmountShowsCents() {
        MainActivity activity = open("10");
        assertEquals("R$ 10,00", ((TextView) activity.findViewById(R.id.paymentValue)).getText().toString());
    }

    @Test
    public void statusCheckOtherAnswers() throws Exception {
        // An order whose last payment failed (status 2) can still be paid.
        String order = newOrder();
        AppDriver.read(AppDriver.send(ISSUE, "{\"merchantKey\":\"loja-1\",\"merchantMetaId\":\"" + order + "\",\"paymentToken\":\"x\"}"));
        assertFalse(ready(order).isFinishing());

        // Another error code ends with the server's message.
        assertEquals("Não foi possível consultar o status do pedido: merchantKey e merchantMetaId são obrigatórios.",
                message(ready("chave-teste", "10.5", null, DETAILS, ISSUE)));

        // No server at all ends with Volley's error.
        assertTrue(message(ready("chave-teste", "10.5", newOrder(), "http://localhost:1/transactionDetails", ISSUE))
                .startsWith("Não foi possível consultar o status do pedido: com.android.volley.NoConnectionError"));
    }

    @Test
    public void rejectedSavedTokenShowsPage() {
        saveToken("never-issued");
        MainActivity activity = ready(newOrder());
        showPage(activity, R.id.doPayment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keyChoosesServer() {
        saveToken("t1");
        showPage(ready("loja-prod", "10.5", newOrder(), DETAILS, ISSUE), R.id.doPayment);
        assertTrue(server.log.contains("POST /conta/customer/checkPaymentToken 200"));
        showPage(ready("loja-homolog", "10.5", newOrder(), DETAILS, ISSUE), R.id.doPayment);
        assertTrue(server.log.contains("POST /homolog/customer/checkPaymentToken 200"));
    }

    @Test
    public void successOnAnotherHostIsNotTaken() {
        MainActivity activity = ready(newOrder());
        showPage(activity, R.id.doPayment);
        AppDriver.reach(activity, "http://example.org/success.html?paymentToken=t1");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(savedToken(activity));
    }

    @Test
    public void paymentAnswers() {
        // The token is URL-decoded before it is saved; the server refuses a token it never issued.
        MainActivity activity = ready(newOrder());
        showPage(activity, R.id.doPayment);
        AppDriver.reach(activity, SERVER + "/success.html?paymentToken=a%2Bb");
        assertEquals("Pagamento falhou.", message(activity));
        assertEquals("a+b", savedToken(activity));

        MainActivity failing = ready("chave-teste", "10.5", newOrder(), DETAILS, "http://localhost:1/issueAuthorizedTransaction");
        showPage(failing, R.id.changePaymentMethod);
        AppDriver.reach(failing, SERVER + "/success.html?paymentToken=t1");
        assertTrue(message(failing).startsWith("Não foi possível realizar o pagamento. Por favor, tente novamente. "));
    }
}
