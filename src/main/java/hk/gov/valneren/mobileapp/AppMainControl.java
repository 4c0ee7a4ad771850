/*
 * Builds a screen of a banner logo and four buttons, with youtubeButton's image chosen by language
 * index and display width. onCreate runs initViews, setListeners and resizeViews in that order.
 * resizeViews looks the views up again and rewrites their heights from the display width.
 * initViews also sets the shared AppState.launching flag to false. onResume redirects to a new
 * AppMainControl when the language has changed, and onDestroy detaches the banner drawable from
 * the logo.
 */
package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

	public class AppMainControl extends BaseActivity{
		
		ImageView logoView;
		Button cpInfoButton;
		Button youtubeButton;
		Button infoButton;
		Button settingButton;
		Drawable bannerDrawable;
		Drawable youtubeDrawable;
		int languageCode;
		
		private void initViews()
		{
			//Set Layout View
			setContentView(R.layout.app_main_control);
			setTitle(getString(R.string.app_name));
			int width = getWindowManager().getDefaultDisplay().getWidth();

			// The choice is layered. It starts with the _en image, switches to _ch when
			// getLanguageIndex returns 1 or 2, and for widths under 800 replaces either one with
			// the narrow variant. For example, width 720 with index 0 ends on the less_than_800_en
			// image.
			youtubeDrawable = com
					.loadDrawable(R.drawable.banner_main_control_youtube_en);
			languageCode = com.getLanguageIndex(languageSetting);
			if (languageCode == 1 || languageCode == 2) {
				youtubeDrawable = com
						.loadDrawable(R.drawable.banner_main_control_youtube_ch);
			}
			if (width < 800) {
				if (languageCode == 1 || languageCode == 2) {
					youtubeDrawable = com
							.loadDrawable(R.drawable.banner_main_control_youtube_width_less_than_800_ch);
				} else {
					youtubeDrawable = com
							.loadDrawable(R.drawable.banner_main_control_youtube_width_less_than_800_en);
				}
			}

			rootLayout = (RelativeLayout) findViewById(R.id.RootView);
			rootLayout.setBackgroundDrawable(rootBackground);

			logoView = (ImageView) findViewById(R.id.mainCtrl_imgViewLogo);
			bannerDrawable = com.loadDrawable(R.drawable.banner_main_control2);
			logoView.setBackgroundDrawable(bannerDrawable);

			
			cpInfoButton = (Button) findViewById(R.id.mainCtrl_btnCPInfo);
			
			youtubeButton = (Button) findViewById(R.id.mainCtrl_btnYoutube);
			
			infoButton = (Button) findViewById(R.id.mainCtrl_btnInfo);
			
			settingButton = (Button) findViewById(R.id.mainCtrl_btnSetting);

			youtubeButton.setBackgroundDrawable(youtubeDrawable);

			logoView.requestFocus();
			
			// This static flag is cleared only after the whole layout above has been built.
			AppState.launching = false;
		}

		private void resizeViews()
		{
			// Scale the logo and buttons to the screen width
			int width = getWindowManager().getDefaultDisplay().getWidth();
			logoView = (ImageView) findViewById(R.id.mainCtrl_imgViewLogo);
			cpInfoButton = (Button) findViewById(R.id.mainCtrl_btnCPInfo);
			youtubeButton = (Button) findViewById(R.id.mainCtrl_btnYoutube);
			infoButton = (Button) findViewById(R.id.mainCtrl_btnInfo);
			settingButton = (Button) findViewById(R.id.mainCtrl_btnSetting);
			String buttonString = youtubeButton.getText().toString();
			int stringSize = buttonString.length();
			// Heights are scaled against a 1080px reference width. At width 720 the logo gets
			// 720*690/1080 = 460 and each button 720*180/1080 = 120.
			if (width < 1080) {
								
				int logoHeight = width * 690 / 1080;
				int buttonheight = width * 180 / 1080;
				logoView.getLayoutParams().height = Math.round(logoHeight);
				logoView.requestLayout();
				
				
				cpInfoButton.getLayoutParams().height = Math.round(buttonheight);
				cpInfoButton.requestLayout();
				youtubeButton.getLayoutParams().height = Math.round(buttonheight);
				youtubeButton.requestLayout();
				infoButton.getLayoutParams().height = Math.round(buttonheight);
				infoButton.requestLayout();
				settingButton.getLayoutParams().height = Math.round(buttonheight);
				settingButton.requestLayout();
				
			}
			
			// On 800px wide screens, drop the last two characters of the button text
			if (width == 800 && stringSize > 2) {
				int realButtonStrSize = stringSize -2;
				String realButtonString = buttonString.substring(0, realButtonStrSize);
				youtubeButton.setText(realButtonString);
			}
			
			// These lines run for every width and after the block above, so they replace its
			// heights. At width 720 the logo becomes 720*400/640 = 450 and each button 72000/572 =
			// 125 after integer truncation.
			logoView.getLayoutParams().height = Math.round(width * 400 / 640);
			cpInfoButton.getLayoutParams().height = Math.round(width * 100 / 572);
			youtubeButton.getLayoutParams().height = Math.round(width * 100 / 572);
			infoButton.getLayoutParams().height = Math.round(width * 100 / 572);
			settingButton.getLayoutParams().height = Math.round(width * 100 / 572);
			
		}
		
		private void setListeners() {
			
			cpInfoButton.setOnClickListener(new MainControlCpInfoListener(this));
			youtubeButton.setOnClickListener(new MainControlYoutubeListener(this));
			infoButton.setOnClickListener(new MainControlInfoListener(this));
			settingButton.setOnClickListener(new MainControlSettingListener(this));
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Layout Views & Set Listeners
			initViews();
			setListeners();
			// resizeViews comes last so its heights override those declared in the inflated
			// layout. setListeners must follow initViews because it uses the button fields
			// assigned there.
			resizeViews();
			
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Clears the logo's background and drops this activity's reference to the banner
			// drawable.
			logoView.setBackgroundDrawable(null);
			bannerDrawable = null;
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			// Case-insensitive. Only a differing language hands redirect an Intent for this same
			// class.
			if(!currentLanguage.equalsIgnoreCase(com.getLanguage())){
				redirect(new Intent(this, AppMainControl.class));
			}
		}
	}
