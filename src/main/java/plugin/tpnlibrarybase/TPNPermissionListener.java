package plugin.tpnlibrarybase;

// A plug-in that listens to permission results (TPNEnvironmentBase.registerPermissionListeners).
public interface TPNPermissionListener {
}
