/*
 * Holds the JSON key name of the tickets collection as a shared static field.
 */
package app.booking;

public abstract class TicketKeys {
    public static String TICKETS_KEY = "tickets";
}
