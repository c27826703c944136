package com.pelmevex.android.trackers;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.workflow.AdState;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The %NAME% placeholders shared by trackers, ad calls and workflows. Values set in the map win;
 * the static fields are read from the running service and, with %LAT% and %LONG%, copied into the
 * map each time the instance is fetched, as its readers take the map as the live macros.
 * "%ADSTATE%" holds the ad states by zone.
 */
public class Macros {
	public static final String[] STATIC_FIELDS = { "%PROPERTY%", "%APP_ID%", "%DEVICE_ID%", "%SDK_VERSION%",
			"%SDK_BUILD_VERSION%", "%OS%", "%PLATFORM%", "%TIME_STAMP%", "%SCREEN_WIDTH%", "%SCREEN_HEIGHT%",
			"%SESSION_ID%" };
	public static final String[] APPTRAK_FIELDS = { "%LINE_ITEM_ID%", "%ORDID%", "%ADVERTISER_ID%", "%CRID%",
			"%VIDEO_DURATION%", "%DFP_URL%" };
	private static final String ADSTATE = "%ADSTATE%";
	private static final Pattern MACRO = Pattern.compile("%[A-Z0-9_]+%");
	private static final Random RANDOM = new Random();
	private static final Macros instance = new Macros();

	public final Map<String, Object> macros = new ConcurrentHashMap<String, Object>();

	public static Macros getInstance() {
		for (String key : STATIC_FIELDS) {
			String value = instance.live(key);
			if (value != null) {
				instance.macros.put(key, value);
			}
		}
		instance.macros.put("%LAT%", Double.toString(PelmeVexService.getLatitude()));
		instance.macros.put("%LONG%", Double.toString(PelmeVexService.getLongitude()));
		return instance;
	}

	public static String random() {
		return Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	/**
	 * The value of one placeholder, or null when it has none.
	 */
	public String get(String key) {
		Object value = macros.get(key);
		return value instanceof String ? (String) value : live(key);
	}

	private String live(String key) {
		switch (key) {
		case "%USER_AGENT%": return PelmeVexService.getUserAgent();
		case "%APP_ID%": return PelmeVexService.getAppId();
		case "%DEVICE_ID%": return PelmeVexService.getStoredDeviceId();
		case "%SDK_VERSION%": return "1.8.2";
		case "%SDK_BUILD_VERSION%": return "002";
		case "%OS%": return "Android";
		case "%PLATFORM%": return "Mobile";
		case "%TIME_STAMP%": return Long.toString(System.currentTimeMillis());
		case "%SCREEN_WIDTH%": return Integer.toString(PelmeVexService.getWidth());
		case "%SCREEN_HEIGHT%": return Integer.toString(PelmeVexService.getHeight());
		case "%SESSION_ID%": return PelmeVexService.getSessionId();
		default: return null;
		}
	}

	/**
	 * Replaces every placeholder that has a value; the others stay. Null for null.
	 */
	public String findAndReplace(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = MACRO.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String value = get(m.group());
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(out);
		return out.toString();
	}

	@SuppressWarnings("unchecked")
	public synchronized void addStateforZone(AdState state) {
		HashMap<String, AdState> states = (HashMap<String, AdState>) macros.get(ADSTATE);
		if (states == null) {
			states = new HashMap<String, AdState>();
			macros.put(ADSTATE, states);
		}
		states.put(state.getZone(), state);
	}
}
