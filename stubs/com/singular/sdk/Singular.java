// Stand-in for the Singular SDK (attribution and analytics): no server; what it would send is kept in order in sent.
package com.singular.sdk;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing goes to a server: each call appends its kind and detail as one string to sent, in call
 * order.
 */
public class Singular {
    public static final List<String> sent = new ArrayList<>();

    private static void send(String kind, Object detail) {
        sent.add(kind + " " + detail);
    }

    public static void init(Context context, SingularConfig config) {
        send("init", config);
    }

    public static void limitDataSharing(boolean limit) {
        send("limitDataSharing", limit);
    }

    public static void trackingUnder13() {
        send("trackingUnder13", true);
    }

    public static void setCustomUserId(String userId) {
        send("customUserId", userId);
    }

    public static void setFCMDeviceToken(String token) {
        send("fcmDeviceToken", token);
    }

    public static void eventJSON(String name, JSONObject args) {
        send("event", name + " " + args);
    }

    public static void adRevenue(SingularAdData data) {
        send("adRevenue", data);
    }

    public static void revenue(String currency, double amount, Purchase purchase) {
        send("revenue", currency + " " + amount + " " + (purchase == null ? "(no receipt)" : purchase.getOriginalJson()));
    }
}
