/*
 * A RelativeLayout that holds a pool of ad views inside a ViewAnimator, steps through them with
 * randomly chosen in and out animations, and reports events to an optional status listener. init
 * reads layout attributes under the app's package namespace, then creates the animator and an
 * AdScheduler bound to this view; loadAds starts the scheduler, and window visibility changes
 * pause or resume it. A full-screen image ad is built at most once, on a visibility change while
 * full-screen mode is enabled, because the static fullScreenShown flag is set and never cleared.
 * The ad is laid over the root FrameLayout, closeTimer runs closeTask after the display time, and
 * AdCloseHandler takes the overlay down when it gets message 1.
 */
package com.brarelix.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ADView extends RelativeLayout {

  private static final String TAG = ADView.class.getSimpleName();
  /**
   * This field is static, so every ADView shares it. addAdViews sets it to the last batch size
   * with a floor of 2, and flushView trims the pool once the pool holds more children than this.
   */
  private static int maxAdCount = 10;
  private boolean fadeImage = true;
  private boolean showCloseButton = false;
  private ImageView closeButton;
  private AdStatusListener statusListener;
  ViewAnimator adAnimator;
  private AdScheduler adScheduler;
  //全屏展示
  private static boolean fullScreenShown = false;
                      /**
                       * The container added to the root FrameLayout for the full-screen ad;
                       * AdCloseHandler removes it and sets this field back to null.
                       */
                      View               fullScreenView;
                             /**
                              * Runs closeTask once after the display time. It is cancelled and
                              * nulled both before a new overlay is built and in AdCloseHandler.
                              */
                             Timer              closeTimer;
  private FullScreenAdCloseListener fullScreenCloseListener;
  private TimerTask                 closeTask               = new AdCloseTimerTask(this);

  /**
   * Window flags captured before the full-screen ad. FLAG_FULLSCREEN is added for the ad and
   * cleared afterwards only when these flags show the window was not already full screen.
   */
  int windowFlags;
  Handler          closeHandler = new AdCloseHandler(this);
  /**
   * This field is static and overwritten by each init, so with several ADViews it holds the
   * context of the one initialised last. The full-screen code uses it only when it is an Activity.
   */
  static Context appContext;

  static final Context getAppContext() {
    return appContext;
  }

  public ADView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  public ADView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public ADView(Context context) {
    super(context);
    init(context, null);
  }

  private void init(Context context, AttributeSet attrs) {
    AdLog.i(TAG, "ADView init start");
    appContext = context;
    AdConfig.init(context);
    adAnimator = new ViewAnimator(context);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AdLayouts.fillParams);
    params.gravity = Gravity.CENTER;
    addView(adAnimator, params);
    adScheduler = new AdScheduler(this);

    if(attrs != null) {
      // One attribute that fails to read ends the remaining reads, so the attributes after it keep
      // the values the fields or scheduler already had.
      try {
        // Custom attributes are looked up by a namespace URI built from the package name, and each
        // read has a default; for example freshInterval is 15 when absent.
        String uri = "http://schemas.android.com/apk/res/" + context.getPackageName();
        setBackgroundColor(attrs.getAttributeUnsignedIntValue(uri, "backgroundColor", Color.TRANSPARENT));
        fadeImage = attrs.getAttributeBooleanValue(uri, "fadeImage", true);
        int freshInterval = attrs.getAttributeIntValue(uri, "freshInterval", 15);
        adScheduler.setInterval(freshInterval);
        showCloseButton = attrs.getAttributeBooleanValue(uri, "showCloseButton", false);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    AdLog.i(TAG, "ADView init end");
    setLayoutParams(AdLayouts.fillParams);
    AdLayouts.prepare(getContext());
  }

  public static void setPublishId(String publishId) {
    if(publishId != null) {
      AdConfig.publishId = publishId;
    }
  }

  /**
   * Returns the animator's child count as text, for example "3", or null when there is no
   * animator.
   */
  final String getAdCount() {
    String num = null;
    if(adAnimator != null) {
      num = adAnimator.getChildCount() + "";
    } else {
      AdLog.e(TAG, "广告池view 为空！！！");
    }
    return num;
  }

  final void loadAds() {
    if(adScheduler != null) {
      adScheduler.start();
    }
  }

  final void setCloseButton(final ImageView closeButton) {
    AdLog.i(TAG, "setCloseButton");
    // Wrapped because the previous button may be null or not attached; any exception is ignored.
    try {
      removeView(this.closeButton);
    } catch(Exception e) {
    }
    this.closeButton = closeButton;
    // A null button only removes the previous one. With no animator the button is added without
    // layout rules.
    if(this.closeButton == null) {
      return;
    }
    this.closeButton.setVisibility(View.VISIBLE);
    if(adAnimator == null) {
      addView(this.closeButton);
    } else {
      LayoutParams leftBottomParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Giving the animator id 100 lets the rule below line the button's right edge up with the
      // animator's right edge.
      adAnimator.setId(100);
      leftBottomParams.addRule(RelativeLayout.ALIGN_RIGHT, 100);
      this.closeButton.setBackgroundColor(Color.TRANSPARENT);
      addView(this.closeButton, leftBottomParams);
    }
  }

  final void addAdViews(final AdItemView[] views) {
    AdLog.i(TAG, "addAdView");
    if(adAnimator == null || views == null) {
      AdLog.e(TAG, adAnimator == null ? "广告池view 为空！！！" : "要添加的view不是广告");
      return;
    }
    //keep only the currently displayed ad before adding the new ones
    View current = adAnimator.getCurrentView();
    if(current != null) {
      adAnimator.removeAllViews();
      adAnimator.addView(current);
    }
    // For example, a batch of 5 sets maxAdCount to 5, and a batch of 1 sets it to 2.
    maxAdCount = Math.max(views.length, 2);
    for(int i = 0; i < views.length; i++) {
      AdItemView view = views[i];
      // Null entries in the array are skipped and not attached.
      if(view != null) {
        view.attachTo(this);
        adAnimator.addView(view);
      }
    }
  }

  final void flushView() {
    AdLog.i(TAG, "flushView");
    if(adAnimator != null) {
      // once the pool is larger than maxAdCount, drop the ads before the displayed one
      int count = adAnimator.getChildCount();
      if(count > maxAdCount) {
        // Removes every child before the displayed one, so the displayed ad becomes index 0. For
        // example, with 7 children, maxAdCount 5 and child 4 displayed, children 0 to 3 are
        // dropped, 3 remain and showNext then moves to the old child 5.
        adAnimator.removeViews(0, adAnimator.getDisplayedChild());
        adAnimator.setDisplayedChild(0);
      }
      AdLog.d(TAG, "ad num is " + getAdCount());
      int n = new Random().nextInt();
      // The random value is taken modulo 3 when fadeImage is on and modulo 2 otherwise, so the
      // third in/out animation pair is only used with fading.
      n = Math.abs(n + 1) % (fadeImage ? 3 : 2);
      adAnimator.setInAnimation(AdLayouts.getInAnimation(n));
      adAnimator.setOutAnimation(AdLayouts.getOutAnimation(n));
      // showNext moves to the next child and wraps to the first after the last; the listener is
      // then told the ad was refreshed.
      adAnimator.showNext();
      if(statusListener != null) {
        statusListener.onRefreshAd();
      }
    } else {
      AdLog.e(TAG, "广告池view 为空！！！");
    }
  }

  final void removeAllAds() {
    AdLog.i(TAG, "removeAllADs");
    if(adAnimator != null) {
      adAnimator.removeAllViews();
    } else {
      AdLog.e(TAG, "广告池view 为空！！！");
    }
  }

  final void notifyFail() {
    if(statusListener != null) {
      statusListener.onFail();
    }
  }

  final void notifyClick() {
    if(statusListener != null) {
      statusListener.onClick();
    }
  }

  final void notifyReceiveAd() {
    if(statusListener != null) {
      statusListener.onReceiveAd();
    }
  }

  public int getAdBarHeight() {
    return AdConfig.adBarHeight;
  }

  public int getAdBarWidth() {
    return AdConfig.adBarWidth;
  }

  public String getError() {
    return adScheduler == null ? null : adScheduler.getError();
  }

  public boolean getFadeImage() {
    return fadeImage;
  }

  public int getFreshInterval() {
    // -1 means there is no scheduler to ask.
    return adScheduler == null ? -1 : adScheduler.getInterval();
  }

  public boolean getShowCloseButton() {
    return showCloseButton;
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    AdLog.i(TAG, "onWindowVisibilityChanged");
    // Visible resumes the scheduler, invisible or gone pauses it, and any other value leaves it
    // alone.
    if(visibility == View.VISIBLE) {
      if(adScheduler != null) {
        adScheduler.resume();
      }
    } else if(visibility == View.INVISIBLE || visibility == View.GONE) {
      if(adScheduler != null) {
        adScheduler.pause();
      }
    }

    // fullScreenShown is set before anything is downloaded, so an attempt that fails is not tried
    // again.
    if(AdConfig.fullScreenEnabled && !fullScreenShown) {
      if(!fullScreenShown) {
        fullScreenShown = true;

        if(appContext != null && appContext instanceof Activity) {
          Activity activity = (Activity) appContext;
          windowFlags = activity.getWindow().getAttributes().flags;
        }

        String showUrl = null;
        String reportUrl = null;
        int duration = 0;
        JSONObject config = AdConfig.getFullScreenConfig();
        if(config != null) {
          try {
            // A missing or malformed url, reporturl or showtime stops the reads at that key;
            // duration then stays 0 and is raised to 5 below.
            showUrl = (String) config.get("url");
            reportUrl = config.getString("reporturl");
            duration = Integer.parseInt(config.getString("showtime"));
          } catch(Exception e) {
            e.printStackTrace();
          }
          // Clamps the showtime to 5 to 8 seconds; for example 3 becomes 5 and 12 becomes 8.
          if(duration < 5) duration = 5;
          if(duration > 8) duration = 8;

          if(showUrl != null) {
            byte[] imageBytes = null;
            try {
              imageBytes = AdDownloader.download(appContext, showUrl);
            } catch(IOException e) {
              e.printStackTrace();
            }
            if(imageBytes != null) {
              // Find root view
              ViewParent view = adAnimator;
              // Walks up the parents from the animator until the next parent is this view's root
              // view, which leaves root as that top-level view.
              while(true) {
                if(view.getParent() == getRootView()) {
                  break;
                }
                view = view.getParent();
              }
              View root = (View) view.getParent();
              // Only a FrameLayout root gets the overlay; any other root falls through to the
              // false callback at the end.
              if(root instanceof FrameLayout) {
                // Cancels a timer from an earlier overlay so that two timers never run at once.
                if(closeTimer != null) {
                  closeTimer.cancel();
                  closeTimer.purge();
                  closeTimer = null;
                }

                // Build the full screen ad from the downloaded image
                AdConfig.setFullScreenConfig(config);
                ImageView imageView = AdLayouts.createAdView(getContext(), imageBytes, AdConfig.adWidth, AdConfig.adHeight);
                if(imageView != null) {
                  FrameLayout viewContainer = new FrameLayout(getContext());
                  imageView.setOnTouchListener(new AdTouchListener(this));

                  // Adds FLAG_FULLSCREEN only when the captured flags were not already full
                  // screen. AdCloseHandler uses the same check to decide whether to clear it.
                  if(!AdLayouts.isFullScreenFlag(windowFlags) && appContext instanceof Activity) {
                    Activity activity = (Activity) appContext;
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                  }

                  viewContainer.addView(imageView, AdLayouts.defaultParams);

                  ImageView closeButton = AdLayouts.createCloseButton(getContext());
                  if(closeButton != null) {
                    closeButton.setOnClickListener(new CloseButtonListener(this));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AdLayouts.fillParams);
                    // The close button sits at the top left of the overlay with a 4dp margin on
                    // every side.
                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    int margin = AdLayouts.dpToPx(4);
                    params.setMargins(margin, margin, margin, margin);
                    viewContainer.addView(closeButton, params);
                  }

                  ((FrameLayout) root).addView(viewContainer, AdLayouts.defaultParams);
                  fullScreenView = viewContainer;

                  closeTimer = new Timer();
                  // duration is in seconds; for example, a showtime of 6 schedules closeTask 6000
                  // ms later.
                  closeTimer.schedule(closeTask, duration * 1000);
                  if(fullScreenCloseListener != null) {
                    // On success the listener is called with true here only; the false below is
                    // for an ad that was not shown.
                    fullScreenCloseListener.fullScreenAdClose(true);
                  }
                  // A report is sent only when reporturl is present and not empty.
                  if(reportUrl != null && reportUrl.length() > 0) {
                    AdReporter.report("2", reportUrl);
                  }
                  // Returning here skips the false callback below.
                  return;
                }
              }
            }
          }
        }

        // Reached when the config, url, downloaded image, root type or image view creation fails.
        if(fullScreenCloseListener != null) {
          fullScreenCloseListener.fullScreenAdClose(false);
        }

      }
    }
  }

  public void setAdStatusListener(AdStatusListener listener) {
    statusListener = listener;
  }

  public void setFadeImage(boolean value) {
    fadeImage = value;
  }

  public void setFreshInterval(int seconds) {
    if(adScheduler != null) {
      adScheduler.setInterval(seconds);
    }
  }

  public void setFullScreenAdCloseListener(FullScreenAdCloseListener listener) {
    fullScreenCloseListener = listener;
  }

  public void setShowCloseButton(boolean value) {
    showCloseButton = value;
  }

  public void setStateHander(Handler handler) {
    if(adScheduler != null) {
      adScheduler.setStateHandler(handler);
    }
  }

  public void showFullScreenAd() {
    // Sets full-screen mode through AdConfig before calling the scheduler. The overlay itself is
    // only built in onWindowVisibilityChanged, and only if it has not been shown yet.
    AdConfig.fullScreenEnabled = true;
    if(adScheduler != null) {
      adScheduler.showFullScreen();
    }
  }
}
