// Stand-in for the minified androidx wrapped drawable: draws a child it is the callback of.
package l0;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.background.DrawableCallbackProxy;

public class c_2 extends Drawable {
    public final Drawable child;

    public c_2(Drawable child) {
        this.child = child;
        child.setCallback(new DrawableCallbackProxy(this));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        child.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        child.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        child.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        child.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return child.getOpacity();
    }
}
