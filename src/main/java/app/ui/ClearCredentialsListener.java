/*
 * Asks the user to confirm clearing this device's credentials: a click shows a PROCEED/CANCEL
 * dialog over the account screen and passes it a fresh LogoutDialogEvent, with wording that
 * depends on the current product.
 */
package app.ui;

import android.view.View;

import com.obdator.activities.AccountDetailActivity;
import com.obdator.activities.DialogActivity;
import com.obdator.app.VPNApplicationImpl;

import app.billing.Product;
import events.LogoutDialogEvent;

public final class ClearCredentialsListener implements View.OnClickListener {
    public final AccountDetailActivity accountActivity;

    public ClearCredentialsListener(AccountDetailActivity accountDetailActivity) {
        this.accountActivity = accountDetailActivity;
    }

    @Override
    public final void onClick(View view) {
        Product currentProduct = VPNApplicationImpl.vpnState.currentProduct();
        LogoutDialogEvent logoutDialogEvent = new LogoutDialogEvent();
        // A missing product is treated like a regular plan, so the Google Play subscription note
        // appears; only a product whose test flag is set gets the test-plan wording.
        if (currentProduct == null || !currentProduct.test) {
            DialogActivity.show("Alert ...", "Clear Credentials", "Your credentials on this device will be cleared.\n\nOnce cleared you may attach the device to a different plan by either logging in or by re-registering.\n\nNote! Clearing the credentials from this device does NOT cancel any on-going subscriptions with Google Play.", "PROCEED", "CANCEL", this.accountActivity, logoutDialogEvent, null);
        } else {
            DialogActivity.show("Alert ...", "Clear Credentials", "Your credentials on this device will be cleared.\n\nYou may then request a new test plan; or login or subscribe to a regular plan.", "PROCEED", "CANCEL", this.accountActivity, logoutDialogEvent, null);
        }
    }
}
