package billing;

/**
 * Stand-in for the in-app billing service, which this app cannot reach here. It always answers
 * "not unlocked"; only a test's own call to setUnlockedForTest changes that.
 */
public final class BillingService {
    private boolean unlocked;

    public boolean isUnlocked() {
        return unlocked;
    }

    /** For tests only. */
    public void setUnlockedForTest(boolean unlocked) {
        this.unlocked = unlocked;
    }
}
