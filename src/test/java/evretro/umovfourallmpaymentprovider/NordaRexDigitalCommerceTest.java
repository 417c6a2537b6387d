package evretro.umovfourallmpaymentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nordarex.com.onetouchpay.DigitalCommerce_Config;
import nordarex.com.onetouchpay.NordaRex_DigitalCommerce;

/** The payment library's own entry points, as another app calls them. */
@RunWith(RobolectricTestRunner.class)
public class NordaRexDigitalCommerceTest {

    private static String pageFor(NordaRex_DigitalCommerce library, MainActivity host) {
        library.changePaymentMethod();
        shadowOf(Looper.getMainLooper()).idle();
        return AppDriver.pageUrl(host);
    }

    private static MainActivity host() {
        // Left waiting for its permissions, so that no status check runs.
        return AppDriver.open(AppDriver.paymentIntent("k", "loja-1", "1", "pedido", "", ""));
    }

    @Test
    public void eachEntryPointOpensThePageForItsKey() {
        MainActivity host = host();
        DigitalCommerce_Config.setDefaultAPIKey(null);
        assertNull(pageFor(NordaRex_DigitalCommerce.newInstance(host), host));

        DigitalCommerce_Config.setDefaultAPIKey("padrão");
        assertEquals(AppDriver.SERVER + "/pay?key=padr%C3%A3o", pageFor(NordaRex_DigitalCommerce.newInstance(host), host));
        host = host();
        assertEquals(AppDriver.SERVER + "/pay?key=dada", pageFor(NordaRex_DigitalCommerce.newInstance(host, "dada"), host));
        host = host();
        assertEquals(AppDriver.SERVER + "/pay?key=config", pageFor(NordaRex_DigitalCommerce.newInstance(DigitalCommerce_Config.newInstance("config"), host), host));
    }
}
