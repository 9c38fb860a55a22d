/*
 * Stand-in for Google Play's licensing client: an obfuscated value that does not decode for this
 * app, device and key.
 */
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
