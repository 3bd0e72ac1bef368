/*
 * Builds the GET URL for an ad request from the device and network facts in RequestData, the ad
 * unit id, keywords and optional extra parameters, with scheme and server taken from the SDK
 * settings. Values are read on each call, so the URL reflects device state at request time.
 * setExtraParams must be called before getAdRequestUrl for the extras to appear.
 */
package com.obtavel.android.sdk.internal;

import android.content.Context;
import android.net.Uri;

import com.obtavel.android.sdk.ObtaVelSettings;

import java.util.Date;
import java.util.Map;

public final class AdRequestUrlBuilder {
    private String adUnitId;
    private Context context;
    private Map<String, String> extraParams;
    private String keywords;

    protected AdRequestUrlBuilder(Context context, String adUnitId, String keywords) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held by the builder.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.keywords = keywords;
    }

    /**
     * The map is held by reference, so later changes to it show up in URLs built afterwards.
     */
    protected final void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    protected final String getAdRequestUrl() {
        String url;
        // Builds on one instance run one at a time.
        synchronized (this) {
            RequestData requestData = RequestData.getInstance(this.context);
            String networkOperator = requestData.getNetworkOperator();
            String unitId = this.adUnitId;
            String userIdentifier = requestData.getUserIdentifier();
            String doNotTrack = requestData.isDoNotTrack() ? "1" : "0";
            // Joins the three device strings with spaces, so manufacturer Acme, model X1 and
            // product x1p give "Acme X1 x1p", which is sent as Acme%20X1%20x1p.
            String deviceName = String.format("%s %s %s", new Object[]{requestData.getDeviceManufacturer(), requestData.getDeviceModel(), requestData.getDeviceProduct()});
            // Only WIFI maps to "2"; every other network type, including an unknown one, maps to
            // "3".
            String connectionType = requestData.getNetworkType() == NetworkType.WIFI ? "2" : "3";
            String networkOperatorName = requestData.getNetworkOperatorName();
            String isoCountryCode = requestData.getIsoCountryCode();
            // Drops the first three characters of the operator string, so "123456" gives "456". A
            // string of three or fewer characters gives an empty string, and so does a null
            // operator.
            String mobileNetworkCode = networkOperator == null ? "" : networkOperator.substring(Math.min(3, networkOperator.length()));
            String screenWidth = String.valueOf(requestData.getScreenWidth());
            String screenHeight = String.valueOf(requestData.getScreenHeight());
            String density = String.valueOf(requestData.getDensity());
            String orientation = requestData.getOrientation();
            String packageName = requestData.getPackageName();
            String timeZone = requestData.getTimeZone();
            String location = requestData.getLocation();
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%s://%s?v=%s&mr=1", new Object[]{ObtaVelSettings.isSecureConnection() ? "https" : "http", ObtaVelSettings.getAdServer(this.context), "2.0.4"}));
            // Every value passes through Uri.encode, so spaces, ampersands and equals signs cannot
            // break the query. The order of the appends here is the order of the parameters in the
            // URL.
            sb.append(String.format("&id=%s", new Object[]{Uri.encode(unitId)}));
            sb.append(String.format("&udid=%s", new Object[]{Uri.encode(userIdentifier)}));
            sb.append(String.format("&dnt=%s", new Object[]{Uri.encode(doNotTrack)}));
            sb.append(String.format("&dn=%s", new Object[]{Uri.encode(deviceName)}));
            sb.append(String.format("&ct=%s", new Object[]{Uri.encode(connectionType)}));
            sb.append(String.format("&cn=%s", new Object[]{Uri.encode(networkOperatorName)}));
            sb.append(String.format("&iso=%s", new Object[]{Uri.encode(isoCountryCode)}));
            sb.append(String.format("&mnc=%s", new Object[]{Uri.encode(mobileNetworkCode)}));
            sb.append(String.format("&mcc=%s", new Object[]{Uri.encode(networkOperator)}));
            sb.append(String.format("&w=%s", new Object[]{Uri.encode(screenWidth)}));
            sb.append(String.format("&h=%s", new Object[]{Uri.encode(screenHeight)}));
            sb.append(String.format("&sc=%s", new Object[]{Uri.encode(density)}));
            sb.append(String.format("&o=%s", new Object[]{Uri.encode(orientation)}));
            sb.append(String.format("&pn=%s", new Object[]{Uri.encode(packageName)}));
            sb.append(String.format("&z=%s", new Object[]{Uri.encode(timeZone)}));
            sb.append(String.format("&ll=%s", new Object[]{Uri.encode(location)}));
            String keywordsFormat = "&q=%s";
            Object[] keywordsArgs = new Object[1];
            // Null keywords are sent as an empty q value rather than the text null.
            keywordsArgs[0] = Uri.encode(this.keywords != null ? this.keywords : "");
            sb.append(String.format(keywordsFormat, keywordsArgs));
            if (this.extraParams != null && !this.extraParams.isEmpty()) {
                String paramFormat = "%s=%s";
                // Extras follow the fixed parameters in the map's iteration order. A null value
                // becomes an empty one, so a key k with a null value gives "&k=".
                for (String key : this.extraParams.keySet()) {
                    String value = this.extraParams.get(key);
                    Object[] paramArgs = new Object[2];
                    paramArgs[0] = Uri.encode(key);
                    if (value == null) {
                        value = "";
                    }
                    paramArgs[1] = Uri.encode(value);
                    sb.append(String.format("&" + paramFormat, paramArgs));
                }
            }
            // Appends the current time in milliseconds as a bare segment with no key, so builds
            // made in different milliseconds produce different URLs.
            sb.append(String.format("&%d", new Object[]{Long.valueOf(new Date().getTime())}));
            url = sb.toString();
        }
        return url;
    }
}
