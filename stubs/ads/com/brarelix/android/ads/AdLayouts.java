// Stand-in for the ad SDK's AdLayouts: layout params, swap animations and placeholder views.
// Not the real SDK.
package com.brarelix.android.ads;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

final class AdLayouts {

  /** The banner and its ads: the full width, as tall as their content. */
  static final ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
  /** The full screen ad: the whole screen. */
  static final ViewGroup.LayoutParams defaultParams = new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT);
  private static float density = 1f;

  static void prepare(Context context) {
    density = context.getResources().getDisplayMetrics().density;
  }

  static int dpToPx(int dp) {
    return Math.round(dp * density);
  }

  // 0 slides in from the right, 1 from below, 2 fades.
  static Animation getInAnimation(int n) {
    return n == 0 ? slide(1, 0, 0, 0) : n == 1 ? slide(0, 0, 1, 0) : timed(new AlphaAnimation(0f, 1f));
  }

  static Animation getOutAnimation(int n) {
    return n == 0 ? slide(0, -1, 0, 0) : n == 1 ? slide(0, 0, 0, -1) : timed(new AlphaAnimation(1f, 0f));
  }

  private static Animation slide(float fromX, float toX, float fromY, float toY) {
    int s = Animation.RELATIVE_TO_SELF;
    return timed(new TranslateAnimation(s, fromX, s, toX, s, fromY, s, toY));
  }

  private static Animation timed(Animation animation) {
    animation.setDuration(500);
    return animation;
  }

  /** Returns null if the bytes are not an image. */
  static ImageView createAdView(Context context, byte[] bytes, int width, int height) {
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    if(bitmap == null) {
      return null;
    }
    if(width > 0 && height > 0) {
      bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
    ImageView view = new ImageView(context);
    view.setImageBitmap(bitmap);
    return view;
  }

  static boolean isFullScreenFlag(int flags) {
    return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
  }

  /** A red circle, 32dp whatever layout params it is given; the placeholder ads use other colours. */
  static ImageView createCloseButton(Context context) {
    final int size = dpToPx(32);
    ShapeDrawable circle = new ShapeDrawable(new OvalShape());
    circle.getPaint().setColor(Color.RED);
    circle.setIntrinsicWidth(size);
    circle.setIntrinsicHeight(size);
    ImageView button = new ImageView(context) {
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size, size);
      }
    };
    button.setImageDrawable(circle);
    button.setContentDescription("Close");
    return button;
  }
}
