package com.newstand.tasks;

import android.util.Log;

import com.newstand.model.UserDetails;

import java.io.IOException;

/**
 * Sends why a purchase was cancelled to the backend. The constructor starts the send on its own
 * thread; a failed send is only logged.
 */
public class PurchaseFailureSendReasonTask {
    private static final String TAG = "PurchaseFailureReason";

    public PurchaseFailureSendReasonTask(final String reason, final String purchaseType, final String sku, final String deviceId, final UserDetails userDetails) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Backend.post("/purchase/failure-reason", "reason", reason, "purchase_type", purchaseType,
                            "sku", sku, "device_id", deviceId,
                            "user_id", userDetails.getUserID(), "email", userDetails.getUsrEmail());
                } catch (IOException e) {
                    Log.e(TAG, "Sending the cancel reason failed", e);
                }
            }
        }).start();
    }
}
