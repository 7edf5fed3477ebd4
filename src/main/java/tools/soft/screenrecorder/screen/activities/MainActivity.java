/*
 * Entry screen that picks one of three paths in onCreate: a first-run tutorial, stopping a
 * recording that is in progress, or opening the MyCreationActivity gallery and finishing. The
 * choice rests on the "Pendant_pref" value, where 20 marks the tutorial as done, and on
 * RecordActivity.isRecording. The tutorial is a ShowcaseView whose button clicks arrive in
 * onClick. stepIndex moves it through five highlighted layout views, and the sixth click stores 20
 * and opens the gallery unless a recording is running.
 */
package tools.soft.screenrecorder.screen.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import utils.AppPrefs;
import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.gallery.MyCreationActivity;
import tools.soft.screenrecorder.screen.service.ChatHeadService;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * The views highlighted by the tutorial, one per step. They are found in initViews.
     */
    RelativeLayout captureLayout, floatingButtonLayout, recordLayout, galleryLayout, settingsLayout;
    /** Each new screen starts the tutorial at step 0. */
    int stepIndex = 0;
    private ShowcaseView showcaseView;
    private TextPaint textPaint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chathead_bar3);

        textPaint = new TextPaint();
        textPaint.setColor(getResources().getColor(R.color.red));
        textPaint.setTextSize(50);
        textPaint.setDither(true);

        // Must come before showTutorial, because onClick builds its targets from these fields.
        initViews();

        // Any value other than 20 counts as a tutorial not yet finished.
        int tutorialState = AppPrefs.getInt(this, "Pendant_pref");

        // The tutorial branch comes first, so during the tutorial a running recording is not
        // stopped here.
        if (tutorialState != 20) {
            // tutorial not yet completed
            showTutorial();
        } else if ( RecordActivity.isRecording) {


            // stopRecording also clears this flag; clearing it first means isRecording reads false
            // even if that call ends early.
            RecordActivity.isRecording = false;

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(RecordActivity.requestCode);

            RecordActivity.stopRecording();


            try {
                // Puts back the floating chat head that RecordActivity may have removed. addView
                // throws if the view is already attached, and that case is ignored.
                ChatHeadService.windowManager.addView(ChatHeadService.chatHeadView, ChatHeadService.chatHeadParams);
            } catch (Exception e)
            {
            }
        } else {
            // The activity finishes right after, so this screen is left and the gallery takes
            // over.
            startActivityForResult(new Intent(MainActivity.this, MyCreationActivity.class), 111);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        floatingButtonLayout = findViewById(R.id.main_icon);
        recordLayout = findViewById(R.id.record_move);
        captureLayout = findViewById(R.id.capture_move);
        galleryLayout = findViewById(R.id.review_move);
        settingsLayout = findViewById(R.id.setting_move);
    }

    private void showTutorial() {

        ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
        // Target.NONE makes the first screen highlight nothing. The click listener makes its
        // "Next" button drive onClick.
        builder.setTarget(Target.NONE);
        builder.setOnClickListener(this);
        builder.hideOnTouchOutside();
        builder.setContentText("Click Next to know all functionality of Screen Recorder...");
        builder.setStyle(R.style.CustomShowcaseTheme);
        showcaseView = builder.build();
        showcaseView.setButtonText("Next");
    }

    /**
     * A click while stepIndex is n shows step n: 0 to 4 each highlight one layout, and 5 hides the
     * tutorial. Values of 6 and above match no case and only increment the counter.
     */
    @Override
    public void onClick(View view) {
        switch (stepIndex) {
            case 0:
                showcaseView.setShowcase(new ViewTarget(floatingButtonLayout), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme1);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("This is Floating Button Of Screen Recorder");
                break;
            case 1:
                showcaseView.setShowcase(new ViewTarget(recordLayout), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme2);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("From Here you can start Screen Recording...");
                break;
            case 2:
                showcaseView.setShowcase(new ViewTarget(captureLayout), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme3);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("From Here you can start Screen Capturing...");
                break;
            case 3:
                showcaseView.setShowcase(new ViewTarget(galleryLayout), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme4);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("You can Show Your All Video and images of Screen Recorder");
                break;
            case 4:
                showcaseView.setShowcase(new ViewTarget(settingsLayout), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme5);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("This is Setting of Screen Recorder");
                break;
            // Tutorial done. The view is hidden, and the saved value makes later launches skip the
            // tutorial.
            case 5:
                showcaseView.hide();
                AppPrefs.putInt(MainActivity.this, "Pendant_pref", 20);
                // While a recording is running, this screen stays open rather than going to the
                // gallery.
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
