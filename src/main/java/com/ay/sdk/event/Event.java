package com.ay.sdk.event;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics events: no analytics library is named anywhere in the files, so the
 * purchase event and its lpoint are written to the log.
 */
public class Event {
    public static final String TAG = "Event";

    public static final Event sInstance = new Event();

    public static Event getInstance() {
        return sInstance;
    }

    public void purchaseEvent(Context context, String lpoint) {
        Log.e(TAG, "purchaseEvent lpoint : " + lpoint);
    }
}
