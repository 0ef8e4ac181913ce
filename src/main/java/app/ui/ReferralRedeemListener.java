/*
 * Submits a purchase from the billing screen with an optional redemption code. A typed code is
 * checked against the codes listed for the activity's current SKU and may switch that SKU. A valid
 * or absent code leads to a NewPurchaseEvent carrying the SKU and a JSON object of model and code,
 * and the billing screen then closes.
 */
package app.ui;

import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obdator.activities.BillingActivity;
import com.obdator.activities.DialogActivity;
import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import app.util.ClickDebouncer;
import events.NewPurchaseEvent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class ReferralRedeemListener implements View.OnClickListener {
    public final BillingActivity billingActivity;
    public final Button redeemButton;
    public final EditText referralField;

    public ReferralRedeemListener(BillingActivity billingActivity, Button button) {
        this.billingActivity = billingActivity;
        this.redeemButton = button;
        // The referral field is looked up once, here, from the billing activity's layout.
        this.referralField = (EditText) billingActivity.findViewById(R.id.referralCode);
    }

    @Override
    public final void onClick(View view) {
        Editable editableText = this.referralField.getEditableText();
        String obj = null;
        if (editableText != null) {
            String text = editableText.toString();
            // An empty field skips the code check and is still sent as the code. A SKU whose code
            // list is null skips the check and sends no code at all.
            if (text != null && !text.isEmpty()) {
                ArrayList<String> codes = VPNApplicationImpl.vpnState.catalog.findBySku(this.billingActivity.sku).rcodes;
                if (codes != null) {
                    boolean z = false;
                    Iterator<String> it = codes.iterator();
                    while (it.hasNext()) {
                        // entries are "code" or "code:sku"
                        String[] split = it.next().split(":");
                        // Matching ignores case and uses the part before the colon. Example: with
                        // entry SAVE:plan2 and typed save, the SKU becomes plan2; with entry SAVE
                        // alone, the SKU is kept.
                        if (text.equalsIgnoreCase(split[0])) {
                            if (split.length > 1) {
                                String str2 = split[1];
                                if (str2 != null && str2.length() > 0) {
                                    this.billingActivity.sku = split[1];
                                }
                            }
                            z = true;
                            break;
                        }
                    }
                    // No match shows a dialog and returns, so nothing is posted and the screen
                    // stays open.
                    if (!z) {
                        DialogActivity.showWithOk("Alert ...", "Invalid Redemption Code", "The supplied redemption code is not valid for the selected plan.\n\nPlease check the code and make sure you are signing up for the correct subscription.", this.billingActivity.self, null);
                        return;
                    }
                    obj = text;
                }
            } else {
                obj = text;
            }
        }
        JSONObject jSONObject = new JSONObject();
        // A failing put is swallowed, so the event can carry a partial object.
        try {
            jSONObject.put("model", this.billingActivity.model);
            if (obj != null) {
                jSONObject.put("rcode", obj);
            }
        } catch (Exception unused) {
        }
        ClickDebouncer.debounce(this.redeemButton);
        VPNApplicationImpl.eventBus.post(new NewPurchaseEvent(this.billingActivity.self, this.billingActivity.sku, jSONObject));
        this.billingActivity.finish();
    }
}
