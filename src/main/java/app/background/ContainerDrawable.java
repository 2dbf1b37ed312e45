/*
 * Draws one child of its AnimatedContainerState, picked by the current index, and relays the
 * children's invalidate and schedule calls to its own callback. Alpha and color filter are stored
 * in the state and passed on to the shown child. The intrinsic size is the state's maximum child
 * size, computed lazily. While animating, each draw raises the child's alpha and schedules a
 * NotificationTask about 16 ms later, until the child is opaque.
 */
package app.background;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class ContainerDrawable extends Drawable implements Drawable.Callback {
   public AnimatedContainerState state;
   /**
    * -1 means no child is shown: draw returns at once, and alpha or filter changes reach only the
    * state.
    */
   public int current = -1;
   public boolean animating;
   public int fade;

   public ContainerDrawable() {
      this.state = new AnimatedContainerState(null, this, null);
   }

   public ContainerDrawable(AnimatedContainerState original, Resources res) {
      this.state = new AnimatedContainerState(original, this, res);
   }

   private Drawable currentChild() {
      return this.current >= 0 ? this.state.getChild(this.current) : null;
   }

   public void setAnimating(boolean animating) {
      this.animating = animating;
   }

   @Override
   public void draw(Canvas canvas) {
      Drawable child = this.currentChild();
      if (child == null) {
         return;
      }
      child.setBounds(this.getBounds());
      if (this.animating) {
         // One step of the fade-in per frame: 0 to 255 in 5 frames.
         this.fade = Math.min(255, this.fade + 51);
         child.setAlpha(this.fade);
         if (this.fade < 255) {
            // A kind-0 NotificationTask invalidates this drawable, so the host draws again and the
            // fade takes its next step.
            this.scheduleSelf(new NotificationTask(0, this), SystemClock.uptimeMillis() + 16);
         } else {
            this.animating = false;
            // Resetting fade lets a later setAnimating(true) start again from transparent, while
            // the child keeps alpha 255.
            this.fade = 0;
         }
      }
      child.draw(canvas);
   }

   @Override
   public void setAlpha(int alpha) {
      this.state.alpha = alpha;
      Drawable child = this.currentChild();
      if (child != null) {
         child.setAlpha(alpha);
      }
   }

   @Override
   public void setColorFilter(ColorFilter colorFilter) {
      this.state.colorFilter = colorFilter;
      this.state.hasColorFilter = true;
      Drawable child = this.currentChild();
      if (child != null) {
         child.setColorFilter(colorFilter);
      }
   }

   @Override
   public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
   }

   @Override
   public int getIntrinsicWidth() {
      // Example: children of 10 by 40 and 30 by 20 give an intrinsic size of 30 by 40, with width
      // and height each taken from the largest child in that dimension.
      if (!this.state.hasConstantSize) {
         this.state.rebuildCache();
      }
      return this.state.maximumWidth;
   }

   @Override
   public int getIntrinsicHeight() {
      if (!this.state.hasConstantSize) {
         this.state.rebuildCache();
      }
      return this.state.maximumHeight;
   }

   @Override
   public ConstantState getConstantState() {
      return this.state;
   }

   @Override
   public void invalidateDrawable(Drawable who) {
      this.invalidateSelf();
   }

   @Override
   public void scheduleDrawable(Drawable who, Runnable what, long when) {
      this.scheduleSelf(what, when);
   }

   @Override
   public void unscheduleDrawable(Drawable who, Runnable what) {
      this.unscheduleSelf(what);
   }
}
