package com.ay.sdk.event;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics events: no analytics library is named anywhere in the files, so the
 * purchase event and its lpoint are written to the log.
 */
public class Event {
    public static final String TAG = "Event";

    public static volatile Event sInstance;

    public static Event getInstance() {
        if (null == sInstance) {
            synchronized (Event.class) {
                if (null == sInstance) {
                    sInstance = new Event();
                }
            }
        }
        return sInstance;
    }

    public void purchaseEvent(Context context, String lpoint) {
        Log.e(TAG, "purchaseEvent lpoint : " + lpoint);
    }
}
