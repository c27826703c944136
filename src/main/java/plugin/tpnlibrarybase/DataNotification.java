package plugin.tpnlibrarybase;

// A notification the app was launched from: type 0 is local, 1 is remote.
public interface DataNotification {
    int getNotificationType();

    String getMessageId();
}
