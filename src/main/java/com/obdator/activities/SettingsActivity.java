/*
 * Builds the settings screen. It loads the layout, looks up the radio groups and buttons, checks
 * the option in each group that matches its stored setting, and writes a version and device
 * summary. After the labelled block it attaches listeners for the return button, the account
 * button, the icon tap and each radio group, so changes the user makes are handled by those
 * listener classes. The account button is enabled only when the app state holds valid credentials.
 * A static tap counter, shared by every instance, turns the title red when it equals five.
 */
package com.obdator.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import device.DeviceIdStore;
import app.prefs.VpnPref;
import app.ui.AccountOpenListener;
import app.ui.AutoConnectChangeListener;
import app.ui.SettingsCloseListener;
import app.ui.SettingsVersionClickListener;
import app.ui.ShowTutorialRadioListener;
import app.ui.StatsTtlRadioListener;
import app.ui.WeakWifiRadioListener;
import app.vpn2.VpnSetting;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Because it is static, its value outlives this activity instance. onCreate only reads it and
     * tests for exactly 5.
     */
    public static int debugTapCount;
    public ImageView accountInfoButton;
    public ImageView returnButton;
    public RadioGroup autoStartGroup;
    public RadioGroup tutorialGroup;
    public RadioGroup weakWifiGroup;
    public RadioGroup clearStatsGroup;
    public ImageView falconIcon;
    public TextView versionStatsView;
    public TextView titleView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        int dpHeight;
        Configuration config = getResources().getConfiguration();

        // The view setup below is skipped when the layout could not be loaded
        layout:
        {
            /* Initialize the essential layout parts */
            try {
                dpHeight = config.screenHeightDp;
                // Both height branches inflate the same settings layout.
                if (dpHeight <= 620) {
                    setContentView(R.layout.settings);
                } else {
                    setContentView(R.layout.settings);
                }
            } catch (Exception e) {
                VPNApplicationImpl.log.error(e, "Unable to initialize connect activity");
                // Leaving the labelled block skips every view lookup, so the view fields are still
                // null when the listener setup after the block runs.
                break layout;
            }

            accountInfoButton = findViewById(R.id.accountInfoButton);
            returnButton = findViewById(R.id.settingsReturnButton);
            autoStartGroup = findViewById(R.id.autoRadioGroup);
            tutorialGroup = findViewById(R.id.tutorialRadioGroup);
            clearStatsGroup = findViewById(R.id.clearStatsRadioGroup);

            falconIcon = findViewById(R.id.settingsFalconIcon);
            weakWifiGroup = findViewById(R.id.useWeakWifiRadioGroup);
            titleView = findViewById(R.id.settingsViewTitle);
            // Only a count of exactly 5 marks the title. Any other value, higher or lower, leaves
            // the default title.
            if (debugTapCount == 5) {
                titleView.setText("Settings (+)");
                titleView.setTextColor(Color.RED);
            }

            // Each group's stored value is shown by checking the matching button. These checks
            // happen before the change listeners are attached at the end of onCreate, so setting
            // the initial state does not fire them.
            RadioButton btnAutoStart = VpnSetting.AUTOCONNECT.getBoolean() ? autoStartGroup.findViewById(R.id.autoStartOn) : autoStartGroup.findViewById(R.id.autoStartOff);
            btnAutoStart.setChecked(true);

            RadioButton btnShowTutorial = VpnPref.SHOWTUTORIAL.getBoolean() ? tutorialGroup.findViewById(R.id.showTutorialOn) : tutorialGroup.findViewById(R.id.showTutorialOff);
            btnShowTutorial.setChecked(true);

            RadioButton btnUseWeakWifi = VpnPref.USEWEAKWIFI.getBoolean() ? weakWifiGroup.findViewById(R.id.useWeakWifiOn) : weakWifiGroup.findViewById(R.id.useWeakWifiOff);
            btnUseWeakWifi.setChecked(true);

            // A stats TTL of 0 checks the daily-clear "on" button; any other stored value checks
            // the "off" button.
            RadioButton btnClearTtl = (VpnPref.STATSTTL.getInt() == 0) ? clearStatsGroup.findViewById(R.id.clearStatsDailyOn) : clearStatsGroup.findViewById(R.id.clearStatsDailyOff);
            btnClearTtl.setChecked(true);

            versionStatsView = findViewById(R.id.versionStatsTextView);

            DeviceIdStore.getModel();
            DeviceIdStore.getName();
            SpannableString logo = new SpannableString("Larkspan 4.72");
            SpannableString version = new SpannableString("Android " + Build.VERSION.RELEASE);

            // The screen size in dp, for example "D 411 x 891" for a 411-wide by 891-tall screen.
            SpannableString size = new SpannableString("D " + config.screenWidthDp + " x " + config.screenHeightDp);
            // The model is upper-cased, and this second line is rendered italic at 80% size.
            SpannableString deviceText = new SpannableString(DeviceIdStore.getModel().toUpperCase() + ", " + DeviceIdStore.getName());
            SpannableString delim = new SpannableString(", ");
            SpannableString nl = new SpannableString("\n");

            deviceText.setSpan(new StyleSpan(Typeface.ITALIC), 0, deviceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            deviceText.setSpan(new RelativeSizeSpan(0.8f), 0, deviceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableStringBuilder versionStatsText = new SpannableStringBuilder();
            // The first line joins the name and version, the Android release and the screen size
            // with comma separators; the device text follows on its own line.
            versionStatsText.append(logo).append(delim).append(version).append(delim).append(size).append(nl).append(deviceText);

            versionStatsView.setText(versionStatsText);
        }

        // =============================================================================================================
        //
        // We set the listeners for all of the buttons on this form.
        //
        // =============================================================================================================

        returnButton.setEnabled(true);
        returnButton.setOnClickListener(new SettingsCloseListener(this));

        // Without valid credentials the account button is disabled and gets no listener.
        if (!VPNApplicationImpl.vpnState.hasValidCredentials()) {
            accountInfoButton.setEnabled(false);
        } else {
            accountInfoButton.setEnabled(true);
            accountInfoButton.setOnClickListener(new AccountOpenListener(this));
        }

        // The icon tap listener and the four radio listeners are all constructed with this
        // activity.
        falconIcon.setOnClickListener(new SettingsVersionClickListener(this));
        autoStartGroup.setOnCheckedChangeListener(new AutoConnectChangeListener(this));
        tutorialGroup.setOnCheckedChangeListener(new ShowTutorialRadioListener(this));
        weakWifiGroup.setOnCheckedChangeListener(new WeakWifiRadioListener(this));
        clearStatsGroup.setOnCheckedChangeListener(new StatsTtlRadioListener(this));
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
