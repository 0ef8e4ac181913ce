/*
 * Closes the account detail screen when the attached view is clicked, by finishing the
 * AccountDetailActivity it was built with.
 */
package app.ui;

import android.view.View;

import com.obdator.activities.AccountDetailActivity;

public final class AccountCloseListener implements View.OnClickListener {
    public final AccountDetailActivity accountActivity;

    public AccountCloseListener(AccountDetailActivity accountDetailActivity) {
        this.accountActivity = accountDetailActivity;
    }

    @Override
    public final void onClick(View view) {
        this.accountActivity.finish();
    }
}
