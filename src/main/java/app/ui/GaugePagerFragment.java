/*
 * Shows live Wi-Fi and LTE throughput as text and on round gauges, one fragment per pager page.
 * onCreate reads the page index and subscribes one observer to each network's status in the shared
 * statistics holder. Each update becomes styled rate strings and gauge positions. onCreateView
 * inflates the layout and finds the views the observers write to. updateGauge turns a raw reading
 * into a per-mille position against a scale that both gauges of one network share.
 */
package app.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.billing.NetworkStatsHolder;
import app.vpn2.NetworkType;
import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;
import com.obdator.widgets.RoundGuage;
import app.format.RateFormat;
import state.ConnectionStatus;

public class GaugePagerFragment extends Fragment{
	/**
	 * Index of the first pager page. instanceIndex falls back to it when there are no arguments or
	 * no "instance" key, since getInt then yields 0.
	 */
	public static final int FIRST_INSTANCE = 0;

	public RoundGuage wifiDownloadGauge;
	public RoundGuage wifiUploadGauge;
	public RoundGuage lteDownloadGauge;
	public RoundGuage lteUploadGauge;
	/**
	 * Statistics taken from the application when the fragment is built; statusByNetwork is indexed
	 * by NetworkType ordinal.
	 */
	public NetworkStatsHolder stats = VPNApplicationImpl.networkStats;
	/**
	 * Full-scale values for the Wi-Fi and LTE gauge pairs, replaced by updateGauge when a reading
	 * leaves the range. Starting at 1000, the first reading above 1000 or below 500 sets a fresh
	 * scale.
	 */
	public long wifiScale = 1000;
	public long lteScale = 1000;
	public TextView wifiDownloadText;
	public TextView wifiUploadText;
	public TextView lteDownloadText;
	public TextView lteUploadText;
	public TextView wifiLatencyText;
	public TextView lteLatencyText;
	public int instanceIndex;

	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(getArguments()!=null){
			instanceIndex = getArguments().getInt("instance");
		}
		
		// Writes a Wi-Fi status into the two Wi-Fi rate texts and moves both Wi-Fi gauges; null
		// statuses are skipped.
		Observer<ConnectionStatus> wifiStatusObserver = new Observer<ConnectionStatus>(){
			@Override
			public final void onChanged(ConnectionStatus connectionStatus){
				if(connectionStatus!=null){
					// Set guage text
					SpannableString sDownload = new SpannableString(RateFormat.formatValue(connectionStatus.downloadRate));
					// The number is drawn darker at 1.2 times size, and the unit after it lighter
					// at 0.8 times; the two are joined into one text.
					sDownload.setSpan(new ForegroundColorSpan(Color.rgb(51, 51, 51)), 0, sDownload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sDownload.setSpan(new RelativeSizeSpan(1.2f), 0, sDownload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					SpannableString sbpsDownload = new SpannableString(RateFormat.formatUnit(connectionStatus.downloadRate));
					sbpsDownload.setSpan(new ForegroundColorSpan(Color.rgb(102, 102, 102)), 0, sbpsDownload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sbpsDownload.setSpan(new RelativeSizeSpan(0.8f), 0, sbpsDownload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					SpannableStringBuilder dlBuilder = new SpannableStringBuilder();
					dlBuilder.append(sDownload).append(sbpsDownload);
					wifiDownloadText.setText(dlBuilder);
	
					SpannableString sUpload = new SpannableString(RateFormat.formatValue(connectionStatus.uploadRate));
					sUpload.setSpan(new ForegroundColorSpan(Color.rgb(51, 51, 51)), 0, sUpload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sUpload.setSpan(new RelativeSizeSpan(1.2f), 0, sUpload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					SpannableString sbpsUpload = new SpannableString(RateFormat.formatUnit(connectionStatus.uploadRate));
					sbpsUpload.setSpan(new ForegroundColorSpan(Color.rgb(102, 102, 102)), 0, sbpsUpload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sbpsUpload.setSpan(new RelativeSizeSpan(0.8f), 0, sbpsUpload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					SpannableStringBuilder ulBuilder = new SpannableStringBuilder();
					ulBuilder.append(sUpload).append(sbpsUpload);
					wifiUploadText.setText(ulBuilder);
					
					// No latency is computed, so this field shows dashes.
					wifiLatencyText.setText("---");
	
					// Set gauges positions
					if(connectionStatus.downloadGaugeValue > connectionStatus.uploadGaugeValue){
						// The larger reading goes first with isLargest true, so only it can reset
						// the scale. The smaller reading is then drawn against that same scale,
						// which keeps both gauges comparable and within full range.
						wifiScale = updateGauge(wifiDownloadGauge, wifiScale, connectionStatus.downloadGaugeValue, true);
						wifiScale = updateGauge(wifiUploadGauge, wifiScale, connectionStatus.uploadGaugeValue, false);
					}else{
						wifiScale = updateGauge(wifiUploadGauge, wifiScale, connectionStatus.uploadGaugeValue, true);
						wifiScale = updateGauge(wifiDownloadGauge, wifiScale, connectionStatus.downloadGaugeValue, false);
					}
				}
			}
		};
		
		// Same formatting and gauge logic as the Wi-Fi observer, but writing to the LTE views and
		// lteScale.
		Observer<ConnectionStatus> lteStatusObserver = new Observer<ConnectionStatus>(){
			@Override
			public final void onChanged(ConnectionStatus connectionStatus){
				if(connectionStatus!=null){
					// Set guage text
					SpannableString sDownload = new SpannableString(RateFormat.formatValue(connectionStatus.downloadRate));
					sDownload.setSpan(new ForegroundColorSpan(Color.rgb(51, 51, 51)), 0, sDownload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sDownload.setSpan(new RelativeSizeSpan(1.2f), 0, sDownload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					SpannableString sbpsDownload = new SpannableString(RateFormat.formatUnit(connectionStatus.downloadRate));
					sbpsDownload.setSpan(new ForegroundColorSpan(Color.rgb(102, 102, 102)), 0, sbpsDownload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sbpsDownload.setSpan(new RelativeSizeSpan(0.8f), 0, sbpsDownload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					SpannableStringBuilder dlBuilder = new SpannableStringBuilder();
					dlBuilder.append(sDownload).append(sbpsDownload);
					lteDownloadText.setText(dlBuilder);
	
					SpannableString sUpload = new SpannableString(RateFormat.formatValue(connectionStatus.uploadRate));
					sUpload.setSpan(new ForegroundColorSpan(Color.rgb(51, 51, 51)), 0, sUpload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sUpload.setSpan(new RelativeSizeSpan(1.2f), 0, sUpload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					SpannableString sbpsUpload = new SpannableString(RateFormat.formatUnit(connectionStatus.uploadRate));
					sbpsUpload.setSpan(new ForegroundColorSpan(Color.rgb(102, 102, 102)), 0, sbpsUpload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sbpsUpload.setSpan(new RelativeSizeSpan(0.8f), 0, sbpsUpload.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					SpannableStringBuilder ulBuilder = new SpannableStringBuilder();
					ulBuilder.append(sUpload).append(sbpsUpload);
					lteUploadText.setText(ulBuilder);
					
					lteLatencyText.setText("---");
					
					// Set gauges positions
					if(connectionStatus.downloadGaugeValue > connectionStatus.uploadGaugeValue){
						lteScale = updateGauge(lteDownloadGauge, lteScale, connectionStatus.downloadGaugeValue, true);
						// The return value is not stored here, which changes nothing, since a call
						// with isLargest false returns the scale it was given.
						updateGauge(lteUploadGauge, lteScale, connectionStatus.uploadGaugeValue, false);
					}else{
						lteScale = updateGauge(lteUploadGauge, lteScale, connectionStatus.uploadGaugeValue, true);
						updateGauge(lteDownloadGauge, lteScale, connectionStatus.downloadGaugeValue, false);
					}
				}
			}
		};
		
		// The observers are tied to this fragment's lifecycle but write into views found in
		// onCreateView, so updates must arrive only after the view exists.
		stats.statusByNetwork[NetworkType.WIFI.ordinal()].observe(this, wifiStatusObserver);
		stats.statusByNetwork[NetworkType.LTE.ordinal()].observe(this, lteStatusObserver);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = null;
		Configuration config = this.getResources().getConfiguration();
		// Every branch inflates the same layout, so neither the page index nor the screen height
		// changes the result.
		if(instanceIndex == FIRST_INSTANCE){
			if(config.screenHeightDp <= 620){
				v = inflater.inflate(R.layout.fragment_guage_pager, container, false);
			}else{
				v = inflater.inflate(R.layout.fragment_guage_pager, container, false);
			}
		}else{
			v = inflater.inflate(R.layout.fragment_guage_pager, container, false);
		}
		wifiDownloadText = v.findViewById(R.id.wifiGuageDownloadText);
		wifiUploadText = v.findViewById(R.id.wifiGuageUploadText);
		lteDownloadText = v.findViewById(R.id.lteGuageDownloadText);
		lteUploadText = v.findViewById(R.id.lteGuageUploadText);
		wifiLatencyText = v.findViewById(R.id.wifiLatency);
		lteLatencyText = v.findViewById(R.id.lteLatency);
		wifiDownloadGauge = v.findViewById(R.id.wifiGuageDownload);
		wifiUploadGauge = v.findViewById(R.id.wifiGuageUpload);
		lteDownloadGauge = v.findViewById(R.id.lteGuageDownload);
		lteUploadGauge = v.findViewById(R.id.lteGuageUpload);
		
		return v;
	}

	// Resets scale if necessary
	public final long updateGauge(RoundGuage gauge, long scale, long newValue, boolean isLargest){
		// Only the largest reading rescales, and only when it is above the scale or below half of
		// it. The new scale is one eighth (newValue >> 3) above the reading, but never below
		// 20000. Example: with scale 1000, a reading of 50000 gives a scale of 56250.
		if(isLargest && (newValue > scale || newValue < scale / 2)){
			scale = Math.max(20000, newValue + (newValue >> 3));
		}
		// The position is in thousandths of the scale: 50000 * 1000 / 56250 = 888. A later 20000
		// is under 56250 / 2 = 28125, so the scale becomes 22500 and the position is 888 again. A
		// zero reading resets the scale to 20000 at position 0.
		gauge.setValue((int)(newValue * 1000 / scale));
		return scale;
	}

}
