/*
 * Wraps a service and hands out a new Delegate bound to it on each call.
 */
package com.pelmevex.android.service;

import com.pelmevex.android.service.impl.Delegate;

public class Bridge
{
	private final PelmeVexService context;
	
	public Bridge(PelmeVexService context) {
		this.context = context;
	}
	
	public Delegate getDelegate() {
		return new Delegate(context);
	}
}
