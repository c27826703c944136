/*
 * An ad source of type mapped that carries a string-to-string URI mapping. read lets AdSource
 * parse the common fields and then copies every key of uri_mapping. toJSON writes the mapping back
 * and omits the key when it is empty.
 */
package com.pelmevex.android.service.manifest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MappedAdSource extends AdSource {

    private static final long serialVersionUID = -6269855764348102841L;

    public static final String TYPE = "mapped";

    private HashMap<String, String> uriMapping;

    public MappedAdSource() {
        super(MappedAdSource.TYPE);
        this.uriMapping = new HashMap<String, String>();
    }

    /**
     * Recreates an empty map if the field is null, so callers always get a map. The returned map
     * is the live field, so edits change this source.
     */
    public Map<String, String> getUriMapping() {
        if (this.uriMapping == null) {
            this.uriMapping = new HashMap<String, String>();
        }
        return this.uriMapping;
    }

    @Override
    public void read(JSONObject json) throws JSONException {
        super.read(json);
        if (json.has("uri_mapping")) {
            // The map is replaced only when uri_mapping is present. names() returns null for an
            // empty object, and the check below handles that case.
            this.uriMapping = new HashMap<String, String>();
            JSONObject uriJson = json.getJSONObject("uri_mapping");
            JSONArray names = uriJson.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    String src = uriJson.getString(name);
                    this.uriMapping.put(name, src);
                }
            }
        }
    }

    @Override
    public void toJSON(JSONObject json) throws JSONException {
        super.toJSON(json);
        if (this.uriMapping != null && this.uriMapping.size() > 0) {
            JSONObject mapping = new JSONObject();
            for (Map.Entry<String, String> e : this.uriMapping.entrySet()) {
                mapping.put(e.getKey(), e.getValue());
            }
            json.put("uri_mapping", mapping);
        }
    }
}
