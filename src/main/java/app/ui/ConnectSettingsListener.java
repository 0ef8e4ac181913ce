package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obdator.activities.ConnectActivity;
import com.obdator.activities.SettingsActivity;

public final class ConnectSettingsListener implements View.OnClickListener {
    public final ConnectActivity connectActivity;

    public ConnectSettingsListener(ConnectActivity connectActivity2) {
        this.connectActivity = connectActivity2;
    }

    @Override
    public final void onClick(View view) {
        Context context = this.connectActivity;
        Intent intent = new Intent(context, SettingsActivity.class);
        // 805306368 is 0x30000000, which is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP.
        intent.setFlags(805306368);
        context.startActivity(intent);
    }
}
