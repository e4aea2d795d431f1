/*
 * Grid of fifteen icon buttons on an LCD background, five per row in three rows. The first eight
 * switch the control menu to a settings page. The rest share the app or open social profiles, the
 * developer site, the store page or an ads screen. Each button's tag holds its 1-based position,
 * and one touch listener reads it on ACTION_DOWN to choose the action, dimming the icon until
 * ACTION_UP. Social links try the native app first and fall back to the web page.
 */
package com.dortalix.soundfontpiano;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

public class ShareButtonsPanel extends ViewGroup {
	ImageButton noteButton, tempoButton, pianoKeysButton, volumeButton, reverbButton, echoButton, equalizerButton,
	fxButton, shareButton, facebookButton, twitterButton, instagramButton, websiteButton, rateButton;
	ImageButton giftButton;
	Context context;
	ImageButton[] buttons;

	public ShareButtonsPanel(Context context) {
		super(context);
		this.context = context;
		buttons = new ImageButton[15];

		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new ImageButton(context);
		}

		noteButton = buttons[0];
		tempoButton = buttons[1];
		pianoKeysButton = buttons[2];
		volumeButton = buttons[3];
		reverbButton = buttons[4];
		echoButton = buttons[5];
		equalizerButton = buttons[6];
		fxButton = buttons[7];
		shareButton = buttons[8];
		facebookButton = buttons[9];
		twitterButton = buttons[10];
		instagramButton = buttons[11];
		websiteButton = buttons[12];
		rateButton = buttons[13];
		giftButton = buttons[14];

		this.setBackgroundResource(R.drawable.lcd);

		for (int i = 0; i < buttons.length; i++) {
			// Tags are position+1, so tag 1 is the note button and tag 15 the gift button. The
			// touch listener's cases depend on this order.
			buttons[i].setTag(Integer.valueOf(i + 1));
			buttons[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			buttons[i].setPadding(0, 0, 0, 0);
			buttons[i].setBackgroundColor(Color.argb(0, 0, 0, 0));
			buttons[i].setAlpha(0.8f);
			this.addView(buttons[i]);
		}

		noteButton.setImageResource(R.drawable.note);
		tempoButton.setImageResource(R.drawable.tempo);
		pianoKeysButton.setImageResource(R.drawable.pianokeys);
		volumeButton.setImageResource(R.drawable.volume);
		reverbButton.setImageResource(R.drawable.reverb);
		echoButton.setImageResource( R.drawable.echo);
		equalizerButton.setImageResource(R.drawable.equalizer);
		fxButton.setImageResource( R.drawable.fx);
		shareButton.setImageResource( R.drawable.share);
		facebookButton.setImageResource( R.drawable.facebook);
		twitterButton.setImageResource( R.drawable.twitter);
		instagramButton.setImageResource( R.drawable.instagram);
		websiteButton.setImageResource( R.drawable.website);
		rateButton.setImageResource( R.drawable.rate);
		giftButton.setImageResource( R.drawable.gift);

		// One shared listener serves every button and tells them apart only by tag.
		for (int i = 0; i < buttons.length; i++)
			buttons[i].setOnTouchListener(touchListener);

	}

	private void openInstagram(Context context) {

		Uri uri = Uri.parse("http://instagram.com/_u/example_studio");
		Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
		// Limiting the intent to the Instagram package makes startActivity throw
		// ActivityNotFoundException when that app is missing, which triggers the browser fallback.
		instagramIntent.setPackage("com.instagram.android");

		try {
			context.startActivity(instagramIntent);

		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.instagram.com/example_studio/")));
		}

	}
	public static void openTwitter(Context context) {
		Intent intent = null;
		// getPackageInfo throws NameNotFoundException when the Twitter app is absent, so control
		// jumps to the browser intent.
		try {
			// get the Twitter app if possible
			context.getPackageManager().getPackageInfo("com.twitter.android", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=example_studio"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch (Exception e) {
			// no Twitter app, revert to browser
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_studio"));
		}
		context.startActivity(intent);
	}

	public void openFacebook(Context context) {
		String facewebUrl = "https://www.facebook.com/example.studio";
		String urlToUse = facewebUrl;

		PackageManager packageManager = context.getPackageManager();
		Intent intent = null;
		try {
			// A missing Facebook app throws NameNotFoundException, and the catch opens the web URL
			// still held in urlToUse. Installed versions at or above 3002850 get the faceweb modal
			// link wrapping the page URL; lower versions get the page link.
			int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
			if (versionCode >= 3002850) {
				//open via facebook app
				urlToUse = "fb://facewebmodal/f?href=" + facewebUrl;
			} else {
				urlToUse = "fb://page/" + "example.page";
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			//facebook is not installed. open the browser
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToUse));
			context.startActivity(intent);
			return;
		}

		intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(urlToUse));
		context.startActivity(intent);
	}

	OnTouchListener touchListener = new OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			ImageButton button = (ImageButton) view;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Tags are set in the constructor to 1..15.
				Integer id = (Integer) view.getTag();

				button.setColorFilter(Color.argb(155, 50, 50, 50));

				// Tags 1 to 8 are passed straight to the control menu as the option index.
				// Returning false lets the button keep receiving events, so the later ACTION_UP
				// still clears the dim filter.
				if (id != null && id >= 0 && id <= 8) {
					ControlMenuView.instance.setMenuOption(id);
					return false;
				}

				// Tags 9 to 15 map in order to share, Facebook, Twitter, Instagram, developer
				// site, store page and ads screen.
				switch (id) {
				case 9: {
					MainActivity.shareApp(context);
					break;
				}

				case 10: { // facebook
					openFacebook(context);
					break;
				}

				case 11: { // twitter
					openTwitter(context);
					break;
				}
				case 12: { // instagram
					openInstagram(context);
					break;
				}

				case 13: {
					MainActivity.openDeveloperSite(context);
					break;
				}
				case 14: {
					MainActivity.openStoreApp(context, "com.dortalix.soundfontpiano");
					break;
				}
				case 15: {
					// The ads screen is skipped when no main activity instance is set.
					Activity mainActivity = MainActivity.instance;
					if (mainActivity != null)
						mainActivity.startActivity(new Intent(MainActivity.instance, AdsActivity.class));
					break;
				}

				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// An alpha-0 filter removes the dimming set on ACTION_DOWN.
				button.setColorFilter(Color.argb(0, 185, 185, 185));
			}
			return false;
		}
	};

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Positions are recomputed only when the bounds change.
		if (!changed)
			return;

		int xch = 10;
		int ych = 10;

		int x = xch*5;
		int y = ych*5;
		// Buttons split the width minus 100 px into five columns and the height minus 100 px into
		// three rows, starting 50 px in. For example, a 600x330 panel gives 100x76 buttons.
		int buttonWidth = (r-l-xch*10)/5;
		int buttonHeight = (b-t-ych*10)/3;
		int left = x;
		int rowTop = y;

		for (int i = 0; i < buttons.length; i++) {
			// i/5*5 == i holds at multiples of five, so buttons 5 and 10 start new rows back at
			// the left edge.
			if (i > 0 && i/5*5 == i) {
				rowTop += buttonHeight;
				x = left;
			}

			buttons[i].layout(x, rowTop, x+buttonWidth, rowTop+buttonHeight);
			x += buttonWidth;

		}


	}
}
