/*
 * Request body for issuing an authorized transaction. Api4allSync fills it from the token and the
 * extras, and Gson serializes it with these field names as JSON keys before it is posted to the
 * issue URL.
 */
package evretro.umovfourallmpaymentprovider.model;

public class IssueAuthorizedTransactionRequest {

    private String merchantKey;
    private String paymentToken;
    /**
     * Amount in cents produced by convertToCents; for example, "25,90" becomes 2590.
     */
    private long amount;
    private String merchantMetaId;
    /**
     * Serialized under the key spelled exactly "returnImmediatly";
     * getIssueAuthorizedTransactionRequest sets it to false.
     */
    private boolean returnImmediatly;

    public String getMerchantKey() {
        return merchantKey;
    }

    public void setMerchantKey(String merchantKey) {
        this.merchantKey = merchantKey;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getMerchantMetaId() {
        return merchantMetaId;
    }

    public void setMerchantMetaId(String merchantMetaId) {
        this.merchantMetaId = merchantMetaId;
    }

    public boolean isReturnImmediatly() {
        return returnImmediatly;
    }

    public void setReturnImmediatly(boolean returnImmediatly) {
        this.returnImmediatly = returnImmediatly;
    }
}
