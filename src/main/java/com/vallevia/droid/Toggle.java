/*
 * Draws an on/off switch by hand and reports itself to accessibility services as a Switch. A click
 * flips the state, slides the thumb with a Tween while the view is attached and then tells the
 * listener; setChecked(boolean) changes the state silently, without animating or notifying. The
 * state and the thumb position (0 to 1) are kept apart, so the drawing follows position while
 * isChecked reports the target state at once. Detaching cancels the slide and snaps position to
 * match the state.
 */
package com.vallevia.droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A small toggle switch drawn directly, reported to accessibility as a Switch.
 */
final class Toggle extends View {

  interface Listener { void changed(Toggle t, boolean on); }

  private boolean on;
  private Listener listener;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF box = new RectF();
  private final Path blob = new Path();

  /** Thumb position: 0 at the off end, 1 at the on end. */
  private float position;
  /** The running slide animation, if any. */
  private Tween slide;

  Toggle(Context c) {
    super(c);
    setClickable(true);
    setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The listener is called after setChecked with the new value; programmatic changes through
        // setChecked(boolean) never reach it.
        boolean next = !on;
        setChecked(next, true);
        if (listener != null) listener.changed(Toggle.this, next);
      }
    });
  }

  void setListener(Listener l) { listener = l; }

  boolean isChecked() { return on; }

  void setChecked(boolean value) { setChecked(value, false); }

  private void setChecked(boolean value, boolean animate) {
    // A running slide is cancelled first, so a new change never races an old tween writing
    // position.
    if (slide != null) { slide.cancel(); slide = null; }
    // The early return needs both the state and a settled thumb. For example, a switch that is
    // already on but halfway through its slide at position 0.6 still jumps to 1.
    if (on == value && position == (value ? 1f : 0f)) return;
    on = value;
    // Without a window token the view is not attached, so it jumps straight to the end position
    // instead of animating.
    if (animate && getWindowToken() != null) {
      // Slide the thumb; the expressive style is slower and settles.
      slide = Tween.ofFloat(position, value ? 1f : 0f);
      slide.setDuration(Shapes.expressive() ? 380 : 170);
      if (Shapes.expressive()) slide.setInterpolator(Motion.SETTLE);
      slide.addUpdateListener(new Tween.Update() {
        public void onUpdate(Tween a) {
          position = (Float) a.getAnimatedValue();
          invalidate();
        }
      });
      slide.start();
    } else {
      position = value ? 1f : 0f;
      invalidate();
    }
  }

  @Override protected void onDetachedFromWindow() {
    // Snapping position here means a view attached again draws its thumb at the right end rather
    // than at a point mid-slide.
    if (slide != null) { slide.cancel(); slide = null; position = on ? 1f : 0f; }
    super.onDetachedFromWindow();
  }

  @Override protected void onMeasure(int ws, int hs) {
    // The size is fixed at 50×48dp and ignores the parent's measure specs.
    setMeasuredDimension(Ui.dp(50), Ui.dp(48));
  }

  @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    info.setClassName("android.widget.Switch");
    info.setCheckable(true);
    info.setChecked(on);
  }

  @Override public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
    super.onInitializeAccessibilityEvent(event);
    event.setClassName("android.widget.Switch");
    event.setChecked(on);
  }

  @Override protected void onDraw(Canvas ca) {
    float w = getWidth(), h = getHeight();
    float track = Ui.dp(24);
    float ty = (h - track) / 2f;
    // Track: the accent hue when on, a quiet neutral when off.
    box.set(Ui.dp(1), ty, w - Ui.dp(1), ty + track);
    float r = box.height() / 2f;
    paint.setStyle(Paint.Style.FILL);
    // A disabled switch shows a faint ink track and no accent fill at any position.
    paint.setColor(isEnabled() ? Theme.color(Theme.WELL) : Ui.alpha(Theme.ink(), 0.15f));
    ca.drawRoundRect(box, r, r, paint);
    // The on fill fades in with the slide, so the track itself animates.
    // Clamped, since the settling motion may overshoot.
    float fill = Motion.clamp(position);
    if (isEnabled() && fill > 0f) {
      paint.setColor(Ui.alpha(Theme.color(Theme.ACCENT), fill));
      ca.drawRoundRect(box, r, r, paint);
    }
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1, Ui.dp(0.7f)));
    paint.setColor(Ui.alpha(Theme.ink(), 0.25f));
    ca.drawRoundRect(box, r, r, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xffffffff);
    // The thumb centre moves across the track's width minus one diameter. With w = 50dp the box is
    // 48dp wide and r = 12dp, so position 0.5 puts the centre at 1 + 12 + 24 × 0.5 = 25dp.
    float cx = box.left + r + (box.width() - 2f * r) * position;
    if (Shapes.expressive()) {
      // The thumb grows as it travels and swells mid-way.
      float size = r - Ui.dp(6) + Ui.dp(4) * fill;
      // The magnitude is 0 at both ends and peaks at 0.16 when fill is 0.5. Dividing the size by 1
      // + magnitude keeps the swollen shape within bounds, and position × π turns the shape as it
      // travels.
      float magnitude = (float) Math.sin(fill * Math.PI) * 0.16f;
      ca.drawPath(Shapes.cookie(blob, cx, box.centerY(), size / (1f + magnitude),
          magnitude, 6, position * Math.PI), paint);
    } else {
      ca.drawCircle(cx, box.centerY(), r - Ui.dp(2), paint);
    }
  }
}
