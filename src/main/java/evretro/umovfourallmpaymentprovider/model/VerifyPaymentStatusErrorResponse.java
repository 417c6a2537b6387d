package evretro.umovfourallmpaymentprovider.model;

/**
 * Body of an HTTP error from the transaction-details call: {"error": {"code": …, "message": …}}.
 */
public class VerifyPaymentStatusErrorResponse {

    private ErrorInfo error;

    public ErrorInfo getError() {
        return error;
    }

    public static class ErrorInfo {

        private String code;
        private String message;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
