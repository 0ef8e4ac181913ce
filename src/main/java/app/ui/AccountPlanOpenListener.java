package app.ui;

import android.content.Intent;
import android.view.View;

import com.obdator.activities.AccountDetailActivity;
import com.obdator.activities.PlanSummaryActivity;
import com.obdator.app.VPNApplicationImpl;

import app.billing.Entitlement;
import app.billing.Product;

public final class AccountPlanOpenListener implements View.OnClickListener {
    public final AccountDetailActivity accountActivity;

    public AccountPlanOpenListener(AccountDetailActivity accountDetailActivity) {
        this.accountActivity = accountDetailActivity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(this.accountActivity, PlanSummaryActivity.class);
        Entitlement entitlement = VPNApplicationImpl.vpnState.getEntitlement();
        Object[] args = new Object[0];
        // If the entitlement, its SKU or its product is missing, the click only logs an error and
        // the plan screen does not open.
        if (entitlement == null) {
            VPNApplicationImpl.log.error(new Throwable(), "AccountDetailActivity: Entitlement is null", args);
            return;
        }
        String str2 = entitlement.sku;
        if (str2 == null) {
            VPNApplicationImpl.log.error(new Throwable(), "AccountDetailActivity: SKU is null", args);
            return;
        }
        Product currentProduct = VPNApplicationImpl.vpnState.currentProduct();
        if (currentProduct == null) {
            VPNApplicationImpl.log.error(new Throwable(), "AccountDetailActivity: Product is null", args);
            return;
        }
        // The extras mix entitlement fields (sku, rcode, price, renewal) with product fields.
        // "basis" carries the product's basis name, which PlanSummaryActivity reads as a String.
        intent.putExtra("sku", str2);
        intent.putExtra("rcode", entitlement.rcode);
        intent.putExtra("extprice", entitlement.extPrice);
        intent.putExtra("length", currentProduct.length);
        intent.putExtra("title", currentProduct.display.title);
        intent.putExtra("detail", currentProduct.display.detail);
        intent.putExtra("special", currentProduct.special);
        intent.putExtra("basis", currentProduct.basis);
        intent.putExtra("enddate", VPNApplicationImpl.vpnState.getLogin().endDate);
        intent.putExtra("autorenew", entitlement.autoRenew);
        // 805306368 is 0x30000000, which is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP.
        intent.setFlags(805306368);
        this.accountActivity.startActivity(intent);
    }
}
