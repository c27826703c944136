/*
 * Holds the fields shared by every ad source (source type, optional template id, optional order)
 * and converts them to and from manifest JSON. read fills the fields, and toJSON writes back only
 * the optional keys that were present, so a read followed by toJSON reproduces the same keys.
 * Subclasses call super.read and super.toJSON first, then handle their own keys. The static
 * comparator sorts sources by order, highest first.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.StringifiedJSON;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdSource implements JSONReader, StringifiedJSON, Serializable{

	private static final long serialVersionUID = -4387476271091754325L;
	private String sourceType;
	private Long templateId;
	private Long sourceOrder;
	
	// descending by source order
	public static Comparator<AdSource> AdSourceSourceOrderComparer =  new Comparator<AdSource>()
	{
		public int compare(AdSource x, AdSource y)
		{                
	          return (int) y.getSourceOrder() - (int) x.getSourceOrder();
		}
	};

	public AdSource() {
	}
	
	public AdSource(String sourceType) {
		this.sourceType = sourceType;
	}

	/**
	 * A source read without source_order has order 0.
	 */
	public long getSourceOrder() {
		return this.sourceOrder == null ? 0 : this.sourceOrder;
	}

	public String getSourceType() {
		return sourceType;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void read(JSONObject from) throws JSONException {
		// source_type is required: getString throws JSONException when it is missing, so read
		// fails before any optional key is looked at.
		this.sourceType = from.getString("source_type");
		if (from.has("template_id")) {
			templateId = from.getLong("template_id");
		}
		if (from.has("source_order")) {
			sourceOrder = from.getLong("source_order");
		}
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject to = new JSONObject();
		toJSON(to);
		return to;
	}

	public void toJSON(JSONObject to) throws JSONException {
		to.put("source_type", this.sourceType);
		if (this.templateId != null) {
			to.put("template_id", this.templateId);
		}
		if (this.sourceOrder != null) {
			to.put("source_order", this.sourceOrder);
		}

	}
	
	public String toString()
	{
		try {
			return toJSON().toString();
		}
		catch (JSONException e) {
			return "<invalid json>";
		}
	}
	
}
