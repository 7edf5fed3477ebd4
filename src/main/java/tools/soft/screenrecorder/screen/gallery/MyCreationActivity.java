/*
 * Hosts a tabbed gallery of the user's creations, a switch for the floating ChatHeadService, a
 * native ad card and a first-run guided tour. onCreate inflates the layout, starts the ad load and
 * finds the five views the tour highlights. After the tour has been completed, it instead stops an
 * ongoing recording or reveals the main layout. Only after that do setupViews and setupPager wire
 * up the switch and tabs. The tour advances through onClick using clickStep, and the preference
 * Pendant_pref set to 20 records that the tour has been completed.
 */
package tools.soft.screenrecorder.screen.gallery;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.tabs.TabLayout;

import adapters.CreationPagerAdapter;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import tools.soft.screenrecorder.R;
import tools.soft.screenrecorder.screen.activities.RecordActivity;
import tools.soft.screenrecorder.screen.service.ChatHeadService;
import utils.AppPrefs;

public class MyCreationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so other classes can reach the switch; setupViews reassigns it, so it holds the
     * switch of the most recently created instance.
     */
    public static Switch swService;
    ImageView refresh;
    TabLayout tabLayout;
    ViewPager pager;
    CreationPagerAdapter pagerAdapter;
    boolean serviceRunning;
    RelativeLayout mainIcon;
    RelativeLayout recordMove;
    RelativeLayout captureMove;
    RelativeLayout reviewMove;
    RelativeLayout settingMove;


    /**
     * Every asset view must be registered on adView before setNativeAd at the end, which binds the
     * ad to those views. Headline, body and call to action are always filled in; the other assets
     * are optional and hidden when absent.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        VideoController videoController = nativeAd.getVideoController();

        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        MediaView mediaView = adView.findViewById(R.id.ad_media);
        ImageView mainImageView = adView.findViewById(R.id.ad_image);

        // Without video content, the image view is used instead and the first entry of
        // getImages() is read, so getImages() must then hold at least one entry.
        if (videoController.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);
            NativeAd.Image image = nativeAd.getImages().get(0);
            mainImageView.setImageDrawable(image.getDrawable());
        }

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        if (nativeAd.getIcon() == null) {
            // A missing icon is removed with GONE, while missing price, store, rating and
            // advertiser use INVISIBLE so the layout keeps their space.
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        // getStarRating returns a Double, which is converted to float for the RatingBar when
        // present.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);

    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against each running service the system reports;
        // Integer.MAX_VALUE asks for all of them without a cap.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void setupViews() {
        swService = findViewById(R.id.sw_service);
        pager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tab_layout);
        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the same adapter again makes the pager drop its current pages and build
                // them anew.
                pager.setAdapter(pagerAdapter);
            }
        });

        // The service is stopped and the switch cleared each time the screen is created. This
        // happens before the listener is attached, so setChecked(false) does not trigger it, and
        // the switch and the service start out both off.
        stopService(new Intent(MyCreationActivity.this, ChatHeadService.class));
        swService.setChecked(false);
        swService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                serviceRunning = b;
                if (b) {
                    // Stopping first means checking the switch always starts a fresh service
                    // instance rather than leaving an earlier one running.
                    stopService(new Intent(MyCreationActivity.this, ChatHeadService.class));
                    startService(new Intent(MyCreationActivity.this, ChatHeadService.class));
                } else {
                    // Unchecking only asks to stop the service when the system lists it as
                    // running; any exception from stopService is printed, and the switch stays
                    // unchecked.
                    if (isServiceRunning(ChatHeadService.class)) {
                        try {
                            stopService(new Intent(MyCreationActivity.this, ChatHeadService.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private void setupPager() {
        pagerAdapter = new CreationPagerAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(pagerAdapter);
        // setupWithViewPager already keeps tabs and pages in step; the two listeners below also
        // set the current item on each selection.
        tabLayout.setupWithViewPager(pager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pager.setCurrentItem(position);
            }
        });
    }

    public void loadNativeAd(final LinearLayout linearLayout) {

        // The ad unit id comes from the admob_native_advance string resource.
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.admob_native_advance));

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {

                // Each loaded ad is inflated into a fresh small ad layout, filled in, and replaces
                // whatever the container held, so only the newest ad is shown.
                UnifiedNativeAdView unifiedNativeAdView =
                        (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unit_admob_small, null);
                populateAdView(nativeAd, unifiedNativeAdView);
                linearLayout.removeAllViews();
                linearLayout.addView(unifiedNativeAdView);

            }
        });

        // Default video options are attached so video ads can play in the media view that
        // populateAdView chooses.
        VideoOptions videoOptions = new VideoOptions.Builder().build();

        NativeAdOptions.Builder adOptionsBuilder = new NativeAdOptions.Builder();
        adOptionsBuilder.setVideoOptions(videoOptions);

        builder.withNativeAdOptions(adOptionsBuilder.build());

        // onAdFailedToLoad hides the ad card and logs the code it receives, and onAdLoaded shows
        // the card again. Both look up cv_native_ad, so it must exist in activity_my_creation.
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                ((CardView) findViewById(R.id.cv_native_ad)).setVisibility(View.GONE);
                Log.i("dsityadmobnative", "onAdFailedToLoad: " + i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                ((CardView) findViewById(R.id.cv_native_ad)).setVisibility(View.VISIBLE);
            }
        });

        AdLoader adLoader = builder.build();
        // The request runs asynchronously; results arrive through the listeners registered above.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private ShowcaseView showcaseView;
    private TextPaint textPaint;

    private void setupShowcase() {
        ShowcaseView.Builder spot = new ShowcaseView.Builder(this);
        // With Target.NONE the first screen highlights nothing. Because this activity is the click
        // listener, pressing Next lands in onClick at step 0.
        spot.setTarget(Target.NONE);
        spot.setOnClickListener(this);
        // Pendant_pref is written only at step 5, so a tour dismissed by touching outside it is
        // shown again the next time the screen is created.
        spot.hideOnTouchOutside();
        spot.setContentText("Click Next to know all functionality of Screen Recorder...");
        spot.setStyle(R.style.CustomShowcaseTheme);
        showcaseView = spot.build();
        showcaseView.setButtonText("Next");
    }

    @Override
    public Intent getParentActivityIntent() {
        // finish() closes this activity when Up navigation requests the parent intent, so it does
        // not stay on the back stack below the parent.
        finish();
        return super.getParentActivityIntent();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Each click moves the tutorial on to the next highlighted view.
    @Override
    public void onClick(View view) {
        // Each new screen starts the tour at step 0. Clicks past step 5 only increment it.
        switch (clickStep) {
            // Steps 0 to 4 each point the showcase at one of the five views found in onCreate,
            // with its own style and text.
            case 0:
                showcaseView.setShowcase(new ViewTarget(mainIcon), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme1);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("This is Floating Button Of Screen Recorder");
                break;
            case 1:
                showcaseView.setShowcase(new ViewTarget(recordMove), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme2);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("From Here you can start Screen Recording...");
                break;
            case 2:
                showcaseView.setShowcase(new ViewTarget(captureMove), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme3);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("From Here you can start Screen Capturing...");
                break;
            case 3:
                showcaseView.setShowcase(new ViewTarget(reviewMove), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme4);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("You can Show Your All Video and images of Screen Recorder");
                break;
            case 4:
                showcaseView.setShowcase(new ViewTarget(settingMove), true);
                showcaseView.setStyle(R.style.CustomShowcaseTheme5);
                showcaseView.setButtonText("Got it");
                showcaseView.setContentText("This is Setting of Screen Recorder");
                break;
            case 5:
                // The last step hides the tour and stores 20 in Pendant_pref, the value onCreate
                // checks to skip the tour from then on.
                showcaseView.hide();
                AppPrefs.putInt(MyCreationActivity.this, "Pendant_pref", 20);
                // Unless a recording is running, the main layout is made visible and rl_dm hidden,
                // the same swap onCreate makes when the tour is already done.
                if (!RecordActivity.isRecording) {
                    RelativeLayout mRlMain = findViewById(R.id.rl_main);
                    mRlMain.setVisibility(View.VISIBLE);
                    RelativeLayout mRlDm = findViewById(R.id.rl_dm);
                    mRlDm.setVisibility(View.GONE);
                }
                break;
        }
        clickStep++;
    }

    /**
     * Starts at 0 for each activity instance and is advanced only by onClick.
     */
    int clickStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);

        // The ad load starts early and finishes asynchronously; its listeners look up views in the
        // layout set just above.
        loadNativeAd(findViewById(R.id.native_ad_container));

        textPaint = new TextPaint();
        textPaint.setColor(getResources().getColor(R.color.red));
        textPaint.setTextSize(50);
        textPaint.setDither(true);

        // The five tour targets must be found before any click reaches onClick, which wraps them
        // in ViewTargets.
        mainIcon = findViewById(R.id.main_icon);
        recordMove = findViewById(R.id.record_move);
        captureMove = findViewById(R.id.capture_move);
        reviewMove = findViewById(R.id.review_move);
        settingMove = findViewById(R.id.setting_move);

        // The tutorial is shown until it has been completed once.
        if (AppPrefs.getInt(MyCreationActivity.this, "Pendant_pref") != 20) {
            setupShowcase();
        } else {
            // Once the tour is done, opening this screen while RecordActivity.isRecording is set
            // ends the recording. The flag is cleared, the notification whose id is
            // RecordActivity.requestCode is cancelled, recording stops, and the chat head view is
            // added back to its window. Any exception from addView is caught and ignored, so the
            // screen still opens.
            if (RecordActivity.isRecording) {
                RecordActivity.isRecording = false;
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(RecordActivity.requestCode);
                RecordActivity.stopRecording();
                try {
                    ChatHeadService.windowManager.addView(ChatHeadService.chatHeadView, ChatHeadService.chatHeadParams);
                } catch (Exception e) {
                }
            } else {
                RelativeLayout mRlMain = findViewById(R.id.rl_main);
                mRlMain.setVisibility(View.VISIBLE);
                RelativeLayout mRdDm = findViewById(R.id.rl_dm);
                mRdDm.setVisibility(View.GONE);
            }
        }
        // setupViews must run after the layout is set and before setupPager, which uses the pager
        // and tabLayout that setupViews finds.
        setupViews();
        setupPager();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
