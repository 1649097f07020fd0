/*
 * Fills a flat record of one center's details from a server JSON object, reading each field under
 * a fixed key held in the public static key constants. Every value is read through the lenient
 * org.json opt getters, so parseJson does not throw for an absent key and the field gets a default
 * instead.
 */
package app.booking;

import org.json.JSONObject;

public class Center {

    /**
     * Filled only by parseJson; a new Center has every field null, zero or false until that call.
     */
    public String centerId;
    public String code;
    public String name;
    public String address;
    public String town;
    public String postalCode;
    public String province;
    public String country;
    /**
     * Missing or non-numeric coordinates arrive as NaN from optDouble, so a compare with zero does
     * not catch them.
     */
    public float latitude;
    public float longitude;
    public String wifiName;
    public String wifiPassword;
    public String status;
    public String registrationDate;
    public String discount;
    /**
     * True only when the busy value upper-cases to exactly "S"; a missing key or any other text
     * gives false.
     */
    public boolean busy;
    public String logoUrl;
    public String closingTime;
    /**
     * Whole number read with optInt, 0 when the key is absent.
     */
    public int utcOffset;
    public String photoUrl;

    /**
     * The keys are static but not final, so a change made anywhere affects every later parse or
     * lookup that uses them.
     */
    public static String POSTAL_CODE_KEY = "codpostal";
    public static String PROVINCE_KEY = "provincia";
    public static String COUNTRY_KEY = "pais";
    public static String LATITUDE_KEY = "latitud";
    public static String LONGITUDE_KEY = "longitud";
    public static String WIFI_NAME_KEY = "wifi_nombre";
    public static String WIFI_PASSWORD_KEY = "wifi_pass";
    public static String STATUS_KEY = "estado";
    public static String REGISTRATION_DATE_KEY = "fecha_alta";
    public static String DISCOUNT_KEY = "dto";
    public static String BUSY_KEY = "servicio_ocupado";
    public static String LOGO_KEY = "logo_app";
    public static String CLOSING_KEY = "cierre";
    public static String UTC_KEY = "utc";
    public static String PHOTO_KEY = "foto_centro";
    public static String CENTERS_KEY = "centros";
    public static String CENTER_ID_KEY = "id_centro";
    public static String CODE_KEY = "codigo";
    public static String NAME_KEY = "nombre";
    public static String ADDRESS_KEY = "direccion";
    public static String TOWN_KEY = "poblacion";

    /**
     * Overwrites every field from the given object, which must not be null: a missing string key
     * gives "", a missing int 0 and a missing float NaN.
     */
    public void parseJson(JSONObject jsonCentro) {
        this.centerId = jsonCentro.optString(Center.CENTER_ID_KEY);
        this.code = jsonCentro.optString(Center.CODE_KEY);
        this.name = jsonCentro.optString(Center.NAME_KEY);
        this.address = jsonCentro.optString(Center.ADDRESS_KEY);
        this.town = jsonCentro.optString(Center.TOWN_KEY);
        this.postalCode = jsonCentro.optString(Center.POSTAL_CODE_KEY);
        this.province = jsonCentro.optString(Center.PROVINCE_KEY);
        this.country = jsonCentro.optString(Center.COUNTRY_KEY);
        this.latitude = (float) jsonCentro.optDouble(Center.LATITUDE_KEY);
        this.longitude = (float) jsonCentro.optDouble(Center.LONGITUDE_KEY);
        this.wifiName = jsonCentro.optString(Center.WIFI_NAME_KEY);
        this.wifiPassword = jsonCentro.optString(Center.WIFI_PASSWORD_KEY);
        this.status = jsonCentro.optString(Center.STATUS_KEY);
        this.registrationDate = jsonCentro.optString(Center.REGISTRATION_DATE_KEY);
        this.discount = jsonCentro.optString(Center.DISCOUNT_KEY);
        // Upper-casing before the compare makes "s" count the same as "S", while "SI" or "" give
        // false.
        this.busy = jsonCentro.optString(Center.BUSY_KEY).toUpperCase().equals("S");
        this.logoUrl = jsonCentro.optString(Center.LOGO_KEY);
        this.closingTime = jsonCentro.optString(Center.CLOSING_KEY);
        this.utcOffset = jsonCentro.optInt(Center.UTC_KEY);
        this.photoUrl = jsonCentro.optString(Center.PHOTO_KEY);
    }
}
