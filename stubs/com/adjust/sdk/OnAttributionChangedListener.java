/*
 * Stand-in for the Adjust install-attribution client: told when the install's attribution is known.
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
