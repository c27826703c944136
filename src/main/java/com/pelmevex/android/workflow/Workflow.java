/*
 * Contract for one ad workflow type: process runs a request against the runtime, the failure,
 * hard-failure and success callbacks report the outcome, and setFailureWorkflow takes another
 * Workflow.
 */
package com.pelmevex.android.workflow;

public interface Workflow {

	public AdState process(AdState state, PelmeVexRuntime runtime) throws Exception;
	
	public void setFailureWorkflow(Workflow workflow);
	
	public AdState workflowFailed(AdState state, PelmeVexRuntime runtime);
	public void workflowHardFailure(AdState state, PelmeVexRuntime runtime, int serverResponse, String serverMessage);
	public void workflowSucceeded(AdState state, PelmeVexRuntime runtime);
	public String getType();
	
}
