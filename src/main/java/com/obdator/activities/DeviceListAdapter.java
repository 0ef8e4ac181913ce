/*
 * Shows one card per device key with manufacturer, model and added-on time, and turns card taps
 * into one selection held in two places: the adapter's highlighted view and position, and the
 * selectedDeviceIndex and selectedDeviceId fields of AccountDetailActivity. The current device,
 * matched case-insensitively against VpnSetting.DEVUUID, is never highlighted or selected; tapping
 * it shows an alert instead. Tapping the selected card again clears both.
 */
package com.obdator.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.devices.DeviceList;
import app.billing.DeviceInfo;
import app.vpn2.VpnSetting;

import com.obdator.app.R;

import java.util.TreeMap;

/**
 * Lists the devices of a DeviceList, one card per key, and mirrors the tapped card into the
 * remove and done buttons of the AccountDetailActivity held in m_Listener.
 */
public final class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public LayoutInflater m_Inflater;

    /**
     * Card view now highlighted, or null; kept so the next tap can give it back the plain
     * background.
     */
    public View m_SelectedView = null;

    /**
     * Positions index into this array, and getItemCount returns its length.
     */
    public String[] m_DeviceKeys = null;

    public DeviceList m_DeviceStore;

    public DeviceActionListener m_Listener;

    /**
     * Position of the highlighted card, -1 when none; a tap on this same position turns the
     * highlight off.
     */
    public int m_SelectedPosition = -1;

    public interface DeviceActionListener {
    }

    public final class DeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView m_ManufacturerText;

        public TextView m_ModelText;

        public TextView m_AddedOnText;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);

            m_ManufacturerText = itemView.findViewById(R.id.deviceManufacturer);
            m_ModelText = itemView.findViewById(R.id.deviceModel);
            m_AddedOnText = itemView.findViewById(R.id.deviceAddedOn);

            // Install click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int itemIndex = getAdapterPosition();
                    // Only other devices change the highlight; the current device's card keeps its
                    // plain background.
                    if (!m_DeviceKeys[itemIndex].equalsIgnoreCase(VpnSetting.DEVUUID.get()))
                    {
                        if (m_SelectedView != null) {
                            m_SelectedView.setBackgroundResource(R.drawable.plan);
                        }
                        // A second tap on the highlighted card clears it; any other card becomes
                        // the new highlight.
                        if (m_SelectedPosition == itemIndex) {
                            m_SelectedView.setBackgroundResource(R.drawable.plan);
                            m_SelectedView = null;
                            m_SelectedPosition = -1;
                        } else {
                            m_SelectedView = view;
                            m_SelectedPosition = itemIndex;
                            view.setBackgroundResource(R.drawable.plan_selected);
                        }
                    }
                    String deviceUuid = m_DeviceKeys[itemIndex];
                    AccountDetailActivity activity = (AccountDetailActivity) m_Listener;
                    // The current device cannot be selected for removal
                    if (deviceUuid.equalsIgnoreCase(VpnSetting.DEVUUID.get())) {
                        DialogActivity.showSimple("Alert ...", "Remove Device",
                                "You cannot detach THIS device from the subscription.", activity);
                    } else if (activity.selectedDeviceIndex == itemIndex) {
                        activity.selectedDeviceIndex = -1;
                        activity.selectedDeviceId = null;
                        activity.deactivateButton.setEnabled(false);
                        activity.doneButton.setEnabled(true);
                    } else {
                        activity.selectedDeviceIndex = itemIndex;
                        activity.selectedDeviceId = deviceUuid;
                        activity.deactivateButton.setEnabled(true);
                        activity.doneButton.setEnabled(false);
                    }
                }
            });
        }
    }

    public DeviceListAdapter(Context context, DeviceList store)
    {
        m_Inflater = LayoutInflater.from(context);
        m_DeviceStore = store;
        // Takes the keys once, in the key set's iteration order; entries added to the store later
        // are neither counted nor shown by this adapter.
        m_DeviceKeys = store.entries.keySet().toArray(new String[m_DeviceStore.entries.size()]);
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = m_Inflater.inflate(R.layout.devicecard, parent, false);
        // New cards start unselected; onBindViewHolder does not change the background.
        view.setBackgroundResource(R.drawable.plan);
        return (new DeviceViewHolder(view));
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position)
    {
        DeviceViewHolder holder = (DeviceViewHolder) viewHolder;
        DeviceInfo deviceInfo = m_DeviceStore.entries.get(m_DeviceKeys[position]);
        // Any exception, such as from an empty manufacturer or a date with no ':', ends the bind
        // at that step and leaves the remaining texts as they were.
        try {
            String manufacturer = deviceInfo.manufacturer;
            // Upper-cases only the first letter, so "samsung" shows as "Samsung".
            holder.m_ManufacturerText.setText(manufacturer == null ? null : manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1));
            holder.m_ModelText.setText(deviceInfo.model);
            // Drops everything from the last ':' on, so "10:42:07" shows as "10:42"; with no ':'
            // lastIndexOf gives -1 and substring throws.
            int index = deviceInfo.createdDate.lastIndexOf(':');
            holder.m_AddedOnText.setText("Added On:  " + deviceInfo.createdDate.substring(0, index));

        } catch (Exception ignore) {}
    }

    @Override
    public final int getItemCount() {
        return (m_DeviceKeys.length);
    }
}
