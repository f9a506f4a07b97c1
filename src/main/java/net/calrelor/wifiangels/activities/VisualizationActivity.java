/*
 * Main screen: hosts the visualization view and listens to both the Wi-Fi analyzer and the
 * visualizer. On first launch, or when chosen from the menu, it runs a five-step intro slideshow.
 * Each slide feeds a simulated Wi-Fi state to the analyzer, and the last one hands control back to
 * live data. The slideshow, the colofon and the no-Wi-Fi message share one text view and one
 * tappable overlay. The showingSlideShow and colofonShown flags keep live analyzer updates from
 * overwriting an overlay. When the visualizer enters single view, the voice's details are shown in
 * a second text view.
 */
package net.calrelor.wifiangels.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import net.calrelor.wifiangels.R;
import net.calrelor.wifiangels.Wifizer;
import net.calrelor.wifiangels.analysis.WifiAnalyzer;
import net.calrelor.wifiangels.analysis.WifiAnalyzerListener;
import net.calrelor.wifiangels.analysis.WifiState;
import net.calrelor.wifiangels.audio.FmodAudioManager;
import net.calrelor.wifiangels.main.Global;
import net.calrelor.wifiangels.math.Vector2f;
import net.calrelor.wifiangels.views.VisualizationView;
import net.calrelor.wifiangels.visualizer.VisualizerListener;
import net.calrelor.wifiangels.visualizer.VisualizerState;
import net.calrelor.wifiangels.visualizer.Voice;

public class VisualizationActivity extends Activity implements
		WifiAnalyzerListener, VisualizerListener {

	private VisualizationView mVisualizerView;
	/**
	 * Slide counter: startSlideShow sets it to 0 and nextSlide increments it before the switch, so
	 * the first slide shown is 1. Values above 5 match no case, so extra taps do nothing.
	 */
	private int slideIndex = 0;
	/**
	 * True from startSlideShow until slide 5. While set, it hides the options menu and makes
	 * wifiAnalyzerDidUpdate return early.
	 */
	private boolean showingSlideShow = false;
	/**
	 * True while the colofon text is up. The overlay's click handler clears it, and so does
	 * startSlideShow.
	 */
	private boolean colofonShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((Wifizer) getApplication()).initTracking();
		Crashlytics.start(this);

		setContentView(R.layout.visualization_screen);
		// Must follow setContentView, because init looks up views from that layout.
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		WifiAnalyzer.getInstance().removeListener(this);

		// Terminate the whole process when the activity is destroyed
		finish();
		// Ends the whole process, so the next launch starts with fresh singleton state in the
		// analyzer and the audio manager.
		System.exit(0);
	}

	private void init() {
		final ScrollView scrollView = (ScrollView) findViewById(R.id.ScrollView);
		mVisualizerView = (VisualizationView) findViewById(R.id.VisualizationView);
		mVisualizerView.setScrollView(scrollView);
		// Registers for state changes so that single-view voice details can be shown and hidden.
		mVisualizerView.getVisualizer().addListener(this);

		WifiAnalyzer.getInstance().addListener(this);
		WifiAnalyzer.getInstance().init(this);

		FmodAudioManager.getInstance().init(this);
		FmodAudioManager.getInstance().start();

		TextView introText = ((TextView) findViewById(R.id.IntroTextView));
		// One font is loaded from assets and shared by the intro text and the voice info text.
		Typeface type = Typeface.createFromAsset(getAssets(),
				Global.DEFAULT_FONT);
		introText.setTypeface(type);
		TextView voiceText = ((TextView) findViewById(R.id.SingleVoiceInfo));
		voiceText.setTypeface(type);

		ImageButton infoButton = (ImageButton)findViewById(R.id.InfoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		final ImageButton muteButton = (ImageButton) findViewById(R.id.MuteButton);
		muteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The icon follows the state after the toggle: paused shows ic_mute, playing shows
				// ic_umute.
				FmodAudioManager.getInstance().togglePause();
				if (FmodAudioManager.getInstance().isPaused()) {
					muteButton.setImageResource(R.drawable.ic_mute);
				} else {
					muteButton.setImageResource(R.drawable.ic_umute);
				}
			}
		});

		// Show slide show ONLY the first launch
		SharedPreferences preferences = getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		// The default of false makes a missing key count as a first launch. The flag is written
		// right after the slideshow starts. commit writes synchronously.
		if (preferences.getBoolean("FirstLaunch", false) == false) {
			startSlideShow();

			// save the first run
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("FirstLaunch", true);

			// Commit the edits!
			editor.commit();
		}
	}

	public void showColofon() {
		mVisualizerView.resetView();

		colofonShown = true;
		TextView introText = ((TextView) findViewById(R.id.IntroTextView));
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
		// The text fades in over one second. setAlpha(1) undoes any alpha left on the view.
		fadeInAnimation.setDuration(1000);
		introText.setVisibility(View.VISIBLE);
		introText.setAlpha(1f);
		introText.startAnimation(fadeInAnimation);
		introText.setText(Html.fromHtml(getString(R.string.colofon),
				new ImageGetter(), null));
		
		View interfaceView = findViewById(R.id.InterfaceView);
		// Setting a click listener makes the overlay clickable. The handler turns that off again
		// after hiding the text, so the overlay stops taking taps.
		interfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.IntroTextView)).setVisibility(View.INVISIBLE);
				colofonShown = false;
				View interfaceView = findViewById(R.id.InterfaceView);
				interfaceView.setClickable(false);
			}
		});
	}

	public void startSlideShow() {
		showingSlideShow = true;
		colofonShown = false;
		mVisualizerView.resetView();
		// Simulation is on for the whole slideshow, so the visualization follows the scripted
		// states rather than real scans.
		WifiAnalyzer.getInstance().setSimulationMode(true);
		WifiAnalyzer.getInstance().setSimulatedState(
				WifiState.simulatedState(1, 0));

		TextView introText = ((TextView) findViewById(R.id.IntroTextView));
		introText.setVisibility(View.VISIBLE);
		
		ImageButton infoButton = (ImageButton)findViewById(R.id.InfoButton);
		// The info button is hidden and onPrepareOptionsMenu returns false, so the menu cannot
		// interrupt the slideshow. Slide 5's fade-out shows the button again.
		infoButton.setVisibility(View.INVISIBLE);

		View interfaceView = findViewById(R.id.InterfaceView);
		// Replaces any colofon handler: each tap on the overlay now advances one slide.
		interfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextSlide();
			}
		});

		// Resetting here lets the menu restart the slideshow from slide 1, even partway through.
		slideIndex = 0;
		nextSlide();
	}

	public void nextSlide() {
		slideIndex++;

		TextView introText = ((TextView) findViewById(R.id.IntroTextView));

		// Slides 1 to 4 each set their text and a simulated state. Slide 5 ends the slideshow.
		switch (slideIndex) {
		case 1:
			introText.setText(Html.fromHtml(getString(R.string.intro_1),
					new ImageGetter(), null));
			WifiAnalyzer.getInstance().setSimulatedState(
					WifiState.simulatedState(0, 0));
			break;
		case 2:
			introText.setText(Html.fromHtml(getString(R.string.intro_2),
					new ImageGetter(), null));
			WifiAnalyzer.getInstance().setSimulatedState(
					WifiState.simulatedState(1, 0));
			break;
		case 3:
			introText.setText(Html.fromHtml(getString(R.string.intro_3),
					new ImageGetter(), null));
			WifiAnalyzer.getInstance().setSimulatedState(
					WifiState.simulatedState(20, 20));
			break;
		case 4:
			introText.setText(Html.fromHtml(getString(R.string.intro_4),
					new ImageGetter(), null));
			WifiAnalyzer.getInstance().setSimulatedState(
					WifiState.simulatedState(20, 200));
			break;
		case 5:
			introText.setText(Html.fromHtml(getString(R.string.intro_5),
					new ImageGetter(), null));
			// Simulation is switched off and the flag cleared before the fade, so live analyzer
			// updates resume straight away.
			WifiAnalyzer.getInstance().setSimulationMode(false);
			showingSlideShow = false;

			// Fade out the last slide and restore the interface afterwards
			Animation fadeOutAnimation = new AlphaAnimation(1f, 0f);
			fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
			// The text stays fully visible for 3 seconds, then fades out over 1 second; the
			// cleanup below runs after about 4 seconds.
			fadeOutAnimation.setStartOffset(3000);
			fadeOutAnimation.setDuration(1000);

			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					TextView introText = ((TextView) findViewById(R.id.IntroTextView));
					introText.setVisibility(View.INVISIBLE);
					// Alpha is set back to 1 so the next overlay starts fully opaque.
					introText.setAlpha(1f);

					View interfaceView = findViewById(R.id.InterfaceView);
					// Makes the overlay stop taking taps, so they no longer call nextSlide.
					interfaceView.setClickable(false);
					
					ImageButton infoButton = (ImageButton)findViewById(R.id.InfoButton);
					infoButton.setVisibility(View.VISIBLE);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});

			introText.startAnimation(fadeOutAnimation);
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Gives the visualizer the horizontal center and top edge of the voice info text on
		// screen. For a view at x 100 that is 300 wide, x becomes 250. Runs on every focus change,
		// whether focus is gained or lost.
		TextView singleVoiceView = (TextView) findViewById(R.id.SingleVoiceInfo);
		int[] location = new int[2];
		singleVoiceView.getLocationOnScreen(location);
		location[0] = location[0] + singleVoiceView.getWidth() / 2;
		mVisualizerView.setSingleVoicePosition(new Vector2f(location[0],
				location[1]));
	}

	public void wifiAnalyzerDidUpdate(WifiAnalyzer analyzer) {

		// An overlay owns the intro text, so live updates must not replace it.
		if (showingSlideShow || colofonShown) {
			return;
		}

		WifiState state = analyzer.getState();

		// An empty network list shows the no-Wi-Fi message. Any network found hides the intro
		// text.
		boolean givenInformationIsAboutWifi = state.getNetworks().size() != 0;

		if (givenInformationIsAboutWifi == false) {
			TextView introText = ((TextView) findViewById(R.id.IntroTextView));
			introText.setVisibility(View.VISIBLE);
			introText.setText(Html.fromHtml(getString(R.string.no_wifi_angles)));
		} else {
			((TextView) findViewById(R.id.IntroTextView))
					.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false suppresses the menu while the slideshow runs.
		return !showingSlideShow;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_about:
			((Wifizer) getApplication()).trackEvent("Menu - About");
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.app-maker.example/about"));
			startActivity(browserIntent);
			break;
		case R.id.action_colofon:
			((Wifizer) getApplication()).trackEvent("Menu - Colofon");
			showColofon();
			break;
		case R.id.action_slideshow:
			((Wifizer) getApplication()).trackEvent("Menu - Intro");
			startSlideShow();
			break;
		default:
			Toast.makeText(this, "Unknown action", Toast.LENGTH_SHORT).show();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Resolves the src of each img tag in the HTML strings to a drawable. It looks in the app's
	 * package first and falls back to the system android package. If neither has the resource it
	 * returns null, and Html then draws no image. Bounds are set to the intrinsic size because a
	 * drawable with empty bounds draws nothing.
	 */
	private class ImageGetter implements Html.ImageGetter {

		public Drawable getDrawable(String source) {
			int id = getResources().getIdentifier(source, "drawable",
					getPackageName());

			if (id == 0) {
				// the drawable resource wasn't found in our package, maybe it
				// is a stock android drawable?
				id = getResources().getIdentifier(source, "drawable", "android");
			}

			if (id == 0) {
				// prevent a crash if the resource still can't be found
				return null;
			} else {
				Drawable d = getResources().getDrawable(id);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			}
		}
	}

	public void visualizerStateDidChange(VisualizerState state, Voice voice) {

		// Single view with a voice fills in and fades in the info text over 2 seconds. Single view
		// with a null voice leaves the text as it is. Any other state hides it.
		if (state == VisualizerState.SINGLE_VIEW) {
			if (voice != null) {
				this.singleVoiceDidChange(voice);

				TextView singleVoiceText = ((TextView) findViewById(R.id.SingleVoiceInfo));

				AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
				fadeInAnimation.setDuration(2000);
				singleVoiceText.setVisibility(View.VISIBLE);
				singleVoiceText.setAlpha(1f);
				singleVoiceText.startAnimation(fadeInAnimation);
			}
		} else {
			((TextView) findViewById(R.id.SingleVoiceInfo))
					.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void singleVoiceDidChange(Voice voice) {
		TextView singleVoiceText = ((TextView) findViewById(R.id.SingleVoiceInfo));
		// Builds HTML: the name in bold, a blank line, then intensity as a truncated percentage
		// (0.876 gives 87%), time in range and encryption as the voice returns them.
		String infoText = "<b>" + voice.getName() + "</b>";
		infoText = infoText + "<br />";
		infoText = infoText + "<br>Aura strength: "
				+ Integer.toString((int) (voice.getIntensity()*100)) + "%";
		infoText = infoText + "<br>Time in Range: " + voice.getDelayedTime();
		infoText = infoText + "<br>Encryption: " + voice.getEncryption();
		singleVoiceText.setText(Html.fromHtml(infoText, new ImageGetter(),
				null));
	}
}
