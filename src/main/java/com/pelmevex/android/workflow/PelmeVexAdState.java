/*
 * Ad state for the "pelmevex" source that maps downloaded asset URLs to local file URLs. A later
 * put for the same URL overwrites the earlier one, and the live map itself is handed out.
 */
package com.pelmevex.android.workflow;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PelmeVexAdState extends AdState {

	private final Map<String, String> substitutions = new Hashtable<String, String>();
	public final AtomicInteger totalAssets = new AtomicInteger(0);

	public PelmeVexAdState(AdLoadRequestEvent adRequestEvent) {
		super(adRequestEvent, "pelmevex");
	}

	public void addSubstitution(String assetUrl, String filePath) {
		substitutions.put(assetUrl, "file://"+filePath);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String getReplacedHtml() {
		return replacedHtml;
	}

	public Map<String, String> getSubstitutions() {
		return substitutions;
	}
}
