// Stand-in for the app store's update-check result (the real store library can't run here).
package v4;

/**
 * The answer of Billing.fetchReleaseInfo: NEW_RELEASE (2) when the store has a newer version of
 * the app, NO_NEW_RELEASE (1) otherwise.
 */
public class BillingEvent {
    public static final int NO_NEW_RELEASE = 1;
    public static final int NEW_RELEASE = 2;

    private final int status;

    public BillingEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
