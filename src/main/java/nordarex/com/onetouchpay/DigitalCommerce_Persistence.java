/*
 * Stores the user's payment token in app-private SharedPreferences through one shared instance,
 * and setContext must run before any save, load or clear call because each of them reads mContext.
 */
package nordarex.com.onetouchpay;

import android.content.Context;
import android.content.SharedPreferences;

class DigitalCommerce_Persistence {

    private static final String SHAREDPREF_USERTOKEN = "user_token";


    private Context mContext;

    private static DigitalCommerce_Persistence sharedInstance = new DigitalCommerce_Persistence();

    public static DigitalCommerce_Persistence getInstance()
    {
        if(sharedInstance==null)
            sharedInstance = new DigitalCommerce_Persistence();
        return sharedInstance;
    }

    public void setContext(Context context)
    {
        this.mContext = context;
    }



    public void saveUserToken(String tokenValue){
        // The same constant names both the preferences file and the key inside it.
        SharedPreferences sharedPref = mContext.getSharedPreferences(SHAREDPREF_USERTOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(SHAREDPREF_USERTOKEN, tokenValue);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following loadUserToken already sees the new value.
        editor.apply();
    }

    public String loadUserToken(){
        SharedPreferences sharedPref = mContext.getSharedPreferences(SHAREDPREF_USERTOKEN, Context.MODE_PRIVATE);
        // Returns null when no token has been stored or after clearUserToken.
        return sharedPref.getString(SHAREDPREF_USERTOKEN, null);
    }

    public void clearUserToken() {
        // Putting a null string removes the key, so the next load returns null.
        saveUserToken(null);
    }
}
