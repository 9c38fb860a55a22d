/*
 * Copies the adgroup, campaign, creative and network of each new Adjust attribution into Mixpanel
 * as super properties, serialised as JSON.
 */
package com.renratia.tracking;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.renratia.plugin.Mixpanel;

public class AdjustHandler implements OnAttributionChangedListener {
    @Override
    public void onAttributionChanged(AdjustAttribution atts) {
        AdjustProperties adjust = new AdjustProperties.Builder().adgroup(atts.adgroup).campaign(atts.campaign)
                .creative(atts.creative).network(atts.network).build();
        Mixpanel.registerSuperProperties(adjust.toJSON());
    }
}
