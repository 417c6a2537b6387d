package evretro.umovfourallmpaymentprovider;

import static evretro.umovfourallmpaymentprovider.AppDriver.SERVER;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import paymentserver.PaymentServer;

/**
 * README's start command, not a test: opens MainActivity under Robolectric as a calling app would,
 * with the six extras given as -D properties (-Dextras=none sends none), after starting the payment
 * server's stand-in unless one already runs. It answers the location permissions as the user would
 * (-Dpermissions=deny refuses them) and takes the user's steps from -Dsteps, comma separated:
 * doPayment, changePaymentMethod, logout4all (press that button); pay:EMAIL (fill in the payment
 * page's form and pay); cancel (the page's cancel link); back; open:ORDER or open:ORDER:APIKEY (the
 * calling app opens the screen again for that merchant_meta_id). It prints the screen after each
 * step, and the result once the screen ends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static String property(String name, String byDefault) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? byDefault : value;
    }

    private static Intent intent(String merchantMetaId, String apiKey) {
        return AppDriver.paymentIntent(apiKey,
                property("payment_merchantkey_4all", "loja-1"),
                property("payment_value", "10.5"),
                merchantMetaId,
                property("url_get_transaction_details", SERVER + "/transactionDetails"),
                property("url_issue_authorized_transaction", SERVER + "/issueAuthorizedTransaction"));
    }

    @Test
    public void start() throws Exception {
        PaymentServer server = null;
        try {
            server = new PaymentServer(PaymentServer.PORT);
        } catch (BindException e) {
            System.out.println("The payment server already runs on port " + PaymentServer.PORT);
        }
        try {
            String apiKey = property("payment_apikey_4all", "chave-teste");
            MainActivity activity = AppDriver.open("none".equals(System.getProperty("extras"))
                    ? new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                    : intent(property("merchant_meta_id", "pedido-1"), apiKey));
            boolean grant = !"deny".equals(System.getProperty("permissions"));
            if (AppDriver.answerPermissions(activity, grant)) {
                System.out.println("Location permissions: " + (grant ? "granted" : "refused"));
            }
            settle(activity);
            for (String step : property("steps", "").split(",")) {
                if (step.trim().isEmpty()) {
                    continue;
                }
                String[] words = step.trim().split(":");
                System.out.println("> " + step.trim());
                if (words[0].equals("open")) {
                    activity = AppDriver.open(intent(words[1], words.length > 2 ? words[2] : apiKey));
                } else if (words[0].equals("pay")) {
                    AppDriver.pay(activity, words.length > 1 ? words[1] : "");
                } else if (words[0].equals("cancel")) {
                    AppDriver.cancel(activity);
                } else if (words[0].equals("back")) {
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                } else {
                    Button button = activity.findViewById(activity.getResources().getIdentifier(words[0], "id", activity.getPackageName()));
                    if (button.isEnabled()) {
                        button.performClick();
                    } else {
                        System.out.println(words[0] + " is disabled");
                    }
                }
                settle(activity);
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Prints the screen once it has stayed the same for a second, or the result once it ends. */
    private static void settle(MainActivity activity) {
        String[] screen = {null};
        long[] since = {0};
        AppDriver.waitUntil(() -> {
            String now = describe(activity);
            if (!now.equals(screen[0])) {
                screen[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return activity.isFinishing() || System.currentTimeMillis() - since[0] > 1000;
        });
        System.out.println(screen[0]);
    }

    private static String describe(MainActivity activity) {
        if (activity.isFinishing()) {
            StringBuilder result = new StringBuilder("Result: "
                    + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
            Intent data = shadowOf(activity).getResultIntent();
            Bundle extras = data == null ? null : data.getExtras();
            if (extras == null) {
                return result.append(", no extras").toString();
            }
            for (String key : extras.keySet()) {
                result.append(", ").append(key).append('=').append(extras.get(key));
            }
            return result.toString();
        }
        StringBuilder screen = new StringBuilder("Screen: "
                + ((TextView) activity.findViewById(R.id.paymentValue)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.version)).getText() + " | enabled:");
        for (int id : new int[] {R.id.doPayment, R.id.changePaymentMethod, R.id.logout4all}) {
            if (activity.findViewById(id).isEnabled()) {
                screen.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("\n  dialog: ").append(shadowOf(dialog).getTitle());
        }
        if (AppDriver.pageUrl(activity) != null) {
            screen.append("\n  payment page: ").append(AppDriver.pageUrl(activity));
        }
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        if (snackbar != null) {
            screen.append("\n  snackbar: ").append(snackbar.getText());
        }
        return screen.toString();
    }
}
