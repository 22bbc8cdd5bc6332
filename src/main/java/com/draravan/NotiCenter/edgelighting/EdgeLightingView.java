/*
 * Shows a full-screen overlay that takes no touches and pulses coloured gradient strips along the
 * screen edges for a limited time. show queues a delayed HIDE and an immediate SHOW on a handler
 * bound to the constructor's looper, so all window work runs on that looper's thread. SHOW builds
 * a translucent dialog holding this view the first time, lays out the strips for the current
 * orientation and starts looping alpha animations. HIDE only raises mWillDismiss, and the dialog
 * is closed at the next animation repeat, so the overlay ends at the end of a fade rather than
 * part way through one.
 */
package com.draravan.NotiCenter.edgelighting;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.draravan.NotiCenter.R;
import com.draravan.NotiCenter.utils.Log;

public class EdgeLightingView extends FrameLayout
    implements Animation.AnimationListener {

  private static final String TAG = EdgeLightingView.class.getSimpleName();

  private static final int ANIMATION_DURATION = 700;
  /**
   * Delay before HIDE is handled, counted from the latest show call; 4900 equals seven 700 ms
   * fades.
   */
  private static final int ANIMATION_TOTAL_DURATION = 4900;

  private static final int VISIBLE = View.VISIBLE;
  private static final int GONE = View.GONE;

  private Dialog mDialog;
  private RelativeLayout mRootView;
  private View mLeftView;
  private View mRightView;

  private int mColor = 0x88FFAE00;

  private EdgeLightHandler mEdgeLightHandler;

  private int mOrientation;

  /**
   * Set by the HIDE message and read in onAnimationRepeat, so closing needs both the timeout to
   * have passed and a repeat to arrive.
   */
  private boolean mWillDismiss;

  public EdgeLightingView(Context context, Looper looper) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.edge_wave_light, this);
    mRootView = (RelativeLayout) findViewById(R.id.main_layout);
    mLeftView = findViewById(R.id.left_effect_view);
    mRightView = findViewById(R.id.right_effect_view);

    mEdgeLightHandler = new EdgeLightHandler(looper);
  }

  @Override
  public void onAnimationStart(Animation animation) {

  }

  @Override
  public void onAnimationEnd(Animation animation) {
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
    // dismiss on the next repeat once the timeout has passed
    if (mWillDismiss && mDialog != null) {
      // Cleared before dismissing so the other strip's animation, which shares this listener, does
      // not dismiss again on its own repeat.
      mWillDismiss = false;
      mDialog.dismiss();
    }
  }

  private Drawable makeGradientDrawable(int color, GradientDrawable.Orientation orientation) {
    return new GradientDrawable(orientation, new int[] { 0x00ff0000, color });
  }

  private void innerShow() {
    // The dialog is built once and reused; later shows only refresh the strips and show it again
    // if it was closed.
    if (mDialog == null) {
      mDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
      mDialog.setContentView(this);
      applyWindowAttribute(mDialog.getWindow());
    }

    mOrientation = getContext().getResources().getConfiguration().orientation;
    updateConfiguration();

    // Animations start only when the dialog goes from hidden to shown; a show while visible just
    // recolours the strips, and the rescheduled HIDE extends the display.
    if (!mDialog.isShowing()) {
      mDialog.show();
      mLeftView.startAnimation(createAlphaAnimation());
      mRightView.startAnimation(createAlphaAnimation());
    }
  }

  /**
   * Repeated calls restart the timeout: any pending HIDE is removed and a new one queued 4900 ms
   * out. The flag is cleared so a HIDE already handled does not close the new display.
   */
  public void show(int color) {
    Log.d(TAG, "show color=" + Integer.toHexString(color));
    mColor = color;
    mWillDismiss = false;
    if (mEdgeLightHandler.hasMessages(EdgeLightHandler.HIDE)) {
      mEdgeLightHandler.removeMessages(EdgeLightHandler.HIDE);
    }

    // set timeout
    mEdgeLightHandler.sendEmptyMessageDelayed(EdgeLightHandler.HIDE, ANIMATION_TOTAL_DURATION);
    // SHOW is queued after HIDE but with no delay, so it runs first on the handler's thread.
    mEdgeLightHandler.sendEmptyMessage(EdgeLightHandler.SHOW);
  }

  private void applyWindowAttribute(Window window) {
    // show the window as a toast-type overlay
    window.setType(WindowManager.LayoutParams.TYPE_TOAST);
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT);

    // full screen, laid out over the whole screen, hardware accelerated, translucent status bar
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

    // the overlay takes neither focus nor touches
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    // make the background translucent.
    window.setFormat(PixelFormat.TRANSLUCENT);

    WindowManager.LayoutParams lp = window.getAttributes();
    // no animation for showing and closing
    lp.windowAnimations = 0;
    lp.setTitle("EdgeLightingWindow");
  }

  public void dismiss() {
    if (mDialog != null) {
      mDialog.dismiss();
    }
  }

  private Animation createAlphaAnimation() {
    // REVERSE mode makes each repeat run the other way, so the strips go from 0.9 to 0 and back
    // every 1400 ms, and onAnimationRepeat fires every 700 ms.
    AlphaAnimation animation = new AlphaAnimation(0.9f, 0f);
    animation.setRepeatCount(AlphaAnimation.INFINITE); // infinite
    animation.setRepeatMode(AlphaAnimation.REVERSE); // reverse
    animation.setDuration(ANIMATION_DURATION);
    animation.setAnimationListener(this);
    return animation;
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (mOrientation != newConfig.orientation) {
      mOrientation = newConfig.orientation;

      updateConfiguration();
    }
  }

  private void updateConfiguration() {
    // In landscape the right view becomes a full-width strip along the bottom, with its height
    // taken from edge_lighting_width, and the left view is hidden.
    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      RelativeLayout.LayoutParams rightViewLP =
          (RelativeLayout.LayoutParams) mRightView.getLayoutParams();
      rightViewLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      rightViewLP.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      rightViewLP.width = LayoutParams.MATCH_PARENT;
      rightViewLP.height = (int) getContext().getResources().getDimension(
          R.dimen.edge_lighting_width);
      mRightView.setLayoutParams(rightViewLP);
      mRightView.setBackground(makeGradientDrawable(mColor, GradientDrawable.Orientation.TOP_BOTTOM));

      mLeftView.setVisibility(GONE);
    } else {
      RelativeLayout.LayoutParams rightViewLP =
          (RelativeLayout.LayoutParams) mRightView.getLayoutParams();
      rightViewLP.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      rightViewLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

      rightViewLP.height = LayoutParams.MATCH_PARENT;
      rightViewLP.width = (int) getContext().getResources().getDimension(
          R.dimen.edge_lighting_width);
      mRightView.setLayoutParams(rightViewLP);

      // RIGHT_LEFT and LEFT_RIGHT put mColor on the outer side of each strip, so both glow from
      // the screen edge inward.
      mLeftView.setBackground(makeGradientDrawable(mColor, GradientDrawable.Orientation.RIGHT_LEFT));
      mRightView.setBackground(makeGradientDrawable(mColor, GradientDrawable.Orientation.LEFT_RIGHT));

      mLeftView.setVisibility(VISIBLE);
    }
  }

  private final class EdgeLightHandler extends Handler {

    static final int SHOW = 0;
    static final int HIDE = 1;

    public EdgeLightHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case SHOW:
          innerShow();
          break;
        case HIDE:
          mWillDismiss = true;
          break;
      }
    }
  }
}
