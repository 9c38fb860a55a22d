/*
 * Stand-in for the Adjust install-attribution client: where the install came from.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
