package plugin.tpnlibrarybase;

// A task that the host runs for a plug-in (TPNEnvironmentBase.dispatchTask).
public interface TPNRuntimeTask {
}
