package tools.soft.screenrecorder.screen.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.RelativeLayout;

import m1.q_2;

import n1.b_2;

import prefs.AppPrefs;
import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.gallery.MyCreationActivity;
import tools.soft.screenrecorder.screen.service.ChatHeadService;

/**
 * Entry screen. It shows the showcase tutorial until "Pendant_pref" equals 20. After that it
 * either tears down a running recording or opens the gallery and closes.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    RelativeLayout captureLayout, floatingButtonLayout, recordLayout, galleryLayout, settingsLayout;
    /**
     * This is static, so the step survives recreation of the activity within the process. It is
     * never reset, so a repeated tutorial resumes from the last step.
     */
    static int stepIndex = 0;
    private q_2 showcaseView;
    private TextPaint textPaint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chathead_bar3);

        textPaint = new TextPaint();
        textPaint.setColor(getResources().getColor(R.color.red));
        textPaint.setTextSize(50);
        textPaint.setDither(true);

        initViews();

        int currentversion = AppPrefs.getInt(this, "Pendant_pref");

        // 20 is the completion marker written in step 5 of onClick.
        if (currentversion != 20) {
            // tutorial not yet completed
            showTutorial();
        } else if ( RecordActivity.isRecording) {


            // stopRecording also clears this flag, but it is cleared first so the rest of this
            // branch runs with recording treated as stopped.
            RecordActivity.isRecording = false;

            NotificationManager mNotificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.cancel(RecordActivity.requestCode);

            RecordActivity.stopRecording();


            try {
                // Shows the floating bubble again. Adding a view that is already attached throws,
                // and that is swallowed.
                ChatHeadService.windowManager.addView(ChatHeadService.chatHeadView, ChatHeadService.chatHeadParams);
            } catch (Exception e)
            {
            }
        } else {
            startActivityForResult(new Intent(MainActivity.this, MyCreationActivity.class), 111);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
    }

    private void showTutorial() {

        q_2.e_2 builder = new q_2.e_2(this);
        builder.a(n1.a_2.a);
        builder.a(this);
        builder.b();
        builder.a("Click Next to know all functionality of Screen Recorder...");
        builder.a(R.style.CustomShowcaseTheme);
        showcaseView = builder.a();
        showcaseView.setButtonText("Next");
    }

    @Override
    public void onClick(View view) {
        // Each tap moves one step forward and step 5 ends the tutorial. Values above 5 match no
        // case and only increment.
        switch (stepIndex) {
            case 0:
                showcaseView.a(new b_2(floatingButtonLayout), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme1);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("This is Floating Button Of Screen Recorder");
                break;
            case 1:
                showcaseView.a(new b_2(recordLayout), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme2);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("From Here you can start Screen Recording...");
                break;
            case 2:
                showcaseView.a(new b_2(captureLayout), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme3);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("From Here you can start Screen Capturing...");
                break;
            case 3:
                showcaseView.a(new b_2(galleryLayout), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme4);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("You can Show Your All Video and images of Screen Recorder");
                break;
            case 4:
                showcaseView.a(new b_2(settingsLayout), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme5);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("This is Setting of Screen Recorder");
                break;
            case 5:
                showcaseView.e();
                AppPrefs.putInt(MainActivity.this, "Pendant_pref", 20);
                // While a recording runs, the activity stays open instead of opening the gallery.
                if (!RecordActivity.isRecording) {
                    startActivityForResult(new Intent(MainActivity.this, MyCreationActivity.class), 111);
                    finish();
                }
                break;
        }
        stepIndex ++;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

}
