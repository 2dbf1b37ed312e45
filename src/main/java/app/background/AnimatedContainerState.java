/*
 * Constant state behind ContainerDrawable: it extends ChildDrawableState with a table of int
 * arrays, one slot per child, and each new ContainerDrawable it makes builds its own state from
 * this one.
 */
package app.background;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class AnimatedContainerState extends ChildDrawableState {
   public int[][] childIndices;

   public AnimatedContainerState(AnimatedContainerState original, ContainerDrawable callback, Resources res) {
      super(original, callback, res);
      // clone() copies only the outer array, so the inner arrays stay shared between a state and
      // its copies.
      this.childIndices = original != null ? original.childIndices.clone() : new int[this.children.length][];
   }

   @Override
   public void rebuildCache() {
      this.computeConstantSize();
   }

   @Override
   public Drawable newDrawable() {
      return new ContainerDrawable(this, null);
   }

   @Override
   public Drawable newDrawable(Resources res) {
      return new ContainerDrawable(this, res);
   }
}
