/*
 * Dialog activity started from any context through static helpers that pack title, subtitle,
 * message, button labels and Serializable dialog events into intent extras. onCreate picks a
 * two-button layout when no "ok" label is present and a one-button layout otherwise. It then fills
 * the texts and attaches click listeners that receive this activity. Back presses and outside
 * touches are ignored, so the dialog closes through its buttons, and a request arriving while a
 * dialog is on top replaces it.
 */
package com.obdator.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.DialogCancelClickListener;
import app.ui.DialogCloseClickListener;
import app.ui.DialogOkClickListener;

import events.BaseDialogEvent;
import events.ExpiryDialogEvent;

import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

public class DialogActivity extends Activity {
    public String title;
    public String subtitle;
    public String message;
    public String okText;
    public String confirmText;
    public String cancelText;

    /**
     * Events read back from the extras; either may be null when the caller passed none.
     */
    public BaseDialogEvent confirmEvent;
    public BaseDialogEvent cancelEvent;

    /**
     * Shows a two-button dialog; no "ok" extra is set, which is what makes onCreate choose the
     * dual layout.
     */
    public static void show(
            String title,
            String subtitle,
            String message,
            String yesLabel,
            String noLabel,
            Context ctx,
            BaseDialogEvent onYes,
            BaseDialogEvent onNo) {

        // The events travel as Serializable extras and are read back in onCreate with
        // getSerializableExtra.
        Intent diag = new Intent(ctx, DialogActivity.class);

        diag.putExtra("title", title);
        diag.putExtra("subtitle", subtitle);
        diag.putExtra("message", message);
        diag.putExtra("confirm", yesLabel);
        diag.putExtra("confirmevent", onYes);

        diag.putExtra("cancel", noLabel);
        diag.putExtra("cancelevent", onNo);

        // NEW_TASK allows starting from a non-activity context. With SINGLE_TOP and
        // REORDER_TO_FRONT an existing instance is reused; onNewIntent finishes it and starts the
        // new dialog afresh, so onCreate reads the new extras.
        diag.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ctx.startActivity(diag);
    }

    /**
     * Setting the "ok" extra selects the single-button layout; onOk may be null.
     */
    public static void showWithOk(
            String title,
            String subtitle,
            String message,
            Context ctx,
            BaseDialogEvent onOk) {

        Intent diag = new Intent(ctx, DialogActivity.class);
        diag.putExtra("title", title);
        diag.putExtra("subtitle", subtitle);
        diag.putExtra("message", message);
        diag.putExtra("ok", "OK");
        diag.putExtra("confirmevent", onOk);
        // Same flags as show, so a dialog already showing is replaced the same way.
        diag.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ctx.startActivity(diag);
    }

    public static void showSimple(String title, String subtitle, String content, Context ctx) {
        // A plain notice whose OK button carries no event.
        showWithOk(title, subtitle, content, ctx, null);
    }

    /**
     * The extra test-plan text appears only when the user is entitled and the current product's
     * test flag is set; short-circuit evaluation means currentProduct() is consulted only when
     * isEntitled() is true.
     */
    public static void showExpiredPlanDialog(Context ctx) {
        showWithOk(
                "Service Notice",
                "Expired Usage Plan",
                (VPNApplicationImpl.vpnState.isEntitled() && VPNApplicationImpl.vpnState.currentProduct().test ?
                                "You cannot use the VPN service without an active usage plan." +
                                        "\n\nBoth time-based subscriptions and daily spot-use are available." +
                                        "\n\nTest subscriptions may be reset by logging in again using the provided accountid and password." +
                                        "\n\nA test subscription may be reset up to 5 times per device."
                                : "You cannot use the VPN service without an active usage plan." +
                                "\n\nBoth time-based subscriptions and daily spot-use are available.")
                        + "\n\nPlease select a new plan.",
                ctx,
                new ExpiryDialogEvent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
        startActivity(intent);
    }

    @Override
    public final void onBackPressed() {
        // Back press is ignored; only the dialog buttons close it
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Enforce vertical orientation */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Every field comes from the starting intent; labels the helper did not set stay null.
        title = getIntent().getStringExtra("title");
        subtitle = getIntent().getStringExtra("subtitle");
        message = getIntent().getStringExtra("message");
        okText = getIntent().getStringExtra("ok");
        cancelText = getIntent().getStringExtra("cancel");
        confirmText = getIntent().getStringExtra("confirm");
        confirmEvent = (BaseDialogEvent) getIntent().getSerializableExtra("confirmevent");
        // A missing event extra yields null, and the cast of null succeeds.
        cancelEvent = (BaseDialogEvent) getIntent().getSerializableExtra("cancelevent");

        // An absent ok label means the dual layout; both screen-height branches pick the same one,
        // and an inflation error is only logged.
        if (okText == null) {
            try {
                Configuration conf = getResources().getConfiguration();
                if (conf.screenHeightDp > 720) {
                    setContentView(R.layout.dual_dialog);
                } else {
                    setContentView(R.layout.dual_dialog);
                }
            } catch (Exception ex) {
                VPNApplicationImpl.log.error(ex, "Unable to initialize dual dialog activity");
            }

            // Views are looked up after setContentView; these ids belong to the dual layout.
            TextView titleView = findViewById(R.id.dualDialogTitle);
            titleView.setText(title);
            TextView sub = findViewById(R.id.dualDialogSubTitle);
            // A missing subtitle hides its view but keeps its space, because INVISIBLE differs
            // from GONE.
            if (subtitle != null) {
                sub.setText(subtitle);
            } else {
                sub.setVisibility(View.INVISIBLE);
            }
            TextView messageView = findViewById(R.id.dualDialogMessage);
            messageView.setText(message);

            Button myButton = findViewById(R.id.dualDialogCancel);
            // A label replaces the layout's button text only when one is supplied.
            if (cancelText != null) {
                myButton.setText(cancelText);
            }
            myButton.setEnabled(true);
            myButton.setOnClickListener(new DialogCancelClickListener(this));

            myButton = findViewById(R.id.dualDialogConfirm);
            if (confirmText != null) {
                myButton.setText(confirmText);
            }
            myButton.setEnabled(true);
            // Confirm uses the close listener and cancel uses the cancel listener; each receives
            // this activity.
            myButton.setOnClickListener(new DialogCloseClickListener(this));
        } else {
            try {
                Configuration conf = getResources().getConfiguration();
                if (conf.screenHeightDp > 720) {
                    setContentView(R.layout.single_dialog);
                } else {
                    setContentView(R.layout.single_dialog);
                }
            } catch (Exception ex) {
                VPNApplicationImpl.log.error(ex, "Unable to initialize single dialog activity");
            }

            // The single layout mirrors the dual one, with its own view ids.
            TextView titleView = findViewById(R.id.singleDialogTitle);
            titleView.setText(title);
            TextView sub = findViewById(R.id.singleDialogSubTitle);
            if (subtitle != null) {
                sub.setText(subtitle);
            } else {
                sub.setVisibility(View.INVISIBLE);
            }
            TextView messageView = findViewById(R.id.singleDialogMessage);
            messageView.setText(message);

            Button myButton = findViewById(R.id.singleDialogOK);
            if (okText != null) {
                myButton.setText(okText);
            }
            myButton.setEnabled(true);
            myButton.setOnClickListener(new DialogOkClickListener(this));
        }

        // Touches outside the window do not finish it, matching the ignored back press.
        setFinishOnTouchOutside(false);
    }
}
