// Stand-in for the Audience Network SDK (a service not rebuilt here): why an ad did not load.
package com.facebook.ads;

public class AdError {

    private final String errorMessage;

    /**
     * Holds only a message; the real AdError also carries an error code.
     */
    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
