// Stand-in for the minified androidx auto-scroll ramp: 0 to 0.5 while running, 0.5 to 1 after stop.
package autoscroll;

public class FlingScroller {
    public long startTime, stopTime, lastTime;
    public int rampUp = 500, stopDelay;
    public float friction, scale;

    public float interpolate(long time) {
        if (stopTime < 0) {
            return clamp((time - startTime) / (float) rampUp) * 0.5f;
        }
        return 0.5f + clamp((time - stopTime) / (float) stopDelay) * 0.5f;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
