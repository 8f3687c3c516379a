// Stand-in for the Yandex Mobile Ads SDK: the impression report of a shown ad.
package com.yandex.mobile.ads.common;

public final class ImpressionData {
    private final String rawData;

    public ImpressionData(String rawData) { this.rawData = rawData; }

    public String getRawData() { return rawData; }
}
