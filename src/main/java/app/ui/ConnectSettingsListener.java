/*
 * Opens the settings screen from the connect screen on click, with the connect activity as the
 * context that starts SettingsActivity.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obdator.activities.ConnectActivity;
import com.obdator.activities.SettingsActivity;

public final class ConnectSettingsListener implements View.OnClickListener {
    public final ConnectActivity connectActivity;

    public ConnectSettingsListener(ConnectActivity connectActivity) {
        this.connectActivity = connectActivity;
    }

    @Override
    public final void onClick(View view) {
        Context context = this.connectActivity;
        Intent intent = new Intent(context, SettingsActivity.class);
        // A new task is allowed, and an instance already at the top is reused instead of a second
        // copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
