/*
 * Holds the shareable state of a container drawable. Its children are kept either as live
 * Drawables in children or as pending ConstantStates in childStates, keyed by index, alongside
 * cached padding, size, opacity, tint and filter settings. The copy constructor turns each
 * copyable child of another state into a pending entry. getChild or inflateChildStates later turns
 * pending entries into mutated Drawables attached to the owning ContainerDrawable. addChild
 * appends a live child and clears the cached padding, size and constant-state flags, so they must
 * be computed again before use.
 */
package app.background;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import androidx.lifecycle.a0_2;

import v.b_2;

public abstract class ChildDrawableState extends Drawable.ConstantState {
   public int alpha;
   public boolean autoMirrored;
   public boolean autoMirroredTint;
   /**
    * Set as the callback on every child this state adds or creates, so child invalidation and
    * scheduling reach the container.
    */
   public final ContainerDrawable callback;
   public int changingConfigurations;
   public boolean checkedConstantState;
   public boolean checkedPadding;
   public boolean canConstantState;
   public Drawable[] children;
   public int childChangingConfigurations;
   public boolean hasColorFilter;
   public int childCount;
   public ColorFilter colorFilter;
   /**
    * Maps a child index to the ConstantState of a child not yet created; set to null once every
    * pending entry has become a Drawable.
    */
   public SparseArray childStates;
   public int layoutDirection;
   public int minimumWidth;
   public int minimumHeight;
   public int maximumWidth;
   public int maximumHeight;
   public int opticalInset;
   public int opacity;
   public Rect padding;
   public boolean hasPadding;
   public boolean hasOpticalInsets;
   public boolean hasTintList;
   public PorterDuff.Mode tintMode;
   public ColorStateList tintList;
   public boolean hasTintMode;
   public Resources resources;
   public boolean hasConstantSize;
   public boolean mutated;
   public int targetDensity;
   public boolean hasTint;

   public ChildDrawableState(ChildDrawableState original, ContainerDrawable callback, Resources res) {
      this.mutated = false;
      this.hasTint = false;
      this.autoMirrored = true;
      this.alpha = 0;
      this.opacity = 0;
      this.callback = callback;
      int density = 0;
      // Resources passed by the caller win over the original's, so a state copied for other
      // Resources creates its children against those.
      this.resources = res != null ? res : (original != null ? original.resources : null);
      if (original != null) {
         density = original.targetDensity;
      }

      // Density resolves in order: the new Resources' densityDpi, else the original's
      // targetDensity, else DENSITY_DEFAULT (160). For example, an original at 320 copied with
      // null res keeps 320, and one copied with res at 480 gets 480.
      if (res != null) {
         density = res.getDisplayMetrics().densityDpi;
      }

      if (density == 0) {
         density = DisplayMetrics.DENSITY_DEFAULT;
      }

      this.targetDensity = density;
      if (original != null) {
         this.changingConfigurations = original.changingConfigurations;
         this.childChangingConfigurations = original.childChangingConfigurations;
         this.checkedConstantState = true;
         this.canConstantState = true;
         this.mutated = original.mutated;
         this.hasTint = original.hasTint;
         this.autoMirrored = original.autoMirrored;
         this.layoutDirection = original.layoutDirection;
         this.alpha = original.alpha;
         this.opacity = original.opacity;
         this.autoMirroredTint = original.autoMirroredTint;
         this.colorFilter = original.colorFilter;
         this.hasColorFilter = original.hasColorFilter;
         this.tintList = original.tintList;
         this.tintMode = original.tintMode;
         this.hasTintMode = original.hasTintMode;
         this.hasTintList = original.hasTintList;
         // Padding and size are pixel values at the old density, so they are copied only when the
         // density is unchanged. Otherwise hasPadding and hasConstantSize stay false and the
         // values must be computed again.
         if (original.targetDensity == this.targetDensity) {
            if (original.hasPadding) {
               // The Rect is copied rather than shared, so changing one state's padding leaves the
               // other's alone.
               this.padding = original.padding != null ? new Rect(original.padding) : null;
               this.hasPadding = true;
            }

            if (original.hasConstantSize) {
               this.minimumWidth = original.minimumWidth;
               this.minimumHeight = original.minimumHeight;
               this.maximumWidth = original.maximumWidth;
               this.maximumHeight = original.maximumHeight;
               this.hasConstantSize = true;
            }
         }

         if (original.hasOpticalInsets) {
            this.opticalInset = original.opticalInset;
            this.hasOpticalInsets = true;
         }

         if (original.checkedPadding) {
            this.checkedPadding = true;
         }

         // children gets the source's length, but each slot whose child has a ConstantState is
         // left null here, and that state goes into childStates. A child without a ConstantState
         // is shared as the same Drawable instance. Entries still pending in the original carry
         // over through the clone.
         Drawable[] sourceChildren = original.children;
         this.children = new Drawable[sourceChildren.length];
         this.childCount = original.childCount;
         SparseArray sourceChildrenStates = original.childStates;
         this.childStates = sourceChildrenStates != null ? sourceChildrenStates.clone() : new SparseArray(this.childCount);
         int N = this.childCount;

         for(int i = 0; i < N; ++i) {
            Drawable dr = sourceChildren[i];
            if (dr != null) {
               Drawable.ConstantState constantState = dr.getConstantState();
               if (constantState != null) {
                  this.childStates.put(i, constantState);
               } else {
                  this.children[i] = sourceChildren[i];
               }
            }
         }
      } else {
         this.children = new Drawable[10];
         this.childCount = 0;
      }

   }

   public final int addChild(Drawable child) {
      int index = this.childCount;
      // When the array is full it grows by 10 slots. With 10 children in a 10-slot array, both
      // children and the AnimatedContainerState childIndices array become 20 long, which keeps the
      // two arrays the same length.
      if (index >= this.children.length) {
         int size = index + 10;
         AnimatedContainerState cur = (AnimatedContainerState)this;

         Drawable[] newChildren = new Drawable[size];
         Drawable[] children = cur.children;
         if (children != null) {
            System.arraycopy(children, 0, newChildren, 0, index);
         }

         cur.children = newChildren;
         int[][] newIndices = new int[size][];
         System.arraycopy(cur.childIndices, 0, newIndices, 0, index);
         cur.childIndices = newIndices;
      }
      // The child is mutated so its state is not shared with other users of the same resource,
      // then hidden and attached to the container callback before it is stored.
      child.mutate();
      child.setVisible(false, true);
      child.setCallback(this.callback);
      this.children[index] = child;
      this.childCount += 1;
      // The child's changing configurations join the union, and cached optical-inset, padding,
      // size and constant-state results are dropped because they do not yet cover this child.
      this.childChangingConfigurations |= child.getChangingConfigurations();
      this.hasOpticalInsets = false;
      this.checkedPadding = false;
      this.padding = null;
      this.hasPadding = false;
      this.hasConstantSize = false;
      this.checkedConstantState = false;
      return index;
   }

   @Override
   public final boolean canApplyTheme() {
      int N = this.childCount;
      Drawable[] children = this.children;

      // Scans the first childCount slots. A live child is checked through b_2.b, and a
      // still-pending slot through its ConstantState; the first true answer wins. With no children
      // the result is false.
      for(int i = 0; i < N; ++i) {
         Drawable child = children[i];
         if (child != null) {
            if (b_2.b(child)) {
               return true;
            }
         } else {
            Drawable.ConstantState entry = (Drawable.ConstantState)this.childStates.get(i);
            if (entry != null && entry.canApplyTheme()) {
               return true;
            }
         }
      }

      return false;
   }

   public abstract void rebuildCache();

   /**
    * Pending states are inflated first because the loop reads sizes from live Drawables. Maxima
    * start at -1 and minima at 0, so with no children the intrinsic size is -1 by -1. Each
    * dimension keeps the largest child value: widths 24 and 48 give maximumWidth 48.
    */
   public final void computeConstantSize() {
      this.hasConstantSize = true;
      this.inflateChildStates();
      int N = this.childCount;
      Drawable[] children = this.children;
      this.maximumHeight = -1;
      this.maximumWidth = -1;
      this.minimumHeight = 0;
      this.minimumWidth = 0;

      for(int i = 0; i < N; ++i) {
         Drawable dr = children[i];
         int s = dr.getIntrinsicWidth();
         if (s > this.maximumWidth) {
            this.maximumWidth = s;
         }

         s = dr.getIntrinsicHeight();
         if (s > this.maximumHeight) {
            this.maximumHeight = s;
         }

         s = dr.getMinimumWidth();
         if (s > this.minimumWidth) {
            this.minimumWidth = s;
         }

         s = dr.getMinimumHeight();
         if (s > this.minimumHeight) {
            this.minimumHeight = s;
         }
      }

   }

   /**
    * Returns the live child if there is one. Otherwise it builds the child from its pending
    * ConstantState with this state's resources, passes layoutDirection to a0_2.u0 on API 23 and
    * up, mutates it, sets the callback and caches it, so later calls return the same instance.
    * Returns null when the index has neither.
    */
   public final Drawable getChild(int index) {
      Drawable result = this.children[index];
      if (result != null) {
         return result;
      } else {
         SparseArray childStates = this.childStates;
         int keyIndex;
         if (childStates != null) {
            keyIndex = childStates.indexOfKey(index);
            if (keyIndex >= 0) {
               result = ((Drawable.ConstantState)this.childStates.valueAt(keyIndex)).newDrawable(this.resources);
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                  a0_2.u0(result, this.layoutDirection);
               }

               result = result.mutate();
               result.setCallback(this.callback);
               this.children[index] = result;
               // Removing the used entry, and nulling the map once it is empty, lets later lookups
               // and inflateChildStates skip the map entirely.
               this.childStates.removeAt(keyIndex);
               if (this.childStates.size() == 0) {
                  this.childStates = null;
               }

               return result;
            }
         }

         return null;
      }
   }

   @Override
   public final int getChangingConfigurations() {
      return this.changingConfigurations | this.childChangingConfigurations;
   }

   /**
    * Creates every pending child at once with the same steps as getChild, then drops the whole
    * map; a second call does nothing unless childStates is set again.
    */
   public final void inflateChildStates() {
      if (this.childStates != null) {
         int N = this.childStates.size();

         for(int i = 0; i < N; ++i) {
            int keyIndex = this.childStates.keyAt(i);
            Drawable.ConstantState state = (Drawable.ConstantState)this.childStates.valueAt(i);
            Drawable[] children = this.children;
            Resources res = this.resources;
            Drawable dr = state.newDrawable(res);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               a0_2.u0(dr, this.layoutDirection);
            }

            dr = dr.mutate();
            dr.setCallback(this.callback);
            children[keyIndex] = dr;
         }
         this.childStates = null;
      }

   }
}
