package com.evrorex.startup;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;

/**
 * Example host: shows the success dialog for the app's subscription on start and logs each
 * callback. What a full app does there (opening the reader, the billing flow) is outside this
 * component.
 */
public class MainActivity extends FragmentActivity implements CustomAlertDialog.ISyncPurchase {
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            new CustomAlertDialog(getString(R.string.app_name), "", true, this).show(getSupportFragmentManager(), "purchase");
        }
    }

    @Override
    public void onSubSyncCompleted(boolean isBack) {
        Log.i(TAG, "onSubSyncCompleted " + isBack);
    }

    @Override
    public void onIssueSyncCompleted(boolean isBack) {
        Log.i(TAG, "onIssueSyncCompleted " + isBack);
    }

    @Override
    public void onInternetConnected(Purchase purchase) {
        Log.i(TAG, "onInternetConnected " + purchase);
    }

    @Override
    public void onInternetNotConnected(Purchase purchase) {
        Log.i(TAG, "onInternetNotConnected " + purchase);
    }

    @Override
    public void retryPayment() {
        Log.i(TAG, "retryPayment");
    }

    @Override
    public void showOfferPopup(int pos) {
        new CustomAlertDialog(getString(R.string.app_name), true, pos, this).show(getSupportFragmentManager(), "offer");
    }
}
