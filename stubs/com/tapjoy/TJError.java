// Stand-in for the Tapjoy SDK's error.
package com.tapjoy;

/**
 * Tapjoy's TJError also carries an error code.
 */
public class TJError {
    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
