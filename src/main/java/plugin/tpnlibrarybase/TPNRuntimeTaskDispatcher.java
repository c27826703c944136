package plugin.tpnlibrarybase;

// The host's side of TPNEnvironmentBase.dispatchTask.
public interface TPNRuntimeTaskDispatcher {
    void send(TPNRuntimeTask task);
}
