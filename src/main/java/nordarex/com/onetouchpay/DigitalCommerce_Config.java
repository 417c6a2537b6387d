/*
 * Holds the API key the library needs, either in separately created instances or in one lazily
 * created shared default instance whose key starts unset until setDefaultAPIKey or setAPIKey fills
 * it.
 */
package nordarex.com.onetouchpay;

public class DigitalCommerce_Config {

    private String APIKey;

    private static DigitalCommerce_Config defaultConfig;

    private DigitalCommerce_Config(String APIKey)
    {
        this.APIKey = APIKey;
    }

    public static DigitalCommerce_Config newInstance(String APIKey)
    {
        return new DigitalCommerce_Config(APIKey);
    }

    public static DigitalCommerce_Config getDefaultConfig()
    {
        // The default starts with a null key, so getAPIKey throws until a key is set on it.
        if(defaultConfig == null)
            defaultConfig = newInstance(null);
        return defaultConfig;
    }

    public static void setDefaultAPIKey(String APIKey)
    {
        getDefaultConfig().setAPIKey(APIKey);
    }


    public String getAPIKey() throws RuntimeException{
        // An unset key throws here instead of returning null, so callers fail before any request
        // is built.
        if(APIKey == null)
            throw new RuntimeException("A aplicação deve definir uma chave de API 4all para a utilização da biblioteca");
        return APIKey;
    }

    public void setAPIKey(String APIKey)
    {
        this.APIKey = APIKey;
    }
}
