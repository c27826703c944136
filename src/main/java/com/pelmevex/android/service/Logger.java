package com.pelmevex.android.service;

import com.pelmevex.android.service.impl.Loggy;

/**
 * Forwards messages to {@link Loggy} under the "Web-Logger" tag.
 * 
 * @see Loggy
 */
public class Logger
{

	public Logger()
	{
	}

	/**
	 * The method name is capitalised; callers must use Log exactly.
	 */
	public void Log(String msg)
	{
		Loggy.log("Web-Logger", msg);
	}
}
