package app.sdk.core.pay.view;

import android.widget.Toast;

import com.ay.sdk.pay.view.XQBControlActivity;

/**
 * Shows the message to the user. Runs on the UI thread.
 */
public class MessageRunnable implements Runnable {
    public final XQBControlActivity.BillingCallback callback;
    public final String message;

    public MessageRunnable(XQBControlActivity.BillingCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity, message, Toast.LENGTH_SHORT).show();
    }
}
