// Stand-in for the app store's update check (the real store library can't run here). It always
// answers "no new release"; only a test's own call to setReportedStatus makes it report another
// status (2 = a new release is available).
package v4;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Billing {

    private static int reportedStatus = BillingEvent.NO_NEW_RELEASE;

    private Billing(Context context) {
    }

    public static Billing create(Context context) {
        return new Billing(context);
    }

    /**
     * A finished task holding the store's answer; its success listeners run on the main thread.
     */
    public Task<BillingEvent> fetchReleaseInfo() {
        return Tasks.forResult(new BillingEvent(reportedStatus));
    }

    /**
     * For tests only: the status the next checks report.
     */
    public static void setReportedStatus(int status) {
        reportedStatus = status;
    }
}
