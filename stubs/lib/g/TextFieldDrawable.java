// Stand-in for the minified androidx text field background: a base drawable with an overlay.
package g;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class TextFieldDrawable extends Drawable {
    public final Drawable base;
    public Drawable overlay;

    public TextFieldDrawable(Drawable base) {
        this.base = base;
    }

    public void drawableStateChanged() {
        int[] state = getState();
        base.setState(state);
        if (overlay != null) {
            overlay.setState(state);
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        base.setBounds(getBounds());
        base.draw(canvas);
        if (overlay != null) {
            overlay.setBounds(getBounds());
            overlay.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        base.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        base.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return base.getOpacity();
    }
}
