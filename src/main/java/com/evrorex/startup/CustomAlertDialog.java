/*
 * Shows one purchase-outcome popup per instance: success, user cancellation, pending payment, no
 * network, acknowledgement pending, offer or failure. A constructor fills the state fields, and
 * onCreateView then reads those fields in a fixed order to pick one view builder. Each builder
 * inflates its layout and wires buttons that report back through the ISyncPurchase host, a
 * DbHelper-backed user-data sync or a cancellation-reason task. The cancel view and the offer view
 * share the "show_offer_popup" preference flag, and the pending view owns a countdown timer that
 * onDestroyView cancels.
 */
package com.evrorex.startup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evrorex.googleinapp.billing.TextViewClickMovement;
import com.newstand.db.DbHelper;
import com.newstand.model.UserDetails;
import com.newstand.tasks.PurchaseFailureSendReasonTask;
import com.newstand.tasks.SyncUserData;
import com.newstand.utils.SharedPreferenceUtility;
import com.newstand.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * All state is set by a constructor before the fragment is shown, and nothing here writes it to a
 * Bundle, so only constructor-set values reach onCreateView.
 */
public class CustomAlertDialog extends DialogFragment {
    private TextView txtCancel;
    private RecyclerView recyclerView;
    private EditText edtReason;
    private CheckBox prevBtnRadio;
    private Button btnStartReading;
    private BillingResult billingResult;
    private List<Purchase> purchaseList;
    private Purchase purchase;
    private String identifier;
    private String sku;
    private String purchaseType;
    private String currency;
    private int responseCode;
    private TextView txtMagName;
    private DbHelper dbHelper;
    private CountDownTimer countDownTimer;
    private ISyncPurchase iSyncPurchase;
    /**
     * Index of the currently checked cancellation reason, or -1 when none is checked; the
     * adapter's click listener writes it and the Continue button reads it.
     */
    private int prevPosition = -1;
    /**
     * Position passed to the offer constructor; only the value 0 changes the offer view, by
     * showing the pay-via text.
     */
    private int selPosition = -1;
    private View view;
    /**
     * The flags below are tested in onCreateView in a fixed priority order, so a true isSuccess
     * hides every other flag.
     */
    private boolean isSuccess = false;
    private boolean isOffer = false;
    private boolean isNotInternetConnected = false;
    private boolean isPaymentAcknowledgementPending = false;
    /**
     * Both names default to empty, so the success view uses the subscription wording unless an
     * issue name was passed.
     */
    private String magName = "";
    private String issueName = "";

    /**
     * Every constructor casts the context to ISyncPurchase, so the host must implement it or the
     * cast throws ClassCastException; a null context gives a null listener, and the guarded
     * callbacks then do nothing.
     */
    public CustomAlertDialog(BillingResult billingResult, String sku, String purchaseType, boolean isSuccess, Context context) {
        this.billingResult = billingResult;
        this.sku = sku;
        this.isSuccess = isSuccess;
        this.purchaseType = purchaseType;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * An instance built through this constructor keeps every field at its default, so onCreateView
     * falls through to the failure view with the retry button hidden, and the listener stays null.
     */
    public CustomAlertDialog() {

    }

    /**
     * Used for billing updates; a USER_CANCELED result picks the cancel view, and a PENDING first
     * purchase picks the processing view.
     */
    public CustomAlertDialog(BillingResult billingResult, List<Purchase> purchaseList, boolean isSuccess, Context context) {
        this.billingResult = billingResult;
        this.purchaseList = purchaseList;
        this.isSuccess = isSuccess;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * With isSuccess false and isNotInternetConnected true, this picks the check-network view,
     * whose retry hands the purchase back to the host.
     */
    public CustomAlertDialog(Purchase purchase, boolean isSuccess, boolean isNotInternetConnected, Context context) {
        this.isSuccess = isSuccess;
        this.purchase = purchase;
        this.isNotInternetConnected = isNotInternetConnected;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * Picks the acknowledgement-pending view only when the purchase is non-null; with a null
     * purchase and no other flag set, it falls through to the failure view.
     */
    public CustomAlertDialog(boolean isSuccess, Context context, boolean isPaymentAcknowledgementPending, Purchase purchase) {
        this.isSuccess = isSuccess;
        this.purchase = purchase;
        this.isPaymentAcknowledgementPending = isPaymentAcknowledgementPending;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * With false and no billing result, this yields the failure view with its retry button hidden.
     */
    public CustomAlertDialog(boolean isSuccess, Context context) {
        this.isSuccess = isSuccess;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * A non-empty issueName makes the success view treat the purchase as a single issue rather
     * than a subscription.
     */
    public CustomAlertDialog(String magName, String issueName, boolean isSuccess, Context context) {
        this.isSuccess = isSuccess;
        this.magName = magName;
        this.issueName = issueName;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * Sets isOffer, so with isSuccess false the offer view is chosen unless an earlier flag
     * matches.
     */
    public CustomAlertDialog(String magName, boolean isOffer, int selPosition, Context context) {
        this.isOffer = isOffer;
        this.magName = magName;
        this.selPosition = selPosition;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full width with content height; tapping outside is blocked here, and each builder
            // also calls setCancelable(false), so back presses do not close the popup either.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            // commitAllowingStateLoss lets the popup be added even after the host has saved its
            // state; an IllegalStateException from the manager is only printed, so the popup is
            // then not shown.
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // The pending countdown ends with its view, so onFinish never runs on a detached fragment.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opened before any builder runs because sendReason, sentMail and syncUserPurchase all
        // read user details through this helper.
        dbHelper = new DbHelper(getActivity());
        dbHelper.open();
        // Priority is success, then user cancel, then pending first purchase, then no network,
        // then acknowledgement pending, then offer, and failure otherwise.
        if (isSuccess) {
            view = getSuccessView(inflater, container);
        } else {
            if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                view = getCancelView(inflater, container);
            } else if (purchaseList != null && purchaseList.size() > 0 && purchaseList.get(0).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                view = getProcessingView(inflater, container);
            } else if (isNotInternetConnected) {
                view = getCheckNetworkView(inflater, container);
            } else if (isPaymentAcknowledgementPending && purchase != null) {
                view = getPaymentAcknowledgementPendingView(inflater, container);
            } else if (isOffer) {
                view = getOfferView(inflater, container);
            } else {
                view = getFailureView(inflater, container);
            }
        }
        return view;
    }

    /**
     * Builds the cancellation survey: the user picks one reason from the list and Continue submits
     * it; "Other" also needs typed text.
     */
    public View getCancelView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.purchase_cancel_lay, container);
        recyclerView = view.findViewById(R.id.recyclerview_reasons);
        edtReason = view.findViewById(R.id.edit_text_reason);
        ProgressBar mProgressBar = view.findViewById(R.id.progress_bar);
        txtCancel = view.findViewById(R.id.txt_close);
        // Below Lollipop the indeterminate drawable is tinted through a DrawableCompat wrapper;
        // newer versions apply an SRC_IN color filter with the same color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrappedDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrappedDrawable));
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        Button btnContinue = view.findViewById(R.id.btn_continue);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        getDialog().setCancelable(false);
        // Order matters: index 0 sets the offer flag, and the last index is the free-text "Other"
        // entry.
        final List<String> reasonsList = new ArrayList<>();
        reasonsList.add("Preferred payment mode unavailable");
        reasonsList.add("Technical issues");
        reasonsList.add("Too expensive");
        reasonsList.add("Switching to another app");
        reasonsList.add("Other");
        recyclerView.setAdapter(new ReasonsListAdapter(reasonsList));

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last reason ("Other") requires a typed feedback text
                if (prevPosition == reasonsList.size() - 1) {
                    if (edtReason.getText().toString().isEmpty()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
                    } else {
                        // The button is hidden so a second tap cannot submit the same reason twice
                        // while the delayed dismiss is pending.
                        btnContinue.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        sendReason(prevPosition, edtReason.getText().toString());
                    }
                } else if (prevPosition != -1) {
                    btnContinue.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    // Only the first reason stores true; for example, choosing "Too expensive"
                    // (index 2) stores false and sends that label. The "Other" branch leaves the
                    // flag unchanged.
                    SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup", prevPosition == 0);

                    sendReason(prevPosition, reasonsList.get(prevPosition));
                }else{
                    // Reached when prevPosition is still -1, meaning no reason has been tapped
                    // yet.
                    Toast.makeText(getActivity(), getResources().getString(R.string.select_reason), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Builds the reason task with the purchase type, the sku, the device's ANDROID_ID and the
     * stored user details, then closes the popup.
     */
    private void sendReason(final int pos, String reason) {
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        new PurchaseFailureSendReasonTask(reason, purchaseType, sku, deviceId, dbHelper.getUserDetails());

        // After one second on the main thread a confirmation toast is shown and the fragment is
        // dismissed; the delay does not depend on the task's outcome.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), getResources().getString(R.string.feedback_submitted), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }, 1000);
    }

    /**
     * Offers one retry that reports the stored purchase to the host once a working connection is
     * detected.
     */
    public View getCheckNetworkView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.purchase_check_internet_layout, container);
        getDialog().setCancelable(false);
        Button btnRetry = view.findViewById(R.id.btnRetry);
        ProgressBar mProgressbar = view.findViewById(R.id.progress_bar);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrappedDrawable = DrawableCompat.wrap(mProgressbar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            mProgressbar.setIndeterminateDrawable(DrawableCompat.unwrap(wrappedDrawable));
        } else {
            mProgressbar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no host listener is set or the dialog is already gone.
                if (iSyncPurchase != null && getDialog() != null) {
                    mProgressbar.setVisibility(View.VISIBLE);
                    btnRetry.setClickable(false);
                    // The connectivity check runs synchronously inside the click, so the progress
                    // bar is shown and hidden within this one call.
                    if (Utility.isActiveNetworkConnectedAndWorking(getContext())) {
                        mProgressbar.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                        getDialog().dismiss();
                    } else {
                        mProgressbar.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Both buttons behave the same: they check connectivity, report the purchase to the host as
     * connected or not connected, and then dismiss.
     */
    public View getPaymentAcknowledgementPendingView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.purchase_payment_received_layout, container);
        getDialog().setCancelable(false);
        TextView txtCancel = view.findViewById(R.id.close);
        Button btnRetry = view.findViewById(R.id.btnRetry);
        ProgressBar mProgressbar = view.findViewById(R.id.progress_bar);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrappedDrawable = DrawableCompat.wrap(mProgressbar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            mProgressbar.setIndeterminateDrawable(DrawableCompat.unwrap(wrappedDrawable));
        } else {
            mProgressbar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iSyncPurchase != null && getDialog() != null) {
                    mProgressbar.setVisibility(View.VISIBLE);
                    btnRetry.setClickable(false);
                    if (Utility.isActiveNetworkConnectedAndWorking(getContext())) {
                        mProgressbar.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                        getDialog().dismiss();
                    } else {
                        mProgressbar.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        // Unlike the check-network view, a failed check still ends the popup,
                        // leaving the next step to the host.
                        iSyncPurchase.onInternetNotConnected(purchase);
                        getDialog().dismiss();
                    }
                }
            }
        });


        // Closing is not a plain dismiss here: the host always receives the purchase with the
        // current connectivity result.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iSyncPurchase != null && getDialog() != null) {
                    mProgressbar.setVisibility(View.VISIBLE);
                    txtCancel.setClickable(false);
                    if (Utility.isActiveNetworkConnectedAndWorking(getContext())) {
                        mProgressbar.setVisibility(View.GONE);
                        txtCancel.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                        getDialog().dismiss();
                    } else {
                        mProgressbar.setVisibility(View.GONE);
                        txtCancel.setClickable(true);
                        iSyncPurchase.onInternetNotConnected(purchase);
                        getDialog().dismiss();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Thanks the user, and lets them either close the popup or sync the purchase and start
     * reading.
     */
    public View getSuccessView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.purchase_success_layout, container);
        getDialog().setCancelable(false);
        txtCancel = view.findViewById(R.id.close);
        btnStartReading = view.findViewById(R.id.btnStartReading);
        TextView magNameText = view.findViewById(R.id.txtMagName);
        ProgressBar mProgressBar = view.findViewById(R.id.progress_bar);

        // With an empty issueName the message names the magazine subscription; otherwise it names
        // the issue, e.g. issueName "May" gives "...the May issue".
        String magNameHtml = issueName.equals("") ? "for purchasing the <b> <font color='#1253B5'>" + this.magName + "</font> </b> subscription" :
                "for purchasing the <b> <font color='#1253B5'>" + issueName + "</font> </b> issue";
        magNameText.setText(Html.fromHtml(magNameHtml));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrappedDrawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrappedDrawable));
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isBack is true on this path and false after a sync, so the host can tell a plain
                // close from a finished sync.
                if (iSyncPurchase != null) {
                    if (issueName != null && !issueName.isEmpty()) {
                        iSyncPurchase.onIssueSyncCompleted(true);
                    } else {
                        iSyncPurchase.onSubSyncCompleted(true);
                    }
                    dismiss();
                }
            }
        });

        btnStartReading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is hidden before syncing so it cannot start a second sync; the popup
                // closes in the sync callbacks.
                btnStartReading.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                // Passes true, meaning a subscription sync, when issueName is empty, and an issue
                // sync when a name was given.
                syncUserPurchase(issueName != null && issueName.isEmpty());
            }
        });
        return view;
    }

    /**
     * Shows a payment failure; the retry button appears only when a billing result exists.
     */
    public View getFailureView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.purchase_failure_layout, container);
        getDialog().setCancelable(false);
        txtCancel = view.findViewById(R.id.close);
        Button button = view.findViewById(R.id.btnRetry);
        TextView failureText = view.findViewById(R.id.failureText);

        // With a billing result, the text reports a payment failure and offers retry; without one,
        // it only asks the user to try again.
        if (this.billingResult != null) {
            button.setVisibility(View.VISIBLE);
            failureText.setText(R.string.payment_failure);
        } else {
            button.setVisibility(View.GONE);
            failureText.setText(R.string.payment_tryagain);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeated taps cannot call retryPayment more than once.
                v.setClickable(false);
                if (iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.retryPayment();
                    getDialog().dismiss();
                }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    /**
     * Shows a 30-second countdown for a pending payment, then switches to pending details with the
     * order id and a tappable mail link.
     */
    public View getProcessingView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.purchase_pending_layout, container);
        getDialog().setCancelable(false);
        final TextView countdownText = view.findViewById(R.id.countdownText);
        TextView txtPaymentState = view.findViewById(R.id.txtPaymentState);
        final TextView txtDesc = view.findViewById(R.id.txtDesc);
        final TextView txtPendingDesc = view.findViewById(R.id.txtPendingDesc);
        final TextView txtPendingMail = view.findViewById(R.id.txtPendingMail);
        final TextView txtClose = view.findViewById(R.id.close);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        final FrameLayout timerLayout = view.findViewById(R.id.timerLayout);
        final ImageView imgPending = view.findViewById(R.id.imgPending);
        // 30000 ms total with one tick per 1000 ms; onDestroyView cancels it.
        countDownTimer = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops fractions: 29400 ms left gives 29 seconds, shown as
                // "0:29" and set as the progress value.
                long seconds = millisUntilFinished / 1000;
                countdownText.setText(String.format("0:%02d", seconds % 60));
                progressBar.setProgress((int) seconds);
            }

            // Hides the timer and the description, reveals the pending image, the detail text, the
            // mail link and the close button, and updates the payment-state label.
            public void onFinish() {
                timerLayout.setVisibility(View.GONE);
                txtDesc.setVisibility(View.GONE);
                imgPending.setVisibility(View.VISIBLE);
                txtPendingDesc.setVisibility(View.VISIBLE);
                txtPendingMail.setVisibility(View.VISIBLE);
                txtClose.setVisibility(View.VISIBLE);

                txtPendingMail.setMovementMethod(new TextViewClickMovement(new TextViewClickMovement.OnTextViewClickMovementListener() {
                    @Override
                    public void onLinkClicked(final String linkText, final TextViewClickMovement.LinkType type) {
                        // An empty link text is ignored; any other tapped link text is used as the
                        // mail recipient.
                        if (!linkText.isEmpty()) {
                            sentMail(linkText);
                        }
                    }

                    @Override
                    public void onLongClick(final String text) {

                    }
                }, getContext()));

                // purchaseList.get(0) is reachable because this view is only chosen when the list
                // is non-empty and its first purchase is pending.
                txtPendingDesc.setText(Html.fromHtml("Your payment for Order ID-<b>" + purchaseList.get(0).getOrderId() + "</b> is pending."
                        + getString(R.string.payment_pending_dec)));

                txtPaymentState.setText(getString(R.string.payment_pending));
            }
        }.start();

        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Opens an email composer addressed to mailId, pre-filled with order, user, store, build and
     * device details, and dismisses the popup afterwards.
     */
    public void sentMail(String mailId) {
        try {
            StringBuffer sb = new StringBuffer();
            UserDetails details = dbHelper.getUserDetails();
            sb.append("OrderId:" + purchaseList.get(0).getOrderId() + "\n");
            // Users with an empty or missing user id are labeled Guest instead of showing their
            // email and id.
            if (details.getUserID() != null && !(details.getUserID().equals(""))) {
                sb.append("Email: " + details.getUsrEmail() + " - " + details.getUserID() + "\n");
            } else {
                sb.append("Email: Guest" + "\n");
            }
            sb.append("Store:" + details.getStoreID() + "\n");
            try {
                sb.append("Version: " + "8.0.5(808)" + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
            sb.append("Build: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
            sb.append("OS version: " + Build.VERSION.RELEASE + "\n");
            sb.append("Device id: " + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID) + "\n");

            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, and the
            // recipient comes from EXTRA_EMAIL.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailId});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " Android application");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "<Enter your message here>" + "\n\n\n" + sb.toString());
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(emailIntent, "Send Email..."));
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a fixed-price yearly subscription offer with the latest issue's thumbnail, and clears
     * the offer flag so it is not shown again until set.
     */
    public View getOfferView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.purchase_offer, container);
        getDialog().setCancelable(false);
        txtCancel = view.findViewById(R.id.txtClose);
        final ImageView logoImage = view.findViewById(R.id.imgMagzLogo);
        TextView payViaText = view.findViewById(R.id.txtPayVia);
        TextView offerText = view.findViewById(R.id.txtOffer);
        TextView oldPriceText = view.findViewById(R.id.txtOldPrice);
        TextView newPriceText = view.findViewById(R.id.txtNewPrice);

        // Position 0 matches the cancel reason that sets the offer flag, and only then is the
        // pay-via line shown.
        if (selPosition == 0){
            payViaText.setVisibility(View.VISIBLE);
        }

        offerText.setText(String.format("Get a 1-year %s Subscription", getString(R.string.app_name)));
        oldPriceText.setText(String.format("₹%s", "3900"));
        newPriceText.setText(String.format("₹%s", "3000"));

        // Cleared as soon as the view is built, so the offer appears once for each time the cancel
        // view sets the flag.
        SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup", false);
        // The thumbnail URL comes from preferences, with an empty default when none has been
        // stored.
        String url = SharedPreferenceUtility.getInstance(getActivity()).getString("latest_issue_thumb", "");

        // The image is cached on disk in all forms, shows a placeholder while loading, and is
        // requested at its original size.
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.thumb_image)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL); // Use original image size

        Glide.with(this)
                .load(url)
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.e("TAG", "Error loading image", e);
                        // Returning false in both callbacks lets Glide continue its normal
                        // handling; a failure is only logged.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(logoImage);


        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        return view;
    }


    /**
     * Shows the cancellation reasons as single-choice checkboxes, storing the selection in the
     * outer fragment's prevPosition and prevBtnRadio.
     */
    public class ReasonsListAdapter extends RecyclerView.Adapter<ReasonsListAdapter.MyViewHolder> {
        private List<String> reasonsList;

        public ReasonsListAdapter(List<String> reasonsList){
            this.reasonsList = reasonsList;
        }

        @NonNull
        @Override
        public ReasonsListAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without attaching to the parent, since the RecyclerView attaches item views
            // itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_cancel_item, parent, false);
            return new ReasonsListAdapter.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ReasonsListAdapter.MyViewHolder holder, final int position) {
            holder.txtReason.setText(reasonsList.get(position));
            // The listener is on the checkbox itself, so the framework has already toggled it when
            // this code runs.
            holder.txtReason.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Keep only one reason checked at a time
                    if (prevPosition != -1 && prevPosition != position) {
                        prevBtnRadio.setChecked(false);
                    } else if (prevPosition == position) {
                        prevBtnRadio.setChecked(true);
                    }

                    // The free-text field is cleared on every tap, so switching away from "Other"
                    // and back discards typed text.
                    if (position == reasonsList.size() - 1) {
                        edtReason.setVisibility(View.VISIBLE);
                        edtReason.setText("");
                    } else if (position != reasonsList.size() - 1) {
                        edtReason.setVisibility(View.GONE);
                        edtReason.setText("");
                    }

                    // The checkbox is stored so the next tap on a different row can uncheck it.
                    prevPosition = position;
                    prevBtnRadio = holder.txtReason;
                }
            });
        }

        @Override
        public int getItemCount() {
            return reasonsList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private CheckBox txtReason;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                txtReason = itemView.findViewById(R.id.checked_text_single_choice);
            }
        }
    }


    /**
     * Starts a subscription or single-issue sync of the user's purchases; on success the host is
     * told with isBack false and the popup closes if it is still showing.
     */
    private void syncUserPurchase(boolean isSubs) {
        SyncUserData syncUserData = new SyncUserData(getContext(), new SyncUserData.ISyncUserPurchase() {
            @Override
            public void onSubscriptionSyncSuccess() {
                if (iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.onSubSyncCompleted(false);
                    getDialog().dismiss();
                }
            }

            @Override
            public void onSingleIssueSyncSuccess() {
                if (iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.onIssueSyncCompleted(false);
                    getDialog().dismiss();
                }
            }
        }, null, dbHelper, "6592", isSubs);
        // The same flag passed to the constructor chooses which sync to start, so the callback
        // that fires matches it.
        if (isSubs) {
            syncUserData.starSyncingSubscriptions();
        } else {
            syncUserData.starSyncingSingleIssue();
        }
    }

    /**
     * Callbacks the host activity provides; the popup calls them after user actions instead of
     * acting on billing itself.
     */
    public interface ISyncPurchase {
        void onSubSyncCompleted(boolean isBack);

        void onIssueSyncCompleted(boolean isBack);

        void onInternetConnected(Purchase purchase);

        void onInternetNotConnected(Purchase purchase);

        void retryPayment();

        void showOfferPopup(int pos);
    }
}
