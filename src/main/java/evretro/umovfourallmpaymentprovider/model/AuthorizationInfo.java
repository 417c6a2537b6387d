/*
 * Plain bean of acquirer and brand fields. Gson can fill it by field name from JSON, and any field
 * missing from the JSON keeps its default of 0 or null.
 */
package evretro.umovfourallmpaymentprovider.model;

public class AuthorizationInfo {

    /**
     * The int fields cannot be null, so a value that is absent reads as 0.
     */
    private int acquirerId;
    private String acquirerUsn;
    private String acquirerTimestamp;
    private int brandId;

    public int getAcquirerId() {
        return acquirerId;
    }

    public void setAcquirerId(int acquirerId) {
        this.acquirerId = acquirerId;
    }

    public String getAcquirerUsn() {
        return acquirerUsn;
    }

    public void setAcquirerUsn(String acquirerUsn) {
        this.acquirerUsn = acquirerUsn;
    }

    public String getAcquirerTimestamp() {
        return acquirerTimestamp;
    }

    public void setAcquirerTimestamp(String acquirerTimestamp) {
        this.acquirerTimestamp = acquirerTimestamp;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }
}
