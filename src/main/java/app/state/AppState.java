/*
 * Process-wide singleton that holds session data as public fields shared by all screens. Besides
 * holding them, it finds a saved payment or a center by id, and returns the centers sorted by
 * distance from a location.
 */
package app.state;

import android.app.Activity;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.booking.Center;
import app.booking.Payment;
import app.booking.User;

/**
 * What the app holds while it runs: the logged-in user, the centers read from the server, the
 * center the user chose, the push token, and the activity in front.
 */
public class AppState {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AppState instance;

    public User user;
    public ArrayList<Center> centers;
    public Center selectedCenter;
    public String deviceToken;
    public boolean resumed;
    public Activity activity;

    /**
     * centers starts empty, never null, when the singleton is built.
     */
    private AppState() {
        centers = new ArrayList<>();
    }

    /**
     * synchronized, so two threads calling at once cannot create two instances.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * One of the user's saved payments by its id, or null when the user has none with that id.
     */
    public Payment findPayment(String id) {
        if (user == null || user.payments == null) {
            return null;
        }
        for (Object item : user.payments) {
            Payment payment = (Payment) item;
            // A null id never matches, because equals on a non-null paymentId returns false for
            // null.
            if (payment.paymentId != null && payment.paymentId.equals(id)) {
                return payment;
            }
        }
        return null;
    }

    public Center getCenterById(int id) {
        if (centers == null) {
            return null;
        }
        for (Center center : centers) {
            try {
                // centerId is text: "12" matches 12, while "A1" or null throw
                // NumberFormatException and that center is skipped.
                if (Integer.parseInt(center.centerId) == id) {
                    return center;
                }
            } catch (NumberFormatException e) {
                // a center without a numeric id cannot match
            }
        }
        return null;
    }

    /**
     * The name of the center with that id, or "" when no loaded center has it.
     */
    public String getCenterName(int id) {
        Center center = getCenterById(id);
        return center != null ? center.name : "";
    }

    /**
     * The loaded centers, nearest to the location first.
     */
    public ArrayList<Center> getCentersNear(Location location) {
        return getCentersByDistance(location);
    }

    /**
     * A copy of the loaded centers ordered by their distance to the location, nearest first.
     */
    public ArrayList<Center> getCentersByDistance(final Location location) {
        // Sorting a copy leaves centers in its load order.
        ArrayList<Center> sorted = new ArrayList<>();
        if (centers != null) {
            sorted.addAll(centers);
        }
        Collections.sort(sorted, new Comparator<Center>() {
            @Override
            public int compare(Center a, Center b) {
                // Sorted ascending by meters: centers 300 m and 50 m away come out with the 50 m
                // one first.
                return Float.compare(distanceTo(location, a), distanceTo(location, b));
            }
        });
        return sorted;
    }

    private static float distanceTo(Location location, Center center) {
        float[] results = new float[1];
        // distanceBetween writes the distance in meters into results[0]; one slot is enough
        // because no bearings are read.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                center.latitude, center.longitude, results);
        return results[0];
    }
}
