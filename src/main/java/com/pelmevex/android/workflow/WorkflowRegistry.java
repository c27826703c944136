package com.pelmevex.android.workflow;

/**
 * Hands out the workflow for an ad type, a new one per request, because workflows keep per-request
 * fields. Null for a type with no workflow.
 */
public class WorkflowRegistry {
	private static final WorkflowRegistry instance = new WorkflowRegistry();

	public static WorkflowRegistry getInstance() {
		return instance;
	}

	public Workflow retrieve(String type) {
		if (PelmeVexWorkflow.TYPE.equals(type)) {
			return new PelmeVexWorkflow();
		}
		if (VastWorkflow.TYPE.equals(type)) {
			return new VastWorkflow();
		}
		return null;
	}
}
