/*
 * Debug screen where a switch chooses between live Wi-Fi measurements and a network variation set
 * by hand. While the switch is off, each analyzer update moves the seek bar to the measured
 * variation. While it is on, the seek bar and the add-network button are enabled, the analyzer
 * runs in simulation mode, and the user's seek bar moves write the variation into the analyzer's
 * state. Every update also goes to the landscape view, and audio playback starts once, in
 * onCreate.
 */
package net.calrelor.wifiangels.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import net.calrelor.wifiangels.R;
import net.calrelor.wifiangels.analysis.WifiAnalyzer;
import net.calrelor.wifiangels.analysis.WifiAnalyzerListener;
import net.calrelor.wifiangels.audio.FmodAudioManager;
import net.calrelor.wifiangels.views.LandscapeView;

public class DebugActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
		View.OnClickListener, WifiAnalyzerListener {

	Switch _switch;
	SeekBar _seekbar;
	Button _button;

	LandscapeView _landscapeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		_switch = (Switch) findViewById(R.id.switch1);
		_switch.setOnCheckedChangeListener(this);
		_seekbar = (SeekBar) findViewById(R.id.seekbar1);
		_seekbar.setOnSeekBarChangeListener(this);
		// The seek bar and button start disabled. Only onCheckedChanged enables them, when manual
		// control is switched on.
		_seekbar.setEnabled(false);

		_button = (Button) findViewById(R.id.info_button);
		_button.setOnClickListener(this);
		_button.setEnabled(false);

		_landscapeView = (LandscapeView) findViewById(R.id.LandscapeView);

		WifiAnalyzer.getInstance().addListener(this);
		WifiAnalyzer.getInstance().init(this);

		FmodAudioManager.getInstance().init(this);
		FmodAudioManager.getInstance().start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from the analyzer singleton so that later updates no longer reach this
		// activity's views.
		WifiAnalyzer.getInstance().removeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, whatever its id, shows this toast.
		Toast.makeText(this, "Unknown action", Toast.LENGTH_SHORT).show();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Scales the variation to the seek bar range and truncates it: a variation of 0.257 with a
	 * maximum of 100 gives progress 25.
	 */
	public void wifiAnalyzerDidUpdate(WifiAnalyzer analyzer) {
		if (_switch.isChecked() == false) {
			_seekbar.setProgress((int) (analyzer.getState().getNetworkVariation() * _seekbar.getMax()));
		}
		_landscapeView.setCurrentWifiState(analyzer.getState());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// One switch drives the view, the manual controls and the analyzer's simulation mode
		// together, so the three stay in step.
		_landscapeView.setManualControl(isChecked);

		_seekbar.setEnabled(isChecked);
		_button.setEnabled(isChecked);

		WifiAnalyzer.getInstance().setSimulationMode(isChecked);

	}

	/**
	 * The float cast avoids integer division: progress 30 of a maximum of 100 gives 0.3 rather
	 * than 0.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		Log.v("SEEKBAR", Integer.toString(progress));

		// setProgress in wifiAnalyzerDidUpdate also fires this callback; only the user's own moves
		// set the variation, so the measured value stays unquantized.
		if (fromUser) WifiAnalyzer.getInstance().getState()
				.setNetworkVariation((float) progress / seekBar.getMax());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Fires the add-network audio event; the button is enabled only while manual control is on.
	 */
	@Override
	public void onClick(View v) {
		Log.v("ADD_NETWORK", "CLICKED!");
		FmodAudioManager.getInstance().callAddNetworkEvent();
	}
}
