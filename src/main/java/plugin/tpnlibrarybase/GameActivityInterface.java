package plugin.tpnlibrarybase;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

// The game's activity as the Lua host hands it to the plug-ins (TPNEnvironmentBase.setCurrentActivity).
public interface GameActivityInterface {
    Activity get();

    void runOnUiThread(Runnable runnable);

    ViewGroup getContentView();

    Context getAppContext();
}
