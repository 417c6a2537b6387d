/*
 * Body of the order-status query, holding the merchant key and merchant meta id; Gson serializes
 * it under these field names and it is posted to the transaction-details URL.
 */
package evretro.umovfourallmpaymentprovider.model;

public class TransactionDetailsRequest {

    private String merchantKey;
    private String merchantMetaId;

    public String getMerchantKey() {
        return merchantKey;
    }

    public void setMerchantKey(String merchantKey) {
        this.merchantKey = merchantKey;
    }

    public String getMerchantMetaId() {
        return merchantMetaId;
    }

    public void setMerchantMetaId(String merchantMetaId) {
        this.merchantMetaId = merchantMetaId;
    }
}
