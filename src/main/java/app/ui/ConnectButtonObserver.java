/*
 * Updates the connect screen whenever the observed button label resource id changes.
 */
package app.ui;

import com.obdator.activities.ConnectActivity;
import com.obdator.app.R;

public final class ConnectButtonObserver implements androidx.lifecycle.Observer<Integer> {
    public final ConnectActivity connectActivity;

    public ConnectButtonObserver(ConnectActivity connectActivity) {
        this.connectActivity = connectActivity;
    }

    @Override
    public final void onChanged(Integer labelResId) {
        // updateConnectionUi gets true only for the disconnect label id; the same id then becomes
        // the button text.
        this.connectActivity.updateConnectionUi(labelResId == R.string.disconnect_btn);
        this.connectActivity.connectButton.setText(labelResId);
        this.connectActivity.hideProgress();
        this.connectActivity.updateExitNode();
    }
}
