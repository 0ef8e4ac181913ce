package app.ui;

import com.obdator.activities.ConnectActivity;
import com.obdator.app.R;

public final class ConnectButtonObserver implements androidx.lifecycle.Observer {
    public final ConnectActivity connectActivity;

    public ConnectButtonObserver(ConnectActivity connectActivity) {
        this.connectActivity = connectActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        Integer num = (Integer) obj;
        ConnectActivity activity = this.connectActivity;
        // The value is a string resource id. The disconnect label means connected, and the same id
        // becomes the button text.
        boolean z = num.intValue() == R.string.disconnect_btn;
        activity.updateConnectionUi(z);
        this.connectActivity.connectButton.setText(num.intValue());
        this.connectActivity.hideProgress();
        this.connectActivity.updateExitNode();
    }
}
