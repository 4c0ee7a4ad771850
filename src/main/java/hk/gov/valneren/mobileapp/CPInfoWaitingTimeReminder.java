/*
 * Shows a reminder screen before the waiting-time table and skips straight to the table when the
 * stored reminder setting is 0. The back, cancel and continue buttons each get their own listener,
 * and the screen is relaunched in onResume when the language has changed.
 */
package hk.gov.valneren.mobileapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class CPInfoWaitingTimeReminder extends BaseActivity
{
  ImageButton btnBack;
  Button btnContinue;
  Button btnCancel;
  CheckBox chkReminder;
  Drawable backButtonDrawable;
    
  private void initViews()
  {
    setContentView(R.layout.cp_info_waitingtime_reminder);
    setTitle(getString(R.string.app_name));
    rootView = (LinearLayout)findViewById(R.id.RootView);
    rootView.setBackgroundDrawable(backgroundDrawable);

    btnBack = (ImageButton)findViewById(R.id.cpWaitTimeReminder_btnBack);
    backButtonDrawable = AppUtils.loadDrawable(R.drawable.btn_back);
    btnBack.setBackgroundDrawable(backButtonDrawable);
    btnContinue = (Button)findViewById(R.id.cpWaitTimeReminder_btnContinue);
    btnCancel = (Button)findViewById(R.id.cpWaitTimeReminder_btnCancel);
    chkReminder = (CheckBox)findViewById(R.id.cpWaitTimeReminder_chkBoxReminder);
    // Sets the checkbox from the stored setting, although the next line hides it from view.
    updateReminderCheckBox(chkReminder);


    chkReminder.setVisibility(View.GONE);
  }

  /**
   * Setting 0 checks the box; setting 1 and any other value leave it unchecked, since case 1 falls
   * through to the same call.
   */
  private void updateReminderCheckBox(CheckBox chkReminder)
  {
    switch (AppUtils.getReminderSetting(this.appContext))
      {
        case 0: // reminder hidden
          chkReminder.setChecked(true);
          break;
        case 1: // reminder shown
          chkReminder.setChecked(false);
        default:
          chkReminder.setChecked(false);
      }
  }

  private void bindListeners()
  {
    btnBack.setOnClickListener(new ReminderBackClickListener(this));
    btnCancel.setOnClickListener(new ReminderCancelClickListener(this));
    btnContinue.setOnClickListener(new ReminderContinueClickListener(this));
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    initViews();
    bindListeners();

    // Skip the reminder when the user chose to hide it
    if (AppUtils.getReminderSetting(this.appContext) == 0)
    {
      startActivity(AppUtils.getWaitingTimeIntent(this.appContext));
      finish();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Only a language change triggers a relaunch; the display setting is not checked here.
    if (this.savedLanguage.equalsIgnoreCase(AppUtils.getLanguage()))
      return;

        Intent intent = new Intent( this, CPInfoWaitingTimeReminder.class );
        relaunch( intent );
    }
}
