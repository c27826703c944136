package plugin.tpnlibrarybase;

// A plug-in that listens to the game activity's results (TPNEnvironmentBase.registerActivityListeners).
public interface TPNActivityListener {
}
