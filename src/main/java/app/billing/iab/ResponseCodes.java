/*
 * Maps the service's integer response codes, used as array indexes, to text for logs and to
 * BillingProvider result codes; a code outside an array's range falls back to a default.
 */
package app.billing.iab;

import app.billing.BillingProvider;

/**
 * The in-app billing v3 response codes.
 */
public class ResponseCodes {
    public static final String[] NAMES = {"OK", "User canceled", "Service unavailable", "Billing unavailable",
            "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};

    /**
     * One entry shorter than NAMES: code 8 has a name, but toResultCode(8) gives RESULT_ERROR.
     */
    public static final BillingProvider.ResultCode[] RESULTS = {BillingProvider.ResultCode.RESULT_OK,
            BillingProvider.ResultCode.RESULT_USER_CANCELED, BillingProvider.ResultCode.RESULT_SERVICE_UNAVAILABLE,
            BillingProvider.ResultCode.RESULT_BILLING_UNAVAILABLE, BillingProvider.ResultCode.RESULT_ITEM_UNAVAILABLE,
            BillingProvider.ResultCode.RESULT_DEVELOPER_ERROR, BillingProvider.ResultCode.RESULT_ERROR,
            BillingProvider.ResultCode.RESULT_ALREADY_OWNED};

    public static String describe(int code) {
        // For example describe(7) is "7:Item already owned" and describe(-1) is "-1:Unknown".
        return code + ":" + (code >= 0 && code < NAMES.length ? NAMES[code] : "Unknown");
    }

    public static BillingProvider.ResultCode toResultCode(int code) {
        return code >= 0 && code < RESULTS.length ? RESULTS[code] : BillingProvider.ResultCode.RESULT_ERROR;
    }
}
