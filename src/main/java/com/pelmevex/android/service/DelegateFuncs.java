/*
 * Forwards delegate requests to one static DisplayHost shared by all instances. Without a host,
 * the getters return null and the other calls do nothing. VideoFuncs keeps a separate host field,
 * so each class needs its own setDisplayHost call.
 */
package com.pelmevex.android.service;

import com.pelmevex.android.service.impl.Loggy;

import java.util.HashMap;

public class DelegateFuncs
{
	private static DisplayHost _host = null;
	
	public static DisplayHost getDisplayHost() {
		return _host;
	}

	public static void setDisplayHost(DisplayHost host) {
		_host = host;
	}
	
	public HashMap<String,String> getSession(){
		if (_host == null) {
			return null;
		}
		
		// The host's getSession is called twice, once for this log line and once for the return
		// value.
		Loggy.delegate("getSessionCalled =" + _host.getSession());
		return _host.getSession();
	}
	
	public HashMap<String,String> getSocialVars() {
		if (_host != null) {
			return _host.getSocialVars();
		}
		return null;
	}
	
	public void rewardConfirmation() {
		if (_host != null) {
			_host.rewardConfirmation();
		}	
	}
	
	public void newPlayer(String playerID ) {
		if (_host != null) {
			_host.newPlayer(playerID);
		}
	}
	
	public void openURL(String url) {
		if (_host != null) {
			_host.openURL(url);
		}
	}
}
