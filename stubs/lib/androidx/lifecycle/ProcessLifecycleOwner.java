// Stand-in for androidx ProcessLifecycleOwner: only the members this app uses.
package androidx.lifecycle;

public class ProcessLifecycleOwner implements LifecycleOwner {
    public int mResumedCounter, mStartedCounter;
    public boolean mPauseSent, mStopSent;
    public LifecycleRegistry mRegistry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return mRegistry;
    }
}
