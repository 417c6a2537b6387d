/*
 * Shows a payment web page in a retained fragment and reports the outcome to the hosting activity
 * through OnOneTouchPaymentListener. When a saved token is passed in, onResume first posts it,
 * with the API key and the last known location, to a checkPaymentToken endpoint. A valid answer
 * reports success at once, an invalid one falls back to the web page, and a request error reports
 * failure. The web flow ends when the WebView starts loading success.html on the start URL's
 * scheme and host, whose paymentToken is saved and reported, or any URL containing fail.html. Each
 * reported outcome pops the activity's back stack.
 */
package nordarex.com.onetouchpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLDecoder;

import org.json.JSONObject;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.functions.Action1;

public class DigitalCommerce_WebPayFragment extends Fragment {

    /**
     * Bundle keys for the three values newInstance passes to onCreate.
     */
    private static final String ARG_WEB_URL = "web_url";
    private static final String ARG_USER_TOKEN = "user_token";
    private static final String ARG_API_KEY = "public_API_key";

    private String webUrl;
    private String userToken;
    private String APIKey;

    /**
     * Becomes true once the server rejects the token, so a later onResume opens the web page
     * instead of checking again.
     */
    private boolean shouldShowWeb;

    /**
     * Set in onAttach and cleared in onDetach; asynchronous callbacks test it for null before
     * reporting.
     */
    private OnOneTouchPaymentListener mListener;

    private WebView wv;

    /**
     * Created on the first location result and stopped in onDestroy.
     */
    private RequestQueue queue;

    public DigitalCommerce_WebPayFragment() {
        // Required empty public constructor
    }

    /**
     * A null token skips the server check and opens the web page directly.
     */
    public static DigitalCommerce_WebPayFragment newInstance(String webURL, String token, String APIKey) {
        DigitalCommerce_WebPayFragment fragment = new DigitalCommerce_WebPayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WEB_URL, webURL);
        args.putString(ARG_USER_TOKEN, token);
        args.putString(ARG_API_KEY, APIKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            webUrl = getArguments().getString(ARG_WEB_URL);
            userToken = getArguments().getString(ARG_USER_TOKEN);
            APIKey = getArguments().getString(ARG_API_KEY);
        }
        // With setRetainInstance(true), onCreate does not run again when the activity is
        // recreated, so this reset happens once per fragment.
        shouldShowWeb = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onetouch_webpay, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context throws.
        if (context instanceof OnOneTouchPaymentListener) {
            mListener = (OnOneTouchPaymentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " Activity deve implementar chamadas de interface de pagamento : OnOneTouchPaymentListener");
        }
        // Keeps the fields, flag and queue across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looked up here because onCreateView has inflated the layout by now and onResume needs
        // the WebView.
        wv = getView().findViewById(R.id.onetouchPayfragment_webview);
    }

    @Override
    public void onResume() {
        super.onResume();
        wv.onResume();
        // Only a non-null token that has not yet been rejected triggers the server check.
        if (userToken != null && !shouldShowWeb) {
            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // True reports the stored token as success without showing the page.
                        if (response.getBoolean("isValid")) {
                            mListener.onPaymentSuccess(userToken);
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            Log.d("4all volley", "false");
                            initiateWebView();
                            // Recorded after loading so a later resume does not repeat the check.
                            shouldShowWeb = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // After onDetach there is no activity left to tell.
                    if (mListener == null) {
                        return;
                    }
                    try {
                        // networkResponse is null when no HTTP response arrived, which throws and
                        // falls back to logging the error itself.
                        Log.d("4all volley", new String(error.networkResponse.data));
                    } catch (Exception e) {
                        Log.d("4all volley", error.toString());
                    } finally {
                        // The finally block reports failure whether or not the response body could
                        // be logged.
                        mListener.onPaymentFail();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                }
            };

            // The last known location can be null, in which case the request body has no
            // geolocation field.
            ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(getContext());

            locationProvider.getLastKnownLocation()
                    .subscribe(new Action1<Location>() {
                                   @Override
                                   public void call(Location location) {
                                       // The location can arrive after onDetach, when there is no
                                       // listener to report to.
                                       if (mListener == null) {
                                           return;
                                       }
                                       // One queue serves all of this fragment's checks.
                                       if (queue == null) {
                                           queue = Volley.newRequestQueue(getContext());
                                       }
                                       JSONObject body = new JSONObject();
                                       try {
                                           body.put("publicApiKey", APIKey);
                                           body.put("paymentToken", userToken);

                                           if(location!=null) {
                                               JSONObject geolocation = new JSONObject();
                                               geolocation.put("latitude", location.getLatitude());
                                               geolocation.put("longitude", location.getLongitude());
                                               geolocation.put("accuracy", location.getAccuracy());
                                               body.put("geolocation",geolocation);
                                           }
                                           // The request body carries the payment token, so it is not logged
                                           Log.d("webpay", "checkPaymentToken");
                                           String serverHomolog = getContext().getResources().getString(R.string.apiCall_homolog);
                                           String serverConta = getContext().getResources().getString(R.string.apiCall_conta);
                                           String serverTest = getContext().getResources().getString(R.string.apiCall_test);
                                           // All three requests are built with the same body and
                                           // listeners, but only the one chosen below is queued.
                                           JsonObjectRequest homologationServerRequest = new JsonObjectRequest(Request.Method.POST, serverHomolog + "/customer/checkPaymentToken", body, responseListener, errorListener);
                                           JsonObjectRequest productionServerRequest = new JsonObjectRequest(Request.Method.POST, serverConta + "/customer/checkPaymentToken", body, responseListener, errorListener);
                                           JsonObjectRequest testServerRequest = new JsonObjectRequest(Request.Method.POST, serverTest + "/customer/checkPaymentToken", body, responseListener, errorListener);

                                           // The API key tells which server environment to use
                                           if (APIKey.contains("prod"))
                                               queue.add(productionServerRequest);
                                           else if(APIKey.contains("homolog"))
                                               queue.add(homologationServerRequest);
                                            else
                                               queue.add(testServerRequest);

                                       } catch (Exception e) {
                                           // A JSON or resource failure while building the request
                                           // is reported as a payment failure.
                                           mListener.onPaymentFail();
                                           getActivity().getSupportFragmentManager().popBackStack();
                                           e.printStackTrace();
                                       }
                                   }
                               },

                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                    if (mListener == null) {
                                        return;
                                    }
                                    mListener.onPaymentFail();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }
                    );

        } else {
            initiateWebView();
        }
    }

    public void initiateWebView() {
        // Hides the progress bar shown while the token check runs.
        getView().findViewById(R.id.onetouchPayfragment_progressbar).setVisibility(View.GONE);
        wv.setVisibility(View.VISIBLE);
        wv.loadUrl(webUrl);
        wv.clearCache(true);
        wv.clearHistory();
        wv.setWebChromeClient(new WebChromeClient());

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                try {
                    // The query string may carry the payment token, so only the path is logged
                    Log.d("debt client", "carregando a url: " + url.split("\\?")[0]);
                    // Only a page on the start URL's scheme and host counts, so a success.html
                    // elsewhere is ignored. For example, a matching URL whose path ends in
                    // success.html and whose query is paymentToken=a%2Bb yields the token a+b.
                    if (isPaymentPage(url, "success.html")) {
                        // Takes everything after the first "paymentToken=", then URL-decodes it; a
                        // URL without that text throws, and the exception is caught below without
                        // reporting.
                        String paymentToken = URLDecoder.decode(url.split("paymentToken=")[1], "UTF-8");
                        // Saving the token lets getToken pass it to the server check on the next
                        // payment.
                        DigitalCommerce_Persistence.getInstance().saveUserToken(paymentToken);
                        mListener.onPaymentSuccess(paymentToken);
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else if (url.contains("fail.html")) {
                        mListener.onPaymentFail();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The page needs JavaScript, DOM storage and script-opened windows, and it uses cached
        // content when it is available.
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    }

    /**
     * Compares the target's path suffix with the page name, and its host and scheme
     * case-insensitively with those of webUrl; a URL missing a path, host or scheme gives false.
     */
    private boolean isPaymentPage(String url, String page) {
        Uri target = Uri.parse(url);
        Uri origin = Uri.parse(webUrl);
        String path = target.getPath();
        String host = target.getHost();
        String scheme = target.getScheme();
        return path != null && path.endsWith(page)
                && host != null && host.equalsIgnoreCase(origin.getHost())
                && scheme != null && scheme.equalsIgnoreCase(origin.getScheme());
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView together with the fragment, matching wv.onResume in onResume.
        wv.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the WebView and stops any request queue so that no further responses are
        // delivered.
        wv.destroy();
        if (queue != null) {
            queue.stop();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so late network or location callbacks return early.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment, so the payment result can be reported to the activity.
     */
    public interface OnOneTouchPaymentListener {


        void onPaymentSuccess(String userToken);

        void onPaymentFail();
    }
}
