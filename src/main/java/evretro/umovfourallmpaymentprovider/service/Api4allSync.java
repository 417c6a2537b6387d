/*
 * Runs the HTTP calls for MainActivity with Volley and ends that activity with their outcome.
 * verifyOrderStatus posts the merchant key and meta id to the transaction-details URL. A paid
 * status finishes with RESULT_OK and transaction_id; an unpaid status or error code "54.5" enables
 * the payment buttons; any other failure finishes with RESULT_CANCELED and a message. doPayment
 * posts the token and the amount in cents to the issue URL and finishes the activity whether the
 * payment is paid, not paid or failed. Bodies are built as beans, converted to JSON through Gson,
 * and every response handler first dismisses MainActivity's progress dialog.
 */
package evretro.umovfourallmpaymentprovider.service;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import evretro.umovfourallmpaymentprovider.MainActivity;
import evretro.umovfourallmpaymentprovider.PaymentStatus;
import evretro.umovfourallmpaymentprovider.model.IssueAuthorizedTransactionRequest;
import evretro.umovfourallmpaymentprovider.model.IssueAuthorizedTransactionResponse;
import evretro.umovfourallmpaymentprovider.model.TransactionDetailsRequest;
import evretro.umovfourallmpaymentprovider.model.TransactionDetailsResponse;
import evretro.umovfourallmpaymentprovider.model.VerifyPaymentStatusErrorResponse;

public class Api4allSync {

    private Gson gson;

    /**
     * Typed as MainActivity rather than Context because the handlers call its dismissDialog and
     * enable4AllButtons as well as setResult and finish.
     */
    private MainActivity context;

    private String merchantKey;
    /**
     * Raw amount string as received in the extras; it is converted to cents only when doPayment
     * builds its request.
     */
    private String paymentValue;
    private String merchantMetaId;
    private String urlGetTransactionDetails;
    private String urlIssueAuthorizedTransaction;

    public Api4allSync(MainActivity context, String merchantKey, String paymentValue, String merchantMetaId, String urlGetTransactionDetails, String urlIssueAuthorizedTransaction) {
        this.context = context;
        this.merchantKey = merchantKey;
        this.paymentValue = paymentValue;
        this.merchantMetaId = merchantMetaId;
        this.urlGetTransactionDetails = urlGetTransactionDetails;
        this.urlIssueAuthorizedTransaction = urlIssueAuthorizedTransaction;
        gson = new Gson();
    }

    public void verifyOrderStatus() {
        // A queue created by Volley.newRequestQueue delivers both listeners on the main thread, so
        // the handlers can dismiss dialogs, enable buttons and finish the activity directly.
        final RequestQueue queue = Volley.newRequestQueue(context);

        JSONObject jsonRequest = transactionDetailsRequestToJson(getTransactionDetailsRequest(merchantKey, merchantMetaId));

        Response.Listener<JSONObject> responseJsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The queue carries only this request, so its threads stop once it answers.
                queue.stop();
                manageSuccessResponseFromVerifyOrderStatus(response);
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                manageErrorResponseFromVerifyOrderStatus(error);
            }
        };

        // With a non-null body, this four-argument constructor sends the request as a POST.
        JsonObjectRequest request = new JsonObjectRequest(urlGetTransactionDetails, jsonRequest, responseJsonListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Replaces the empty default header map with the single JSON content-type header.
                return getJsonMimeTypeConnectionParameter();
            }
        };

        queue.add(request);
    }

    private void manageSuccessResponseFromVerifyOrderStatus(JSONObject response) {
        context.dismissDialog();

        // Gson maps the response by field name, and status is then compared with the PaymentStatus
        // codes.
        TransactionDetailsResponse transactionDetails = gson.fromJson(response.toString(), TransactionDetailsResponse.class);

        // Only Transacao_paga (3) finishes here; any other status, such as
        // Transacao_criada_aguardando_pagamento_por_uma_conta_4all (0), keeps the screen open and
        // enables the buttons so the user can pay.
        switch (transactionDetails.getStatus()) {
            case PaymentStatus.Transacao_paga:
                Intent data = new Intent();
                // Same extra key that the success branch of doPayment fills.
                data.putExtra("transaction_id", transactionDetails.getTransactionId());
                context.setResult(RESULT_OK, data);
                context.finish();
                break;
            default:
                context.enable4AllButtons();
                break;
        }
    }

    private void manageErrorResponseFromVerifyOrderStatus(VolleyError error) {
        context.dismissDialog();

        VerifyPaymentStatusErrorResponse errorResponse = parseVerifyPaymentStatusErrorResponse(error);

        // Three outcomes: with no readable error body, cancel with error.toString(); with code
        // "54.5", nothing is treated as a failure and the buttons are enabled as for an unpaid
        // order; with any other code, cancel with the server's message.
        if (errorResponse == null || errorResponse.getError() == null) {
            returnErrorMessageOnVerifyStatusPayment("Não foi possível consultar o status do pedido: " + error.toString());
        } else if (errorResponse.getError().getCode().equals("54.5")) {
            context.enable4AllButtons();
        } else {
            returnErrorMessageOnVerifyStatusPayment("Não foi possível consultar o status do pedido: " + errorResponse.getError().getMessage());
        }
    }

    private void returnErrorMessageOnVerifyStatusPayment(String message) {
        // dismissDialog was already called by the caller; the isShowing guard makes this second
        // call a no-op.
        context.dismissDialog();

        Intent data = new Intent();
        data.putExtra("message", message);
        context.setResult(RESULT_CANCELED, data);
        context.finish();
    }

    /**
     * Returns null when there is no network response, or when the body cannot be read as UTF-8 or
     * parsed. Callers treat null, or a body without "error", as a generic failure and add
     * error.toString().
     */
    private VerifyPaymentStatusErrorResponse parseVerifyPaymentStatusErrorResponse(VolleyError error) {
        VerifyPaymentStatusErrorResponse errorResponse = null;

        try {
            String jsonError = new String(error.networkResponse.data, "UTF-8");
            errorResponse = gson.fromJson(jsonError, VerifyPaymentStatusErrorResponse.class);
        } catch (Exception e) {
        }
        return errorResponse;
    }

    /**
     * Called from MainActivity.onPaymentSuccess with the token; it builds its queue, listeners and
     * headers the same way verifyOrderStatus does.
     */
    public void doPayment(String paymentToken) {
        final RequestQueue queue = Volley.newRequestQueue(context);

        JSONObject jsonRequest = issueAuthorizedTransactionRequestToJson(getIssueAuthorizedTransactionRequest(paymentToken, merchantKey, paymentValue, merchantMetaId));

        Response.Listener<JSONObject> responseJsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                queue.stop();
                manageSuccessResponseFromDoPayment(response);
            }
        };
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                manageErrorResponseFromDoPayment(error);
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(urlIssueAuthorizedTransaction, jsonRequest, responseJsonListener, responseErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getJsonMimeTypeConnectionParameter();
            }
        };

        queue.add(request);
    }

    private void manageSuccessResponseFromDoPayment(JSONObject response) {
        context.dismissDialog();

        IssueAuthorizedTransactionResponse authorizedTransaction = gson.fromJson(response.toString(), IssueAuthorizedTransactionResponse.class);

        Intent data = new Intent();

        // Only Transacao_paga finishes with RESULT_OK; any other returned status ends with
        // RESULT_CANCELED and a fixed message, so a failed payment is not retried on this screen.
        switch (authorizedTransaction.getStatus()) {
            case  PaymentStatus.Transacao_paga:
                data.putExtra("transaction_id", authorizedTransaction.getTransactionId());
                context.setResult(RESULT_OK, data);
                context.finish();
                break;
            default:
                data.putExtra("message", "Pagamento falhou.");
                context.setResult(RESULT_CANCELED, data);
                context.finish();
                break;
        }
    }

    private void manageErrorResponseFromDoPayment(VolleyError error) {
        context.dismissDialog();

        Intent data = new Intent();
        // Volley's error text is appended so that the caller's message shows the cause of the
        // failure.
        data.putExtra("message", "Não foi possível realizar o pagamento. Por favor, tente novamente. " + error.toString());
        context.setResult(RESULT_CANCELED, data);
        context.finish();
    }

    private IssueAuthorizedTransactionRequest getIssueAuthorizedTransactionRequest(String paymentToken, String merchantKey, String paymentValue, String merchantMetaId) {
        IssueAuthorizedTransactionRequest request = new IssueAuthorizedTransactionRequest();

        request.setMerchantKey(merchantKey);
        request.setPaymentToken(paymentToken);
        // The amount is computed from the stored string on each call, so a value that cannot be
        // parsed fails only when the payment is attempted.
        request.setAmount(convertToCents(paymentValue));
        request.setMerchantMetaId(merchantMetaId);

        // Set explicitly, although false is also the field's default.
        request.setReturnImmediatly(false);

        return request;
    }

    private TransactionDetailsRequest getTransactionDetailsRequest(String merchantKey, String merchantMetaId) {
        TransactionDetailsRequest request = new TransactionDetailsRequest();

        request.setMerchantKey(merchantKey);
        request.setMerchantMetaId(merchantMetaId);

        return request;
    }

    /**
     * paymentValue may use a dot or, as the screen shows it, a comma as decimal separator.
     * Example: "10.5" or "10,5" × 100 = 1050.
     */
    private long convertToCents(String paymentValue) {
        // Commas become dots before parsing because Double.parseDouble accepts only a dot; a null
        // or non-numeric value throws here.
        double convertedValue = Double.parseDouble(paymentValue.replace(',', '.')) * 100;
        // Round rather than truncate, so that values like 19.99 are not off by one cent
        return Math.round(convertedValue);
    }

    /**
     * Round-trips through a Gson string because JsonObjectRequest takes an org.json JSONObject;
     * Gson leaves out null fields, so a missing extra drops its key, and a conversion failure
     * returns null.
     */
    private JSONObject issueAuthorizedTransactionRequestToJson(IssueAuthorizedTransactionRequest request) {
        JSONObject jsonObject = null;

        try {
            String jsonRequest = gson.toJson(request);
            jsonObject = new JSONObject(jsonRequest);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * Same conversion as above, applied to the status query body.
     */
    private JSONObject transactionDetailsRequestToJson(TransactionDetailsRequest request) {
        JSONObject jsonObject = null;

        try {
            String jsonRequest = gson.toJson(request);
            jsonObject = new JSONObject(jsonRequest);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * A new map is built for each request, and it is the only header set that this code supplies.
     */
    private Map<String, String> getJsonMimeTypeConnectionParameter() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
