/*
 * A VAST-type ad source that adds the ad call endpoint. read lets AdSource parse the shared
 * fields, then copies the call URI, the request argument and header maps, and any extra parameters
 * that target the current device type. toJSON writes the URI, arguments and headers back, but not
 * the extra parameters. The payload stream never comes from JSON; a caller attaches it with
 * setPayload and reads it with getPayload.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.PelmeVexService;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastAdSource extends AdSource {

    private static final long serialVersionUID = 119446177512073790L;

    public static final String TYPE = "vast";

    private String adCallUri;

    private Map<String, String> adCallRequestArgs;

    private Map<String, String> adCallHeaders;

    /**
     * Keyed by device name. After read it holds at most one entry, for the name returned by
     * PelmeVexService.deviceTypeName().
     */
    private Map<String, AdCallParams> extraAdCallParams;

    private InputStream payload;

    public VastAdSource() {
        super(VastAdSource.TYPE);
        payload = null;
    }

    public Map<String, String> getAdCallHeaders() {
        return this.adCallHeaders;
    }

    public Map<String, String> getAdCallRequestArgs() {
        return this.adCallRequestArgs;
    }

    public String getAdCallUri() {
        return this.adCallUri;
    }

    public Map<String, AdCallParams> getExtraAdCallParams() {
        return this.extraAdCallParams;
    }

    public InputStream getPayload() {
        return this.payload;
    }

    @Override
    public void read(JSONObject json) throws JSONException {
        super.read(json);
        // Each section is optional. A missing section keeps whatever the field already held, which
        // is null on a fresh instance.
        if (json.has("ad_call_uri")) {
            this.adCallUri = json.getString("ad_call_uri");
        }
        if (json.has("ad_call_request_args")) {
            this.adCallRequestArgs = new HashMap<String, String>();
            JSONObject adRequestJson = json.getJSONObject("ad_call_request_args");
            JSONArray names = adRequestJson.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    String param = adRequestJson.getString(name);
                    adCallRequestArgs.put(name, param);
                }
            }
        }
        if (json.has("ad_call_headers")) {
            this.adCallHeaders = new HashMap<String, String>();
            JSONObject adHeaderJson = json.getJSONObject("ad_call_headers");
            JSONArray names = adHeaderJson.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    String param = adHeaderJson.getString(name);
                    this.adCallHeaders.put(name, param);
                }
            }
        }

        // Only entries whose device value equals this name are kept, and entries for other device
        // types are dropped. For example, with entries for two devices, only the one naming the
        // current type becomes an AdCallParams, holding all its keys except device.
        String devicename = PelmeVexService.deviceTypeName();
        if (json.has("additional_ad_call_params")) {
            this.extraAdCallParams = new HashMap<String, AdCallParams>();
            JSONArray calls = json.getJSONArray("additional_ad_call_params");
            for (int i = 0; i < calls.length(); i++) {
                JSONObject deviceParam = calls.getJSONObject(i);
                // Entries without a device key are skipped. The AdCallParams is created before the
                // name check but stored only on a match, and a repeated matching device replaces
                // the earlier entry.
                if (deviceParam.has("device")) {
                    AdCallParams args = new AdCallParams();
                    String name = deviceParam.getString("device");
                    if (name.equals(devicename)) {
                        JSONArray devParams = deviceParam.names();
                        if (devParams != null) {
                            for (int j = 0; j < devParams.length(); j++) {
                                String argName = devParams.getString(j);
                                String arg = deviceParam.getString(argName);
                                // device is excluded so that only the call parameters themselves
                                // reach args.
                                if (!argName.equals("device")) {
                                    args.Add(argName, arg);
                                }
                            }
                        }
                        this.extraAdCallParams.put(name, args);
                    }
                }
            }
        }
    }

    public void setAdCallUri(String uri) {
        this.adCallUri = uri;
    }

    public void setPayload(InputStream in) {
        this.payload = in;
    }

    @Override
    public void toJSON(JSONObject json) throws JSONException {
        super.toJSON(json);

        // A null URI and empty maps are left out, and extraAdCallParams is never written, so
        // reading this output back leaves it null.
        if (adCallUri != null) {
            json.put("ad_call_uri", this.adCallUri);
        }
        if (this.adCallRequestArgs != null && this.adCallRequestArgs.size() > 0) {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, String> e : this.adCallRequestArgs.entrySet()) {
                obj.put(e.getKey(), e.getValue());
            }
            json.put("ad_call_request_args", obj);
        }
        if (this.adCallHeaders != null && this.adCallHeaders.size() > 0) {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, String> e : this.adCallHeaders.entrySet()) {
                obj.put(e.getKey(), e.getValue());
            }
            json.put("ad_call_headers", obj);
        }
    }

}
