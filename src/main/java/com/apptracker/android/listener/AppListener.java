package com.apptracker.android.listener;

import java.util.ArrayList;

public interface AppListener {
	// the server's answer: element 0 is the body; null on a network error
	void onServerSync(ArrayList<String> response);
}
