/*
 * Wraps a billing response code with readable text, built from ResponseCodes; isSuccess treats
 * only code 0 as success.
 */
package app.billing.iab;

import app.util.helpers.Helpers;

public class IabResult {
    public int response;
    public String message;

    @Override
    public String toString(){
        return Helpers.newBuilderWith("IabResult: ").append(message).toString();
    }
    public IabResult(int response, String message) {
        this.response = response;
        // Null or blank text falls back to the code's description alone; otherwise the description
        // is appended in brackets.
        if (message == null || message.trim().length() == 0) {
            this.message = ResponseCodes.describe(response);
        }
        else {
            this.message = message + " (response: " + ResponseCodes.describe(response) + ")";
        }
    }

    public boolean isSuccess() {
        return this.response == 0;
    }
}
