/*
 * Holds one stored payment method, filled from server JSON by parseJson, written back as a JSON
 * string by toJson and passed between Android components as a Parcelable. parseJson does not set
 * operationType, so callers must assign it before toJson, which reads its code. The parcel carries
 * the six fields in one fixed order that writeToParcel and the Parcel constructor share.
 */
package app.booking;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Payment implements Parcelable {

    public String paymentId;
    private static String DATE_KEY = "fecha_alta";
    private static String CARD_REF_KEY = "ref_tarjeta";
    private static String ALIAS_KEY = "alias";
    private static String CARD_EXPIRY_KEY = "caducidadtarjeta";
    public String registrationDate;
    public String cardReference;
    public String alias;
    public String cardExpiry;
    public PaymentType operationType;

    public static String PAYMENT_KEY = "fpago";
    public static String PAYMENT_ID_KEY = "id_pago";
    private static String OPERATION_TYPE_KEY = "operationType";

    /**
     * alias and paymentId are escaped through quote, so a null one is sent as the quoted text
     * "null"; the operation type code goes out as a quoted string.
     */
    public String toJson() {
        return "{" +  "\"" + ALIAS_KEY + "\":" + quote(alias) + ", " +
                "\"" + OPERATION_TYPE_KEY + "\":\"" + operationType.getCode() + "\", " +
                "\"" + PAYMENT_ID_KEY + "\":" + quote(paymentId) + "}";
    }

    private static String quote(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Reads only the five string fields, "" for each absent key; operationType keeps whatever it
     * held before.
     */
    public void parseJson(JSONObject jsonPago) {
        this.paymentId = jsonPago.optString(PAYMENT_ID_KEY);
        this.registrationDate = jsonPago.optString(DATE_KEY);
        this.cardReference = jsonPago.optString(CARD_REF_KEY);
        this.alias = jsonPago.optString(ALIAS_KEY);
        this.cardExpiry = jsonPago.optString(CARD_EXPIRY_KEY);
    }

    /**
     * Serializable so that writeValue can store it in a parcel by Java serialization.
     */
    public static class PaymentType implements java.io.Serializable {
        public static final PaymentType TYPE_2 = new PaymentType(2);
        public static final PaymentType TYPE_3 = new PaymentType(3);
        private int code;
        public PaymentType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }


    /**
     * Reads in exactly the order writeToParcel writes; moving or adding a field on one side alone
     * shifts every later value.
     */
    protected Payment(Parcel in) {
        paymentId = in.readString();
        registrationDate = in.readString();
        cardReference = in.readString();
        alias = in.readString();
        cardExpiry = in.readString();
        operationType = (PaymentType) in.readValue(PaymentType.class.getClassLoader());
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentId);
        dest.writeString(registrationDate);
        dest.writeString(cardReference);
        dest.writeString(alias);
        dest.writeString(cardExpiry);
        // writeValue serializes the PaymentType; a null operationType is written as null and read
        // back as null.
        dest.writeValue(operationType);
    }

    /**
     * Empty instance for callers such as User.parseJson, which fill it through parseJson.
     */
    public Payment() {

    }
}
