/*
 * Holds a user account, writes it as a request string through toJson, and fills it from a response
 * holding a "general" array and a "fpago" list of Payment objects. The role's code is sent as the
 * operation type and also decides whether the old password is included. Optional profile fields
 * are added only when non-empty, and values passed through quote go out as "" when null.
 */
package app.booking;

import app.screens.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String userId;
    public String email;
    public String name;
    /**
     * Sent as "1" or "0", and read back as true only for "1".
     */
    public boolean invoiceRequested;
    public String companyName;
    public String taxId;
    public String address;
    public String postalCode;
    public String town;
    public String province;
    public String phone;
    /**
     * password and oldPassword are sent by toJson but never filled by parseJson.
     */
    public String password;
    public String oldPassword;
    public String welcomeCode;
    public String birthDate;
    /**
     * Taken from the response by parseJson; toJson does not send it.
     */
    public String token;
    public String device;
    public String deviceType;
    public String faceId;

    /**
     * Must be set before toJson, which sends its code as the operation type.
     */
    public UserRole role;

    public static class UserRole {
        public static final UserRole ROLE_1 = new UserRole(1);
        public static final UserRole ROLE_2 = new UserRole(2);
        public static final UserRole ROLE_3 = new UserRole(3);
        public static final UserRole ROLE_4 = new UserRole(4);
        private int code;
        public UserRole(int code) {
            this.code = code;
        }

        /**
         * Compares by code, so a role built elsewhere with code 1 still matches ROLE_1.
         */
        public boolean matches(UserRole userRole) {
            return this.code == userRole.code;
        }

        public int getCode() {
            return this.code;
        }
    }

    private static String GENERAL_KEY = "general";
    private static String TOKEN_KEY = "token";
    private static String ID_KEY = "id";
    private static String EMAIL_KEY = "email";
    private static String NAME_KEY = "nombre";
    private static String INVOICE_KEY = "factura";
    private static String COMPANY_NAME_KEY = "razon_social";
    private static String TAX_ID_KEY = "nif";
    private static String ADDRESS_KEY = "direccion";
    private static String POSTAL_CODE_KEY = "codigopostal";
    private static String TOWN_KEY = "poblacion";
    private static String PROVINCE_KEY = "provincia";
    private static String PHONE_KEY = "telefono";
    private static String PASSWORD_KEY = "password";
    private static String OLD_PASSWORD_KEY = "oldPassword";

    private static String WELCOME_CODE_KEY = "codigo_bienvenida";
    private static String BIRTH_DATE_KEY = "fecha_nacimiento";
    private static String OPERATION_TYPE_KEY = "operationType";

    private static String DEVICE_KEY = "Device";
    private static String DEVICE_TYPE_KEY = "Type";

    /**
     * Raw list of Payment objects, replaced by a new list on each parseJson call.
     */
    public ArrayList payments;
    private static String PAYMENT_KEY = "fpago";

    private static String FACE_ID_KEY = "idFace";

    /**
     * email and the role code are always sent; name, phone and welcomeCode always appear too, as
     * "" when null.
     */
    public String toJson() {
        AppUtils.logDebug("ProvaALTA: JSON: start");
        String jSonQuery =  "{" + "\"" + EMAIL_KEY + "\":" + quote(email) + ", " +
                              "\"" + OPERATION_TYPE_KEY + "\":\"" + role.getCode() +"\"";
        if (this.password != null && !this.password.equals("")) {
            jSonQuery += ", \"" + PASSWORD_KEY + "\":" + quote(password);
        }
        // The old password goes out only when the role is not ROLE_1 and the field holds text.
        if (!role.matches(UserRole.ROLE_1)
                && this.oldPassword != null && !this.oldPassword.equals("")) {
            jSonQuery += ", \"" + OLD_PASSWORD_KEY + "\":" + quote(oldPassword);
        }
        jSonQuery += ", \"" + NAME_KEY + "\":" + quote(name);
        jSonQuery += ", \"" + PHONE_KEY + "\":" + quote(phone);
        jSonQuery += ", \"" + WELCOME_CODE_KEY + "\":" + quote(welcomeCode);
        jSonQuery += ", \"" + INVOICE_KEY + "\":\"" + (invoiceRequested ? "1" : "0") + "\"";

        if (this.companyName != null && !this.companyName.equals("")) {
            jSonQuery += ", \"" + COMPANY_NAME_KEY + "\":" + quote(companyName);
        }
        if (this.taxId != null && !this.taxId.equals("")) {
            jSonQuery += ", \"" + TAX_ID_KEY + "\":" + quote(taxId);
        }
        if (this.address != null && !this.address.equals("")) {
            jSonQuery += ", \"" + ADDRESS_KEY + "\":" + quote(address);
        }
        if (this.postalCode != null && !this.postalCode.equals("")) {
            jSonQuery += ", \"" + POSTAL_CODE_KEY + "\":" + quote(postalCode);
        }
        if (this.province != null && !this.province.equals("")) {
            jSonQuery += ", \"" + PROVINCE_KEY + "\":" + quote(province);
        }
        if (this.town != null && !this.town.equals("")) {
            jSonQuery += ", \"" + TOWN_KEY + "\":" + quote(town);
        }

        if (this.device != null && !this.device.equals("")) {
            jSonQuery += ", \"" + DEVICE_KEY + "\":" + quote(device);
        }

        if (this.deviceType != null && !this.deviceType.equals("")) {
            jSonQuery += ", \"" + DEVICE_TYPE_KEY + "\":" + quote(deviceType);
        }

        // The face id key is always present, with "" when faceId is null.
        if (faceId != null) {
            jSonQuery += ", \"" + FACE_ID_KEY + "\":" + quote(faceId);
        } else {
            jSonQuery += ", \"" + FACE_ID_KEY + "\":\"" + "" + "\"";
        }


        if (this.birthDate != null && this.birthDate != "") {
            // Only a value with at least three slash-separated parts is reordered; "1970-01-01"
            // splits into one part and is sent unchanged.
            String[] fechas = birthDate.split("/");
            if (fechas.length >= 3)
            {
                // Change "01/01/1970" to "19700101"
                jSonQuery += ", \"" + BIRTH_DATE_KEY + "\":" + quote(fechas[2] + fechas[1] + fechas[0]);
            } else {
                jSonQuery += ", \"" + BIRTH_DATE_KEY + "\":" + quote(birthDate);
            }
        }
        jSonQuery += "}";
        // the query holds the passwords, so only its size is logged
        AppUtils.logDebug("ProvaALTA: JSON: " + jSonQuery.length() + " chars");

        return jSonQuery;
    }

    // A field that is not set goes out as "", not as the text "null".
    private static String quote(Object value) {
        return JSONObject.quote(value == null ? "" : String.valueOf(value));
    }

    /**
     * Needs a "general" array whose first object holds the user fields, plus a "fpago" array; any
     * JSONException is printed and the method returns, keeping the fields already set. For
     * example, a response without "fpago" fills the profile but leaves payments as an empty list.
     */
    public void parseJson(JSONObject jsonResponse) {
        try {
            JSONArray generalArray = jsonResponse.getJSONArray(User.GENERAL_KEY);
            JSONObject json = generalArray.getJSONObject(0);
            // the object holds the session token, so only its size is logged
            AppUtils.logDebug("user - setUserJSON: " + json.length() + " fields");

            this.token = json.optString(User.TOKEN_KEY);
            this.userId = json.optString(User.ID_KEY);
            this.email = json.optString(User.EMAIL_KEY);
            this.name = json.optString(User.NAME_KEY);
            this.phone = json.optString(User.PHONE_KEY);
            // Only the text "1" sets it; "0", "true" or a missing key give false.
            this.invoiceRequested = json.optString(User.INVOICE_KEY).equals("1");
            this.companyName = json.optString(User.COMPANY_NAME_KEY);
            this.taxId = json.optString(User.TAX_ID_KEY);
            this.address = json.optString(User.ADDRESS_KEY);
            this.postalCode = json.optString(User.POSTAL_CODE_KEY);
            this.town = json.optString(User.TOWN_KEY);
            this.province = json.optString(User.PROVINCE_KEY);
            String bDate = json.optString(User.BIRTH_DATE_KEY);
            // optString returns "" for a missing key, so this branch runs; "" splits into one part
            // and the birth date stays "".
            if (bDate != null ) {
                    String[] fechas = json.optString(User.BIRTH_DATE_KEY).split("-");
                    if (fechas.length >= 3)
                    {
                        // Change "1971-01-04" to "04-01-1971"
                        bDate = fechas[2] + "-" + fechas[1] + "-" + fechas[0];
                    } else {
                        bDate = json.optString(User.BIRTH_DATE_KEY);
                    }

            }
            this.birthDate = bDate;

            // Created before the loop, so a failing "fpago" lookup still leaves an empty list
            // instead of the previous one.
            this.payments = new ArrayList();
            // The array is looked up again for each index; every element becomes a Payment through
            // Payment.parseJson, which leaves its operationType unset.
            for (int i = 0; i < jsonResponse.getJSONArray(User.PAYMENT_KEY).length(); i++) {
                JSONObject paymentObject = jsonResponse.getJSONArray(User.PAYMENT_KEY).getJSONObject(i);
                Payment payment = new Payment();
                payment.parseJson(paymentObject);
                this.payments.add(payment);
            }
        }
        catch (JSONException e) {
            // The error goes only to standard output, and the caller is not told that parsing
            // stopped.
            System.out.println("app:: error parse jSON: " + e.toString());
        }
    }

}
