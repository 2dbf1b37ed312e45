/*
 * Robolectric tests for the drawable container and its state, drawable callback relays, each
 * NotificationTask kind from 0 to 4, a layout subclass and Failure equality. Rec logs every
 * callback call into one flat list, so tests can compare exact call sequences.
 */
package app.background;

import static android.os.Looper.getMainLooper;
import static androidx.lifecycle.Lifecycle.Event.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import app.result.Failure;
import autoscroll.FlingState;
import g.TextFieldDrawable;
import g.m_2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import l0.c_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * Invalidate logs one entry, unschedule logs two and schedule logs three (drawable, runnable,
     * time); these counts decide the indexes that tests read back.
     */
    static class Rec implements Drawable.Callback {
        final List<Object> log = new ArrayList<>();
        public void invalidateDrawable(Drawable d) { log.add(d); }
        public void scheduleDrawable(Drawable d, Runnable r, long w) { log.addAll(asList(d, r, w)); }
        public void unscheduleDrawable(Drawable d, Runnable r) { log.addAll(asList(d, r)); }
    }

    /**
     * Records scroll requests instead of scrolling, and counts ACTION_CANCEL touch events.
     */
    static class RecList extends ListView {
        final List<Integer> dys = new ArrayList<>();
        int cancels;
        RecList(Activity a) { super(a); }
        @Override public void scrollListBy(int y) { dys.add(y); }
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_CANCEL) cancels++;
            return super.onTouchEvent(e);
        }
    }

    static GradientDrawable gd(int w, int h) {
        GradientDrawable g = new GradientDrawable();
        g.setSize(w, h);
        return g;
    }

    /**
     * Adding a child hides it and sets the container as its callback. Children of 10 by 40 and 30
     * by 20 give an intrinsic size of 30 by 40. A copy made without Resources creates child copies
     * only on getChild and keeps childStates until every pending child is made; it also keeps
     * padding and the constant-size flag. A copy made with Resources after a density change keeps
     * neither.
     */
    @Test
    public void containerAddsCopiesLazilyAndSizes() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        ContainerDrawable c = new ContainerDrawable();
        AnimatedContainerState s = c.state;
        GradientDrawable a = gd(10, 40);
        assertEquals(0, s.addChild(a));
        s.addChild(gd(30, 20));
        assertFalse(a.isVisible());
        assertSame(c, a.getCallback());
        assertEquals(30, c.getIntrinsicWidth());
        assertEquals(40, c.getIntrinsicHeight());
        assertEquals(30, s.minimumWidth);
        assertEquals(40, s.minimumHeight);

        s.padding = new Rect(1, 2, 3, 4);
        s.hasPadding = true;
        ContainerDrawable copy = (ContainerDrawable) s.newDrawable();
        AnimatedContainerState cs = copy.state;
        assertNull(cs.children[1]);
        Drawable a2 = cs.getChild(0);
        assertNotSame(a, a2);
        assertSame(copy, a2.getCallback());
        assertEquals(10, a2.getIntrinsicWidth());
        assertNotNull(cs.childStates);
        assertEquals(30, cs.getChild(1).getIntrinsicWidth());
        assertNull(cs.childStates);
        assertEquals(new Rect(1, 2, 3, 4), cs.padding);
        assertTrue(cs.hasConstantSize);
        assertEquals(40, cs.maximumHeight);
        s.targetDensity = 480;
        AnimatedContainerState other = ((ContainerDrawable) s.newDrawable(res)).state;
        assertNull(other.padding);
        assertFalse(other.hasConstantSize);

        // Nine more children take indexes 2 to 10. With eleven children, both the child array and
        // the index table have length 20, and the first child stays the original object.
        for (int i = 2; i < 11; i++) assertEquals(i, s.addChild(new ColorDrawable()));
        assertEquals(20, s.children.length);
        assertEquals(20, s.childIndices.length);
        assertSame(a, s.children[0]);
        // canApplyTheme turns true only once a child tinted with a framework color state list is
        // added. A copy still reports it while that child, at index 11, is not yet created.
        assertFalse(s.canApplyTheme());
        ColorDrawable themed = new ColorDrawable();
        themed.setTintList(res.getColorStateList(res.getIdentifier("btn_colored_background_material", "color", "android"), null));
        s.addChild(themed);
        assertTrue(s.canApplyTheme());
        AnimatedContainerState pending = ((ContainerDrawable) s.newDrawable()).state;
        assertTrue(pending.canApplyTheme());
        assertNull(pending.children[11]);
    }

    /**
     * DrawableCallbackProxy passes calls on to its target and drops those made while target is
     * null, so the schedule at time 5 is not logged. The c_2 wrapper reports itself instead of its
     * child, hence w in each position.
     */
    @Test
    public void callbackProxyKinds() {
        Rec rec = new Rec();
        Runnable r = () -> {};
        ColorDrawable d = new ColorDrawable();
        DrawableCallbackProxy p = new DrawableCallbackProxy();
        d.setCallback(p);
        d.scheduleSelf(r, 5);
        p.target = rec;
        d.invalidateSelf();
        d.scheduleSelf(r, 6);
        d.unscheduleSelf(r);
        assertEquals(asList(d, r, 6L, d, r), rec.log);

        rec.log.clear();
        ColorDrawable child = new ColorDrawable();
        c_2 w = new c_2(child);
        w.setCallback(rec);
        child.invalidateSelf();
        child.scheduleSelf(r, 7);
        child.unscheduleSelf(r);
        assertEquals(asList(w, w, r, 7L, w, r), rec.log);
    }

    /**
     * A kind-0 task invalidates the container, and a draw after it schedules another kind-0 task
     * for the same container, so the task must leave the fade running. The log holds c from the
     * task, then c, the task and a time from scheduleDrawable, so index 2 holds the task.
     */
    @Test
    public void taskAnimatesContainerAndResetsTextField() {
        Rec rec = new Rec();
        ContainerDrawable c = new ContainerDrawable();
        c.state.addChild(new ColorDrawable());
        c.current = 0;
        c.setCallback(rec);
        new NotificationTask(0, c).run();
        assertEquals(asList(c), rec.log);
        c.draw(new Canvas());
        NotificationTask next = (NotificationTask) rec.log.get(2); // scheduled by draw
        assertEquals(0, next.kind);
        assertSame(c, next.target);

        rec.log.clear();
        ColorDrawable base = new ColorDrawable();
        TextFieldDrawable t = new TextFieldDrawable(base);
        t.overlay = new ColorDrawable();
        t.setCallback(rec);
        int[] pressed = {android.R.attr.state_pressed};
        t.setState(pressed);
        // Kind 1 drops the overlay, gives the base drawable the wrapper's pressed state and
        // invalidates the wrapper.
        new NotificationTask(1, t).run();
        assertNull(t.overlay);
        assertArrayEquals(pressed, base.getState());
        assertEquals(asList(t), rec.log);
    }

    /**
     * Kind 2 must not fail without a menu view or without a presenter, and shows the presenter's
     * popup only once both exist.
     */
    @Test
    public void taskShowsOverflowMenuWhenPresent() {
        Activity act = Robolectric.setupActivity(Activity.class);
        Toolbar bar = new Toolbar(act);
        act.setContentView(bar);
        new NotificationTask(2, bar).run();
        bar.mMenuView = new ActionMenuView(act);
        new NotificationTask(2, bar).run();
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        bar.mMenuView.mPresenter = new m_2(bar);
        new NotificationTask(2, bar).run();
        assertSame(bar.mMenuView.mPresenter.popup, ShadowPopupMenu.getLatestPopupMenu());
    }

    /**
     * Kind 3 drives a fling on the list. The first run starts the scroller at the current uptime
     * with no stop time and scrolls by 0. After the clock is moved, the second run scrolls by 24,
     * sends one cancel event because sendCancel is set, and posts a next frame that scrolls again.
     * A stop time ends the fling. Direction -1 ends it too, with no scroll requested.
     */
    @Test
    public void taskScrollsListPerFrameAndStops() {
        Activity act = Robolectric.setupActivity(Activity.class);
        RecList list = new RecList(act);
        String[] items = new String[50];
        Arrays.fill(items, "x");
        list.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, items));
        act.setContentView(list);
        // 1 << 30 is MeasureSpec.EXACTLY, so the list is measured at exactly 400 by 400 pixels.
        list.measure(400 | 1 << 30, 400 | 1 << 30);
        list.layout(0, 0, 400, 400);
        FlingState f = new FlingState();
        f.running = f.start = f.sendCancel = true;
        f.view = f.axis = list;
        f.direction = 1;
        f.scroller.scale = 2;
        NotificationTask task = new NotificationTask(3, f);
        task.run();
        long now = SystemClock.uptimeMillis();
        assertEquals(now, f.scroller.startTime);
        assertEquals(-1, f.scroller.stopTime);
        f.scroller.startTime -= 250;
        f.scroller.lastTime -= 16; // 16 ms at t=.25, scale 2
        task.run();
        assertEquals(asList(0, 24), list.dys);
        assertEquals(1, list.cancels);
        shadowOf(getMainLooper()).runOneTask(); // next frame
        assertTrue(list.dys.size() > 2);

        f.scroller.stopTime = 1;
        task.run();
        assertFalse(f.running);
        f.running = true;
        f.scroller.stopTime = -1;
        f.direction = -1;
        list.dys.clear();
        task.run();
        assertFalse(f.running);
        assertEquals(asList(), list.dys);

        FlingState never = new FlingState();
        never.running = true;
        never.view = never.axis = list;
        never.direction = 1;
        // A state with only running, view, axis and direction set makes the task throw.
        assertThrows(RuntimeException.class, () -> new NotificationTask(3, never).run());
    }

    /**
     * Kind 4 sends ON_PAUSE once nothing is resumed, and ON_STOP once nothing is started and a
     * pause was sent. Trace: resumed 1 sends nothing; resumed 0 with started 1 sends ON_PAUSE;
     * started 0 sends ON_STOP even though resumed is 1 again; clearing mPauseSent with resumed 0
     * sends both again.
     */
    @Test
    public void taskSendsPauseThenStopOnlyWhenDue() {
        ProcessLifecycleOwner o = new ProcessLifecycleOwner();
        List<Object> ev = new ArrayList<>();
        o.mRegistry.addObserver((LifecycleEventObserver) (src, e) -> ev.add(e));
        Runnable t = new NotificationTask(4, o);
        o.mResumedCounter = 1;
        t.run();
        o.mResumedCounter = 0;
        o.mStartedCounter = 1;
        t.run();
        o.mResumedCounter = 1;
        o.mStartedCounter = 0;
        t.run();
        assertTrue(o.mStopSent);
        o.mResumedCounter = 0;
        o.mPauseSent = false;
        t.run();
        assertEquals(asList(ON_PAUSE, ON_STOP, ON_PAUSE, ON_STOP), ev);
    }

    /**
     * Any two instances are equal and share a hash code, so Failure equality can be tested through
     * the cause.
     */
    static class E extends Exception {
        @Override public boolean equals(Object o) { return o instanceof E; }
        @Override public int hashCode() { return 1; }
    }

    @Test
    public void baseLayoutSubclassBuildsOnItsContext() {
        Activity act = Robolectric.setupActivity(Activity.class);
        assertSame(act, new app.layout.BaseConstraintLayout(act) {}.getContext());
    }

    /**
     * Failures are equal when their causes are equal, including two null causes, and a Failure is
     * not equal to its own cause.
     */
    @Test
    public void failureEqualsByCause() {
        Failure f = new Failure(new E());
        assertEquals(f, new Failure(new E()));
        assertEquals(f.hashCode(), new Failure(new E()).hashCode());
        assertNotEquals(f, new Failure(new RuntimeException()));
        assertNotEquals(f, f.cause);
        assertEquals(new Failure(null), new Failure(null));
        assertNotEquals(new Failure(null), f);
        assertNotEquals(f, new Failure(null));
    }
}
