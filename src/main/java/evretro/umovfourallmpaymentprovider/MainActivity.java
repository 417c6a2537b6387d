/*
 * Screen that takes a payment request from its launching Intent, checks whether the order is
 * already paid, and lets the user pay, change payment method or log out through pay4AllObject.
 * onCreate reads the extras, shows the amount and version, and creates pay4AllObject and
 * api4allSync. It then asks for location permissions, and verifyOrderStatus runs once they are
 * granted, or at once below API 23. Api4allSync reports back through enable4AllButtons,
 * dismissDialog, setResult and finish. The token delivered to onPaymentSuccess is handed to
 * api4allSync.doPayment, and the caller receives RESULT_OK with transaction_id or RESULT_CANCELED
 * with a message extra.
 */
package evretro.umovfourallmpaymentprovider;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nordarex.com.onetouchpay.DigitalCommerce_WebPayFragment;
import nordarex.com.onetouchpay.NordaRex_DigitalCommerce;

import java.util.ArrayList;
import java.util.List;

import evretro.umovfourallmpaymentprovider.service.Api4allSync;

public class MainActivity extends AppCompatActivity implements DigitalCommerce_WebPayFragment.OnOneTouchPaymentListener {

  /**
   * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
   */
  private static final int UMOV_PERMISSIONS = 1;

    private NordaRex_DigitalCommerce pay4AllObject;
    private Button doPayment;
    private Button changePaymentMethod;
    private Button logout4all;
    /**
     * One slot shared by the status check and the payment step; each new dialog replaces the
     * reference, so the previous one has to be dismissed before it is overwritten.
     */
    private ProgressDialog progressDialog;
    private Api4allSync api4allSync;

    /**
     * Extra keys the launching Intent must use; every value, the amount included, is read as a
     * String.
     */
    private static final String PAYMENT_4ALL_API_KEY = "payment_apikey_4all";
    private static final String PAYMENT_4ALL_MERCHANT_KEY = "payment_merchantkey_4all";
    private static final String PAYMENT_VALUE = "payment_value";
    private static final String MERCHANT_META_ID = "merchant_meta_id";
    private static final String URL_GET_TRANSACTION_DETAILS = "url_get_transaction_details";
    private static final String URL_ISSUE_AUTHORIZED_TRANSACTION = "url_issue_authorized_transaction";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

      Bundle extras = getIntent().getExtras();

      doPayment = findViewById(R.id.doPayment);
      changePaymentMethod = findViewById(R.id.changePaymentMethod);
      logout4all = findViewById(R.id.logout4all);

      // Without extras there is nothing to pay, so the screen closes at once without setting a
      // result, and the caller receives the default RESULT_CANCELED.
      if(extras != null) {
          String apiKey4All = extras.getString(PAYMENT_4ALL_API_KEY);
          String merchantKey4All = extras.getString(PAYMENT_4ALL_MERCHANT_KEY);
          String paymentValue = extras.getString(PAYMENT_VALUE);
          String merchantMetaId = extras.getString(MERCHANT_META_ID);
          String urlGetTransactionDetails = extras.getString(URL_GET_TRANSACTION_DETAILS);
          String urlIssueAuthorizedTransaction = extras.getString(URL_ISSUE_AUTHORIZED_TRANSACTION);

          // paymentValue must not be null here, because setPaymentValue and later convertToCents
          // call methods on it.
          setPaymentValue(paymentValue);
          setVersion();

          pay4AllObject = NordaRex_DigitalCommerce.newInstance(MainActivity.this, apiKey4All);
          // Api4allSync calls back into this activity, including enable4AllButtons, so it is
          // created only after the buttons have been looked up above.
          api4allSync = new Api4allSync(MainActivity.this, merchantKey4All, paymentValue, merchantMetaId, urlGetTransactionDetails, urlIssueAuthorizedTransaction);

          // The status check is not started directly; it runs from the permission path, either
          // immediately or after the user answers the dialog.
          requestMarshmallowOrHigherPermissions();
      } else {
          finish();
      }
  }

    /**
     * Called by Api4allSync when the order is not yet paid or the status query returns error code
     * "54.5".
     */
    public void enable4AllButtons() {
        doPayment.setEnabled(true);
        changePaymentMethod.setEnabled(true);
        logout4all.setEnabled(true);
    }

    private void setPaymentValue(String paymentValue) {
        TextView paymentValueText = findViewById(R.id.paymentValue);
        // A separator means decimals are present, and they are shown with a comma; otherwise ",00"
        // is appended. Example: "10.5" becomes "R$ 10,5", and "10" becomes "R$ 10,00".
        if(paymentValue.contains(".") || paymentValue.contains(",")) {
            paymentValueText.setText("R$ " + paymentValue.replace('.', ','));
        } else {
            paymentValueText.setText("R$ " + paymentValue + ",00");
        }
    }

    private void setVersion() {
        TextView versionText = findViewById(R.id.version);
        versionText.setText("Versão " + Version.VERSION);
    }

    public void verifyOrderStatus() {
        // Not cancelable, so the user cannot leave the wait before Api4allSync dismisses the
        // dialog.
        progressDialog = ProgressDialog.show(MainActivity.this, "Verificando status do pedido", "Por favor, aguarde");
        progressDialog.setCancelable(false);

        api4allSync.verifyOrderStatus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back becomes an explicit cancel with a message; returning true stops the default back
        // handling from finishing without that result.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            data.putExtra("message","Pagamento cancelado pelo usuário.");
            setResult(RESULT_CANCELED, data);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Request from user all permissions that is needed.
     */
    private void requestMarshmallowOrHigherPermissions() {

        if (isMarshmallowOrHigherAndroidVersion()) {
            List<String> permissionsList = new ArrayList<>();
            // Only permissions that are still denied are requested, so the dialog lists just what
            // is missing.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (!permissionsList.isEmpty()) {
                String[] permissionsArray = new String[permissionsList.size()];
                for (int i = 0; i < permissionsList.size(); i++) {
                    permissionsArray[i] = permissionsList.get(i);
                }
                ActivityCompat.requestPermissions(MainActivity.this, permissionsArray, UMOV_PERMISSIONS);
            } else {
                // Nothing needs asking, so the status check runs straight away, as it does on
                // older versions below.
                verifyOrderStatus();
            }
        } else {
            verifyOrderStatus();
        }
    }

    /**
     * @return true if this device has at least API version 23 (Marshmallow).
     */
    private boolean isMarshmallowOrHigherAndroidVersion() {
      // Marshmallow is the first level with runtime permissions.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Verify if some runtime permission was denied; if yes, return a cancel result with a message
     * and finish, otherwise verify the order status.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        List<String> deniedPermissions;

        switch (requestCode) {
            case UMOV_PERMISSIONS:
                deniedPermissions = new ArrayList<>();
                // If the request was interrupted, both arrays are empty, no denial is found and
                // the status check runs.
                for (int index = 0; index < permissions.length; index++) {
                    if(grantResults[index] == PackageManager.PERMISSION_DENIED) {
                        deniedPermissions.add(permissions[index]);
                    }
                }
                // A single denial of either location permission cancels the whole payment.
                if (!deniedPermissions.isEmpty()) {
                    Intent data = new Intent();
                    data.putExtra("message","Para utilizar o aplicativo de pagamento é necessário que as permissões de captura de geocoordenadas sejam concedidas.");
                    setResult(RESULT_CANCELED, data);
                    finish();
                } else {
                    verifyOrderStatus();
                }

                break;
        }
    }

    @Override
    public void onPaymentSuccess(String paymentToken) {
        // Closes the status dialog, if it is still open, before progressDialog is overwritten, so
        // it is not left on screen.
        dismissDialog();

        progressDialog = ProgressDialog.show(MainActivity.this, "Efetuando pagamento", "Por favor, aguarde");
        progressDialog.setCancelable(false);

        // Api4allSync finishes the activity when this request answers, whether the payment went
        // through or not.
        api4allSync.doPayment(paymentToken);
    }

    @Override
    public void onPaymentFail() {
        Intent data = new Intent();
        data.putExtra("message","Não foi possível obter o Token de pagamento.");
        setResult(RESULT_CANCELED, data);
        finish();
    }

    public void dismissDialog() {
        // progressDialog is null until the first dialog is shown; the isShowing check makes
        // repeated calls harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * Only asks for a token; the payment continues in onPaymentSuccess.
     */
    public void doPayment(View view) {
        pay4AllObject.getToken();
    }

    public void changePaymentMethod(View view) {
        pay4AllObject.changePaymentMethod();
    }

    public void logout4all(View view) {
        // Logging out leaves the screen open; the snackbar is the only feedback.
        pay4AllObject.logout();
        Snackbar.make(findViewById(android.R.id.content), "Logout da conta 4all efetuado com sucesso.", Snackbar.LENGTH_SHORT).show();
    }
}
