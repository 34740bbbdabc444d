// Stand-in for AppLovin MAX's ad: what the stand-in rewarded ad tells of itself.
package com.applovin.mediation;

public interface MaxAd {
    MaxAdFormat getFormat();

    String getNetworkName();

    String getAdUnitId();

    String getPlacement();

    double getRevenue();
}
