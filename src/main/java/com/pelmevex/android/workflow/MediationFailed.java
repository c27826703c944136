/*
 * Declares a single no-argument callback, MediationHasFailed, for reporting that mediation failed.
 */
package com.pelmevex.android.workflow;

public interface MediationFailed {
	
	public void MediationHasFailed();

}
