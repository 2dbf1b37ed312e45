/*
 * Forwards Drawable.Callback calls in one of two modes chosen by the constructor. With kind 0,
 * invalidation is ignored, and schedule and unschedule requests pass to target as a
 * Drawable.Callback when it is non-null. With kind 1, all three calls become invalidateSelf,
 * scheduleSelf and unscheduleSelf on the c_2 target, and the Drawable argument is dropped.
 */
package app.background;

import android.graphics.drawable.Drawable;

import l0.c_2;

public final class DrawableCallbackProxy implements Drawable.Callback {
   public final int kind;
   /**
    * The no-argument constructor leaves this null; in kind 0 the forwarding calls do nothing until
    * it is assigned.
    */
   public Object target;

   public DrawableCallbackProxy() {
      this.kind = 0;
   }

   public DrawableCallbackProxy(c_2 target) {
      this.kind = 1;
      this.target = target;
   }

   @Override
   public final void invalidateDrawable(Drawable d) {
      switch (this.kind) {
         case 0:
            return;
         default:
            ((c_2)this.target).invalidateSelf();
      }
   }

   @Override
   public final void scheduleDrawable(Drawable d, Runnable what, long when) {
      switch (this.kind) {
         case 0:
            Drawable.Callback callback = (Drawable.Callback)this.target;
            if (callback != null) {
               callback.scheduleDrawable(d, what, when);
            }

            return;
         default:
            ((c_2)this.target).scheduleSelf(what, when);
      }
   }

   @Override
   public final void unscheduleDrawable(Drawable d, Runnable what) {
      switch (this.kind) {
         case 0:
            Drawable.Callback callback = (Drawable.Callback)this.target;
            if (callback != null) {
               callback.unscheduleDrawable(d, what);
            }

            return;
         default:
            ((c_2)this.target).unscheduleSelf(what);
      }
   }
}
