/*
 * Shows one flag card per region code and keeps one card highlighted, recording it in
 * selectedHolder and selectedRegion through setSelectedState. Binding highlights the first card
 * unless a later position matches the preselected code. A tap moves the highlight and, when a
 * listener is set and the VPN service exists, turns the code into a RegionItem and, if it differs
 * from the graph state's level, reconnects for the new region through ConnectActivity.
 */
package com.obdator.activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvinia.vpn.service.BaduVPNService;
import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import region.RegionItem;

import app.solver.GraphState;

import java.util.ArrayList;
import java.util.HashMap;

public final class RegionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Flag drawable per region code; onBindViewHolder looks every shown code up here, so each
     * needs an entry.
     */
    public static HashMap<String, Integer> flagResIds = new HashMap<>();

    public static HashMap<String, Integer> connectedResIds = new HashMap<>();

    public ArrayList<String> regions;

    public LayoutInflater inflater;

    public RegionSelectionListener listener = null;

    public RegionViewHolder selectedHolder = null;

    /**
     * Holder bound at position 0, the default highlight that a matching preselected card replaces.
     */
    public RegionViewHolder firstHolder = null;

    public String selectedRegion = null;

    static {
        flagResIds.put(RegionItem.USA.getCode(), R.drawable.flag_usa);
        flagResIds.put(RegionItem.EU.getCode(), R.drawable.flag_eu);
        flagResIds.put(RegionItem.ASEAN.getCode(), R.drawable.flag_asean);

        connectedResIds.put(RegionItem.USA.getCode(), R.drawable.connected_usa);
        connectedResIds.put(RegionItem.EU.getCode(), R.drawable.connected_eu);
        connectedResIds.put(RegionItem.ASEAN.getCode(), R.drawable.connected_asean);
    }

    public interface RegionSelectionListener {
    }

    public final class RegionViewHolder extends RecyclerView.ViewHolder {

        public ImageView flagImage;

        public View itemView;

        public String regionName;

        public RegionViewHolder(@NonNull View itemView)
        {
            super(itemView);

            flagImage = itemView.findViewById(R.id.regionFlagImage);
            this.itemView = itemView;

            // Install click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Clears the old highlight first, since setSelectedState(false) nulls the
                    // adapter's selection, then marks this card.
                    selectedHolder.setSelectedState(false);
                    setSelectedState(true);
                    final RegionAdapter.RegionSelectionListener listener = getOuterAdapter().listener;
                    if (listener != null) {
                        String regionCode = regionName;
                        ConnectActivity activity = (ConnectActivity) listener;
                        VPNApplicationImpl.log.write(Log.INFO, "Selected REGION: " + regionCode);
                        // With no service present the tap only moves the highlight.
                        if (BaduVPNService.stateModel.service() != null) {
                            RegionItem regionItem;
                            try {
                                // A code whose upper-case form names no RegionItem constant makes
                                // valueOf throw, and DEFAULT is used instead.
                                regionItem = RegionItem.valueOf(regionCode.toUpperCase());
                            } catch (RuntimeException ex) {
                                regionItem = RegionItem.DEFAULT;
                            }
                            // On a region change: stop the service, switch the region, reconnect
                            GraphState state = BaduVPNService.stateModel.graphState;
                            // The tunnel and the connect UI are stopped before the region is
                            // switched, and only then is the connect UI started again.
                            if (regionItem != state.getLevel()) {
                                BaduVPNService.stateModel.stopTunnel(false);
                                activity.stopConnect();
                                state.setRegion(regionItem);
                                activity.startConnectDanceUI();
                            }
                        }
                    }
                }
            });
        }

        /**
         * Writes the adapter-wide selection; false clears it no matter which holder calls it.
         */
        public final void setSelectedState(boolean selected) {

            if (selected) {
                itemView.setBackgroundResource(R.drawable.plan_selected);
                selectedHolder = RegionViewHolder.this;
                selectedRegion = regionName;
            }
            else {
                itemView.setBackgroundResource(R.drawable.plan);
                selectedHolder = null;
                selectedRegion = null;
            }
        }

        final RegionAdapter getOuterAdapter() {
            return (RegionAdapter.this);
        }
    }

    public RegionAdapter(Context context, ArrayList<RegionItem> regions, RegionSelectionListener listener, RegionItem selection)
    {
        this.inflater = LayoutInflater.from(context);
        this.regions = new ArrayList<>();
        // Regions are kept as codes in the given order; selection is matched by identity, and if
        // it is not in the list selectedRegion stays null so the first card remains the highlight.
        for (RegionItem regionItem : regions) {
            this.regions.add(regionItem.getCode());
            if (regionItem == selection) {
                selectedRegion = regionItem.getCode();
            }
        }
        this.listener = listener;
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = inflater.inflate(R.layout.regioncard, parent, false);
        view.setBackgroundResource(R.drawable.plan);
        return (new RegionViewHolder(view));
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position)
    {
        RegionViewHolder holder = (RegionViewHolder) viewHolder;
        String item = regions.get(position);
        holder.regionName = item;
        holder.flagImage.setImageResource(flagResIds.get(item));
        if (position == 0) {
            firstHolder = holder;
            // Keeps the constructor's selection, which setSelectedState would overwrite.
            final String selection = selectedRegion;
            holder.setSelectedState(true);
            selectedRegion = selection;
        }
        // With codes usa, eu, asean and eu preselected, position 0 highlights usa while keeping
        // "eu", then position 1 matches, un-highlights usa and highlights eu. When the match is
        // position 0 itself, the same holder is cleared and set again.
        if (regions.get(position).equalsIgnoreCase(selectedRegion)) {
            firstHolder.setSelectedState(false);
            holder.setSelectedState(true);
        }
    }

    @Override
    public final int getItemCount() {
        return regions.size();
    }
}
