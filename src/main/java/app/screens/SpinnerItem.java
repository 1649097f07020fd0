/*
 * Row value for the promotions spinner, with four fields fixed by the constructor because there
 * are no setters; the title doubles as the row's text.
 */
package app.screens;

import app.booking.Promotion;

/**
 * One row of CheckoutFragment's promotions spinner. The id tells the rows apart: -1 is the hint,
 * 0 "no promotion", 1 "enter code", and 2 or more a promotion, which is then held in data.
 * A row that is not enabled shows in the list but cannot be picked.
 */
public class SpinnerItem {

    private int id;
    private String title;
    private Promotion data;
    private boolean enabled;

    public SpinnerItem(int id, String title, Promotion data, boolean enabled) {
        this.id = id;
        this.title = title;
        this.data = data;
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The promotion of this row, null for the hint and option rows.
     */
    public Promotion getData() {
        return data;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The spinner shows the title.
     */
    @Override
    public String toString() {
        // ArrayAdapter draws a row by calling toString on the item, so this title is what both the
        // list and the closed spinner show.
        return title;
    }
}
