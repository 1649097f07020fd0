/*
 * Models one charge line and writes it as a small JSON string in which every value, numbers
 * included, is sent as a quoted string.
 */
package app.booking;

public class Charge {

    public ChargeType type;
    private static String TYPE_KEY = "tipo";
    public float amount;
    private static String AMOUNT_KEY = "importe";
    public int paymentId;
    public static String PAYMENT_ID_KEY = "id_pago";
    public String reference;

    /**
     * Needs type set, since its code is read; an amount of 12.5 goes out as "12.5", and the
     * reference field is not written.
     */
    public String toJson() {
        return "{" +  "\"" + TYPE_KEY + "\":\"" + type.getCode() + "\", " +
                "\"" + AMOUNT_KEY + "\":\"" + amount + "\", " +
                "\"" + Payment.PAYMENT_ID_KEY + "\":\"" + paymentId + "\"}";
    }

    /**
     * Wraps an int code; the constants are shared instances, and two types built separately with
     * one code are distinct objects.
     */
    public static class ChargeType {
        public static final ChargeType TYPE_1 = new ChargeType(1);
        public static final ChargeType TYPE_2 = new ChargeType(2);
        public static final ChargeType TYPE_5 = new ChargeType(5);
        public static final ChargeType TYPE_6 = new ChargeType(6);
        private int code;
        public ChargeType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
