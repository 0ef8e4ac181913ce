/*
 * Shows the signed-in account: its login id, the current plan with price and description, and the
 * attached devices. onCreate reads credentials, product and entitlement from the shared VPN state
 * and fills the plan card through updatePlanView. Between onStart and onStop the activity listens
 * on the event bus. A logout request shows a spinner and posts a device-removal request, and the
 * spinner is hidden again when the removal succeeds or the API call fails.
 */
package com.obdator.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;
import base.BaseActivity;
import app.billing.Credentials;
import app.billing.Entitlement;
import app.billing.Product;
import events.DeviceRemoveRequestEvent;
import events.DeviceRemovedEvent;
import events.FailedApiEvent;
import events.LogoutDialogEvent;
import app.ui.AccountCloseListener;
import app.ui.AccountPlanOpenListener;
import app.ui.AccountRefreshListener;
import app.ui.ClearCredentialsListener;
import app.vpn2.VpnSetting;

import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import java.util.TreeMap;

import org.greenrobot.eventbus.ThreadMode;

public class AccountDetailActivity extends BaseActivity
    implements DeviceListAdapter.DeviceActionListener {
  public static final int DEFAULT_STATE = 0;

  // acctdetail
  public ProgressBar removeDeviceProgress = null;
  public Button deactivateButton = null;
  public ImageView doneButton = null;
  /**
   * An index of -1 with a null id means no device is selected; the FailedApiEvent handler restores
   * this state.
   */
  public int selectedDeviceIndex = -1;
  public String selectedDeviceId = null;
  public RecyclerView deviceList = null;
  public TextView clearSubscriptionView = null;
  public TextView userLoginIdView = null;
  public View currentPlanHolder = null;
  public TextView deviceLimitView = null;
  /**
   * Set first from the starting intent, then replaced in onCreate by the stored credentials'
   * account.
   */
  public String accountId = null;
  public String password = null;


  @Override
  public final void onBackPressed() {
    super.onBackPressed();
    finish();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /* Enforce vertical orientation */
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    try {
      Configuration conf = getResources().getConfiguration();
      // Both height branches set the same layout; if inflation throws, the error is only logged
      // and onCreate continues.
      if (conf.screenHeightDp > 620) {
        setContentView(R.layout.acctdetail);
      } else {
        setContentView(R.layout.acctdetail);
      }
    } catch (Exception ex) {
      VPNApplicationImpl.log.error(ex, "Unable to initialize plan list activity");
    }

    clearSubscriptionView = findViewById(R.id.clearSubscription);
    currentPlanHolder = findViewById(R.id.currentPlanHolder);
    deviceLimitView = findViewById(R.id.planDetailDeviceLimit);
    userLoginIdView = findViewById(R.id.userLoginId);

    Intent starter = getIntent();
    accountId = starter.getStringExtra("accountid");
    password = starter.getStringExtra("password");

    // This checks the intent extra, because accountId is overwritten from the credentials further
    // down; a caller that passes an account disables the clear-subscription link.
    if (accountId != null) {
      clearSubscriptionView.setTextColor(getResources().getColor(R.color.colorDisabled));
      clearSubscriptionView.setEnabled(false);
    }

    // With no devices the list is never set up and deviceList stays null, which is why the
    // FailedApiEvent handler checks it for null.
    if (VPNApplicationImpl.vpnState.devices.entries.isEmpty()) {
      /* Hide label if no devices attached */
      final TextView devicesLabel = findViewById(R.id.attachedDevicesTitle);
      devicesLabel.setVisibility(View.INVISIBLE);
    } else {
      /* Setup device list */
      deviceList = findViewById(R.id.deviceList);
      deviceList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
      DeviceListAdapter adapter = new DeviceListAdapter(this, VPNApplicationImpl.vpnState.devices);
      // Device actions from the list call back into this activity.
      adapter.m_Listener = this;
      deviceList.setAdapter(adapter);
    }

    removeDeviceProgress = findViewById(R.id.removeDeviceProgress);
    deactivateButton = findViewById(R.id.deviceDeactivate);

    Credentials cred = VPNApplicationImpl.vpnState.credentials;
    Product prod = VPNApplicationImpl.vpnState.currentProduct();

    Entitlement ent = VPNApplicationImpl.vpnState.getEntitlement();

    accountId = cred.getAccount();
    password = cred.password;

    currentPlanHolder.setVisibility(View.VISIBLE);

    // An invalid entitlement shows $0 per day with no title or description, which updatePlanView
    // renders as "No active plan" with empty description text.
    if (!ent.isValid()) {
        updatePlanView(
                false, "$0", "day", null, null);
    } else {
      /* Entitlement price, falling back to the product price */
      long priceCents = ent.extPrice;
      if (priceCents == 0) {
        priceCents = prod.extPrice;
      }

      // Converts cents to dollars for display, e.g. 1299 becomes 12.99 and then "$ 12.99".
      double dollars = ((float) priceCents) / 100.0;

      Product.Display disp = prod.display;

      String currency = "$ " + String.format("%.2f", dollars);
      // basis becomes the "/period" suffix and, when it is "week", triggers the two-device notice.
      String period = prod.basis;
      String title = disp.title;
      String description = disp.detail;

      updatePlanView(
              prod.special, currency, period, title, description);
    }

    // ############## Listeners

    ImageView returnHome = findViewById(R.id.accountDetailReturnButton);
    doneButton = returnHome;
    returnHome.setOnClickListener(new AccountCloseListener(this));

    clearSubscriptionView.setOnClickListener(new ClearCredentialsListener(this));

    currentPlanHolder.setOnClickListener(new AccountPlanOpenListener(this));

    deactivateButton.setOnClickListener(new AccountRefreshListener(this));
  }

  // ### Events

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(LogoutDialogEvent event) {
    // Asks to remove this device from the account with credential clearing turned on; the spinner
    // shown here is hidden by the DeviceRemovedEvent or FailedApiEvent handler.
    VPNApplicationImpl.eventBus.logEvent(event);

    removeDeviceProgress.setVisibility(View.VISIBLE);

    Credentials cred = VPNApplicationImpl.vpnState.credentials;
    DeviceRemoveRequestEvent removeEvent =
        new DeviceRemoveRequestEvent(VpnSetting.DEVUUID.get(), cred.getAccount(), cred.password);
    removeEvent.clearCredentials = true;
    VPNApplicationImpl.eventBus.post(removeEvent);
  }

  @Override
  public final void onStart() {
    super.onStart();

    try {
      // Registering here and unregistering in onStop limits event delivery to the time the
      // activity is started; a registration failure is only logged.
      VPNApplicationImpl.eventBus.register(this);
    } catch (RuntimeException ex) {
      VPNApplicationImpl.log.error(ex, "--- AccountDetailActivity(): %s, %s", "onCreate", "Cannot register with event bus");
    }
  }


  @Override
  public final void onStop() {
    super.onStop();
    VPNApplicationImpl.eventBus.unregister(this);
  }


  /**
   * Fills the plan card with the login id, an optional weekly device notice, the title, the price
   * with a smaller "/period" suffix, and the description, and picks the card background from
   * isSpecial. A null title or description is replaced with a default.
   */
  public final void updatePlanView(
          boolean isSpecial, String currencyString,
          String period, String title, String description) {
    userLoginIdView.setText(accountId);

    // Only weekly plans set the limit text; other periods leave whatever text the layout already
    // holds.
    if ("week".equalsIgnoreCase(period)) {
      deviceLimitView.setText("Weekly plans have a 2 device limit.");
    }

    if (title == null) {
      title = "No active plan";
    }

    if (description == null) {
      description = "";
    }

    TextView text = findViewById(R.id.currentPlanDuration);
    text.setText(title);

    text = findViewById(R.id.currentPlanPrice);
    // $
    SpannableString price = new SpannableString(currencyString);
    // /month
    SpannableString per = new SpannableString("/" + period);
    // The suffix is drawn at 70% size in normal weight, so "$ 12.99" followed by "/month" shows a
    // smaller "/month".
    per.setSpan(new RelativeSizeSpan(0.7f), 0, per.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    per.setSpan(new StyleSpan(Typeface.NORMAL), 0, per.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    SpannableStringBuilder builder = new SpannableStringBuilder();
    builder.append(price).append(per);
    text.setText(builder);
    builder.clear();

    // Highlights
    SpannableString mainHighlight;

    if (isSpecial) {
      mainHighlight = new SpannableString(description);
      // Bolds the text after the first period. For "Save more. Best value" the bold part is " Best
      // value". With no period, indexOf gives -1, so the whole text is bold.
      mainHighlight.setSpan(
          new StyleSpan(Typeface.BOLD), description.indexOf('.') + 1, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      currentPlanHolder.setBackgroundResource(R.drawable.plan_special);
    } else {
      mainHighlight = new SpannableString(description);
      // Non-special plans get a different background and no bold span.
      currentPlanHolder.setBackgroundResource(R.drawable.plan_special_selected);
    }

    // Clear old text
    builder.clear();
    builder.append(mainHighlight);

    text = findViewById(R.id.currentPlanDescription);
    text.setText(builder);
    builder.clear();
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(DeviceRemovedEvent event) {
    // On successful removal, clears the stored purchase for the current product's sku when both
    // the product and the billing store exist. It then closes the activity and notifies any
    // finisher receiver with result code 1.
    VPNApplicationImpl.eventBus.logEvent(event);

    removeDeviceProgress.setVisibility(View.GONE);

    /* Clear the stored purchase of the current product */
    Product prod = VPNApplicationImpl.vpnState.currentProduct();

    if (prod != null) {
      String sku = prod.sku;
      VPNApplicationImpl.BillingStore b = VPNApplicationImpl.billing;

      if (b != null) {
        b.clearPurchase(sku);
      }
    }

    // finish only schedules closing, so the finisher below is still notified.
    finish();

    ResultReceiver finisher = getIntent().getParcelableExtra("finisher");
    if (finisher != null) {
      finisher.send(1, new Bundle());
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onEvent(FailedApiEvent event) {
    // Hides the spinner, drops any device selection and disables the deactivate button; the list
    // is laid out again if it exists.
    VPNApplicationImpl.eventBus.logEvent(event);

    removeDeviceProgress.setVisibility(View.GONE);
    selectedDeviceIndex = -1;
    selectedDeviceId = null;
    deactivateButton.setEnabled(false);
    if (deviceList != null) {
      deviceList.requestLayout();
    }
  }
}
