/*
 * Brings one user's purchases of one title from the backend into the database.
 * starSyncingSubscriptions and starSyncingSingleIssue each choose a type string and call sync.
 * sync reads the user on the caller's thread, then on a new thread POSTs the user, title and type,
 * parses the answer as one product id per line, and replaces the stored rows through
 * DbHelper.savePurchases. It then posts a task to the main looper that hides the progress view
 * and, only on success, calls the listener method that matches the type. The same type string is
 * the value written to the table's type column.
 */
package com.newstand.tasks;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.newstand.db.DbHelper;
import com.newstand.model.UserDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Brings the signed-in user's purchases of one title from the backend into the database, off the
 * main thread, then tells the listener on the main thread. A failed request tells it nothing.
 */
public class SyncUserData {
    private static final String TAG = "SyncUserData";

    public interface ISyncUserPurchase {
        void onSubscriptionSyncSuccess();

        void onSingleIssueSyncSuccess();
    }

    private final Handler mainHandler;
    private final ISyncUserPurchase listener;
    private final View progressView;
    private final DbHelper dbHelper;
    private final String titleId;

    /**
     * progressView, when not null, is hidden once the sync ends. isSubs tells which start method
     * the caller runs; the callback follows the start method that ran.
     */
    public SyncUserData(Context context, ISyncUserPurchase listener, View progressView, DbHelper dbHelper, String titleId, boolean isSubs) {
        // Results reach the main thread through this Handler, which is where progressView and the
        // listener are touched.
        this.mainHandler = new Handler(context.getMainLooper());
        this.listener = listener;
        this.progressView = progressView;
        this.dbHelper = dbHelper;
        this.titleId = titleId;
    }

    public void starSyncingSubscriptions() {
        sync("subscription");
    }

    public void starSyncingSingleIssue() {
        sync("issue");
    }

    private void sync(final String type) {
        // The user is read before the thread starts. When no user row exists, the id is empty and
        // the request is still sent with that empty id.
        final UserDetails user = dbHelper.getUserDetails();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean synced = false;
                try {
                    String body = Backend.post("/purchases", "user_id", user.getUserID(), "title_id", titleId, "type", type);
                    List<String> productIds = new ArrayList<>();
                    // Blank lines are dropped and each id is trimmed, so "a\n\n b \n" gives [a,
                    // b]. An empty body gives an empty list, which still clears the stored rows
                    // for this type.
                    for (String line : body.split("\n")) {
                        if (!line.trim().isEmpty()) {
                            productIds.add(line.trim());
                        }
                    }
                    dbHelper.savePurchases(user.getUserID(), titleId, type, productIds);
                    synced = true;
                } catch (IOException e) {
                    Log.e(TAG, "Syncing " + type + " purchases failed", e);
                }
                // The result is copied into a final local so the posted Runnable can read it.
                final boolean success = synced;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress view is hidden before the failure check, so it goes away
                        // whether or not the sync worked.
                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }
                        if (!success) {
                            return;
                        }
                        // Any type other than "subscription" goes to onSingleIssueSyncSuccess.
                        if ("subscription".equals(type)) {
                            listener.onSubscriptionSyncSuccess();
                        } else {
                            listener.onSingleIssueSyncSuccess();
                        }
                    }
                });
            }
        }).start();
    }
}
