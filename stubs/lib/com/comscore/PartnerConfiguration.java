// Stand-in for the comScore measurement library: a partner's configuration.
package com.comscore;

public class PartnerConfiguration {
    final String partnerId;

    private PartnerConfiguration(String partnerId) {
        this.partnerId = partnerId;
    }

    public static class Builder {
        private String partnerId;

        public Builder partnerId(String partnerId) {
            this.partnerId = partnerId;
            return this;
        }

        public PartnerConfiguration build() {
            return new PartnerConfiguration(partnerId);
        }
    }
}
