/*
 * Immutable attribution fields, built through the nested Builder and turned into a JSON string by
 * toJSON for Mixpanel.
 */
package com.renratia.tracking;

import com.renratia.Logging;

import org.json.JSONException;
import org.json.JSONObject;

//Generates json string for the values to be stored in mixpanel.
public class AdjustProperties {
    private final static String TAG = AdjustProperties.class.getSimpleName();
    private final String adgroup, campaign, creative, network, osName;


    private AdjustProperties(Builder builder) {
        adgroup = builder.adgroup;
        campaign = builder.campaign;
        creative = builder.creative;
        network = builder.network;
        osName = builder.osName;
    }

    /**
     * Writes the keys Adgroup, Campaign, Creative and Network. Android's JSONObject.put drops a
     * key whose value is null. Returns null if a JSONException occurs.
     */
    public String toJSON() {
        String json = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("Adgroup", adgroup);
            obj.put("Campaign", campaign);
            obj.put("Creative", creative);
            obj.put("Network", network);
            json = obj.toString();
        } catch(JSONException je) {
            Logging.logError(TAG, "Exception while writing AdjustProperties to JSON", je);
        }
        return json;
    }

    public static class Builder {
        /**
         * Fields default to the empty string, so a field that is never set is written as "" rather
         * than left out.
         */
        private String adgroup = "";
        private String campaign = "";
        private String creative = "";
        private String network = "";
        private String osName = "";

        public Builder adgroup(final String val) {
            adgroup = val;
            return this;
        }

        public Builder campaign(final String val) {
            campaign = val;
            return this;
        }

        public Builder creative(final String val) {
            creative = val;
            return this;
        }

        public Builder network(final String val) {
            network = val;
            return this;
        }

        public Builder osName(final String val) {
            osName = val;
            return this;
        }

        public AdjustProperties build() {
            // Snapshots the builder's current values, so the builder can be changed and reused
            // afterwards.
            return new AdjustProperties(this);
        }
    }
}
