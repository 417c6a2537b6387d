package evretro.umovfourallmpaymentprovider.model;

/**
 * Answer of the transaction-details call: the order's transaction. Gson maps the JSON keys to
 * these field names.
 */
public class TransactionDetailsResponse {

    private String transactionId;
    private int status;

    public String getTransactionId() {
        return transactionId;
    }

    public int getStatus() {
        return status;
    }
}
