/*
 * Placeholder ad state built from a load request with the type string "empty", whose replaced HTML
 * is always null.
 */
package com.pelmevex.android.workflow;

public class NullAdState extends AdState {

	public final static String TYPE = "null";

	public NullAdState(AdLoadRequestEvent aRequestEvent) {
		super(aRequestEvent, "empty");
	}

	@Override
	public String getReplacedHtml() {
		return null;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
