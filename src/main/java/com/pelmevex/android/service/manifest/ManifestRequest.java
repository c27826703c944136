/*
 * Builds the JSON body that requests a manifest from the server. The constructor captures device
 * details from the Context, and the caller sets the application and session ids. toJSON writes
 * these together with the fixed SDK version strings and logs the result.
 */
package com.pelmevex.android.service.manifest;

import android.content.Context;

import com.pelmevex.android.service.StringifiedJSON;
import com.pelmevex.android.service.impl.Loggy;

import org.json.JSONException;
import org.json.JSONObject;

public class ManifestRequest implements StringifiedJSON {

    public static final String LIBRARY_BUILD_VERSION = "002";
    public static final String LIBRARY_VERSION = "1.8.2";


    final DeviceInfo deviceInfo;

    String applicationId;

    String sessionId;

    public ManifestRequest(Context context) {
        this.deviceInfo = new DeviceInfo(context);
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public String getBuildVersion() {
        return ManifestRequest.LIBRARY_BUILD_VERSION;

    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getVersion() {
        return ManifestRequest.LIBRARY_VERSION;
    }

    public void setApplicationId(String appId) {
        this.applicationId = appId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        final JSONObject obj = new JSONObject();
        toJSON(obj);
        Loggy.manifest(obj + "");
        return obj;
    }

    @Override
    public void toJSON(JSONObject obj) throws JSONException {
        // putOpt skips null values, so an unset session or application id leaves that key out
        // instead of failing.
        obj.putOpt("session", getSessionId());
        obj.putOpt("version", getVersion());
        // Joins the two constants with a dot, giving 1.8.2.002.
        obj.putOpt("sdk", getVersion() + "." + getBuildVersion());
        obj.putOpt("application_id", getApplicationId());
        obj.putOpt("device_info", this.deviceInfo.toJSON());
    }

    @Override
    public String toString() {
        try {
            return this.toJSON().toString();
        } catch (JSONException e) {
            // Returns an empty string when serialization throws, so callers never see the
            // exception.
            return "";
        }
    }

}
