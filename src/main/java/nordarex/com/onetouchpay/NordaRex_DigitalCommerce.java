package nordarex.com.onetouchpay;

import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;

import java.net.URLEncoder;

/**
 * Entry point that opens the payment fragment over a given activity.
 */
public class NordaRex_DigitalCommerce{

    /**
     * Objeto de Configurações da Lib 4all DigitalCommerce
     * */
    private DigitalCommerce_Config libConfig;
    /**
     * AppCompatActivity que recebará o fragment de Webview.
     * */
    private AppCompatActivity activity;

    private NordaRex_DigitalCommerce(DigitalCommerce_Config libConfig, AppCompatActivity activity){
        this.libConfig = libConfig;
        this.activity = activity;
        // The shared persistence takes this activity as its context, and each new instance
        // replaces it.
        DigitalCommerce_Persistence.getInstance().setContext(activity);
    }


    /**
     * Método para iniciação da lib 4allDigitalCommerce usando a configuração padrão para chave de API.
     * Requer que a chave de API seja definida pelo método setDefaultAPIKey durante a configuração inicial da aplicação
     * @param activity AppCompatActivity que receberá o fragment de Webview
     * @return uma instancia de 4all.DigitalCommerce para utilização dos métodos
     * de acesso a interface de OneTouchPay.
     */
    public static NordaRex_DigitalCommerce newInstance(AppCompatActivity activity)
    {
        return new NordaRex_DigitalCommerce(DigitalCommerce_Config.getDefaultConfig(), activity);
    }

    /**
     * Método para iniciação da lib 4allDigitalCommerce com uma chave de API expecifica.
     * @param activity AppCompatActivity que receberá o fragment de Webview
     * @param APIKEY Chave de API para o acesso aos serviços em nome do estabelecimento.
     * @return uma instancia de 4all.DigitalCommerce para utilização dos métodos
     * de acesso a interface de OneTouchPay.
     */
    public static NordaRex_DigitalCommerce newInstance(AppCompatActivity activity, String APIKEY)
    {
        DigitalCommerce_Config config = DigitalCommerce_Config.newInstance(APIKEY);
        return new NordaRex_DigitalCommerce(config, activity);
    }

    /**
     * Método para iniciação da lib 4allDigitalCommerce com um DigitalCommerce_Config.
     * @param config configurações da iniciação que contém a chave API
     * @param activity AppCompatActivity que receberá o fragment de Webview
     * @return uma instancia de 4all.DigitalCommerce para utilização dos métodos
     * de acesso a inteface de OneTouchPay.
     */
    public static NordaRex_DigitalCommerce newInstance(DigitalCommerce_Config config, AppCompatActivity activity)
    {
        return new NordaRex_DigitalCommerce(config, activity);
    }

    /**
     * Método que chama a webview do cartão sem usar o token salvo do cliente, para que o mesmo possa trocar seu token.
     * */
    public void changePaymentMethod(){
        // A null token skips the server check, so the page always shows.
        showWebView(null);
    }

    /**
     * Método para deslogar o usuário.
     * */
    public void logout(){
        // After this, getToken opens the web page.
        DigitalCommerce_Persistence.getInstance().clearUserToken();
    }

    /**
     * Método para carregar a webview para tentar obter o token do cliente logado
     * */
    public void getToken(){
        // With a stored token, the fragment may close without showing the page.
        showWebView(DigitalCommerce_Persistence.getInstance().loadUserToken());
    }

    /**
     * Método para carregar a webview do passo-a-passo do cadastro ou o login do cliente
     * */
    public void showWebView(String token){
        try {
            Resources res = activity.getResources();
            // getAPIKey throws with no key set. The catch then only logs, and no fragment is
            // shown. The encoded key fills the URL, and the raw key goes to the fragment.
            String apiKey = URLEncoder.encode(libConfig.getAPIKey(), "UTF-8");
            String webURL = String.format(res.getString(R.string.digitalCommerce_url), apiKey);

            // It goes on the back stack, so the fragment's popBackStack calls remove it.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, DigitalCommerce_WebPayFragment.newInstance(webURL, token, libConfig.getAPIKey()),null).addToBackStack("Nordarex_DigitalCommerce_Fragment").commit();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

}
