// Stand-in for the Facebook Audience Network SDK: there is no ad network here, so every load
// reports "No fill" through onError on the main looper.
package com.facebook.ads;

/**
 * Holds only a message; the real AdError also carries an error code.
 */
public class AdError {
    public static final AdError NO_FILL = new AdError("No fill");

    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
