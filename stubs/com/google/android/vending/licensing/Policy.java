/*
 * Stand-in for Google Play's licensing client: a policy turns the licence server's answers into
 * a decision on access.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 1;
    int NOT_LICENSED = 2;
    /**
     * Values differ from the library's; compare by name.
     */
    int RETRY = 3;

    /**
     * Takes the licence server's answer, one of the constants above.
     */
    void processServerResponse(int response);

    boolean allowAccess();
}
