package com.pelmevex.android.workflow;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;

/**
 * What every workflow does at its end: a success marks the ad ready and announces it, a failure
 * hands the ad to the failure workflow when one is set and else announces the failure.
 */
public abstract class WorkflowBase implements Workflow {
	private final String type;
	private Workflow failureWorkflow;

	protected WorkflowBase(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setFailureWorkflow(Workflow workflow) {
		this.failureWorkflow = workflow;
	}

	public AdState workflowFailed(AdState state, PelmeVexRuntime runtime) {
		Loggy.workflow(type + " workflow failed for zone " + state.getZone());
		if (failureWorkflow != null) {
			try {
				return failureWorkflow.process(state, runtime);
			} catch (Exception e) {
				Loggy.log(type, "failure workflow failed", e);
			}
		}
		state.notifyFailed(PelmeVexService.instance, state);
		return state;
	}

	public void workflowHardFailure(AdState state, PelmeVexRuntime runtime, int serverResponse, String serverMessage) {
		runtime.notifyError(serverResponse, serverMessage);
		state.notifyFailed(PelmeVexService.instance, state);
	}

	public void workflowSucceeded(AdState state, PelmeVexRuntime runtime) {
		state.notifyReady();
		state.loadHTML(PelmeVexService.instance);
	}
}
