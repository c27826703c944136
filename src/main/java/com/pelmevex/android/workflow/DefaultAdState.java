/*
 * AdState with type "default" that adds no behaviour of its own; getReplacedHtml returns null.
 */
package com.pelmevex.android.workflow;

public class DefaultAdState extends AdState {

    public static final String TYPE = "default";

    public DefaultAdState(AdLoadRequestEvent request) {
        super(request, TYPE);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String getReplacedHtml() {
        return null;
    }
}
