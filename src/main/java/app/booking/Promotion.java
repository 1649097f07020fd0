/*
 * Holds one discount promotion parsed from server JSON, decides through isValid whether its expiry
 * date has passed, and writes only its code back out as JSON. The type fields wrap int codes;
 * since parseJson builds new wrapper instances, they are compared with matches against the shared
 * constants rather than with ==. Service.validatePromotion reads the minimum amount, discount
 * amount, center, service type and discount type from it.
 */
package app.booking;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Promotion {

    public String promotionId;
    private static String CENTER_ID_KEY = "id_centro";
    private static String DISCOUNT_TYPE_KEY = "discountType";
    private static String SERVICE_TYPE_KEY = "tipo_servicio";
    public static String PROMOTIONS_KEY = "promociones";
    private static String PROMOTION_ID_KEY = "id_promocion";
    private static String PROMOTION_CODE_KEY = "promotionCode";
    private static String TITLE_KEY = "titulo";
    private static String TEXT_KEY = "promotionText";
    private static String IMAGE_URL_KEY = "urlImage";
    private static String URL_KEY = "promotionUrl";
    private static String PROMOTION_TYPE_KEY = "promotionType";
    private static String MINIMUM_AMOUNT_KEY = "minimumAmount";
    private static String AMOUNT_DISCOUNT_KEY = "amountDiscount";
    private static String REGISTRATION_DATE_KEY = "fecha_alta";
    private static String EXPIRY_DATE_KEY = "fechacaducidad";
    public String code;
    public String title;
    public String text;
    public String imageUrl;
    public String url;
    public PromotionType type;
    public int minimumAmount;
    public float amountDiscount;
    public String registrationDate;
    public String expiryDate;
    public String centerId;
    public DiscountType discountType;
    public int serviceType;

    /**
     * Sends only the promotion code; a null code is sent as the quoted text "null".
     */
    public String toJson() {
        return "{" +  "\"" + PROMOTION_CODE_KEY + "\":" + JSONObject.quote(String.valueOf(code)) + "}";
    }

    /**
     * A promotion counts as valid unless the expiry check below rejects it. A set expiry date
     * (first ten characters, yyyy-MM-dd, for example "2026-12-31") is read as the start of that
     * day, so the promotion is refused from that day on.
     */
    public boolean isValid() {

        // An empty string or the literal "<null>" counts as no expiry and keeps the promotion
        // valid.
        if (expiryDate != null && !expiryDate .equals("") && !expiryDate .equalsIgnoreCase("<null>")) {
            // Check for promotion date
            String pattern = "yyyy-MM-dd";
            // The value must have at least ten characters here; any time part after the date, as
            // in "2026-12-31 10:00:00", is dropped.
            String date = expiryDate.substring(0, 10);
            // Parses in the device's default time zone, so the cutoff is local midnight of the
            // expiry day.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            try {
                // Example: expiry "2024-05-10" checked at 09:00 that same day gives a negative
                // difference, so false is returned.
                if (simpleDateFormat.parse(date).getTime() - new Date().getTime() < 0) {
                    return false;
                }
            } catch (ParseException e) {
                // A date that cannot be parsed is treated as expired rather than as valid.
                return false;
            }

         }

        return true;
    }

    /**
     * Missing keys give "" for strings, 0 for ints and NaN for amountDiscount, so a promotion with
     * no discount type key gets code 0.
     */
    public void parseJson(JSONObject jsonPromocion) {
        this.promotionId = jsonPromocion.optString(Promotion.PROMOTION_ID_KEY);
        this.code = jsonPromocion.optString(Promotion.PROMOTION_CODE_KEY);
        this.title = jsonPromocion.optString(Promotion.TITLE_KEY);
        this.text = jsonPromocion.optString(Promotion.TEXT_KEY);
        this.imageUrl = jsonPromocion.optString(Promotion.IMAGE_URL_KEY);
        this.url = jsonPromocion.optString(Promotion.URL_KEY);
        // A new instance on each parse, so == against TYPE_0 to TYPE_3 is false even for an equal
        // code; use matches.
        this.type = new PromotionType(jsonPromocion.optInt(Promotion.PROMOTION_TYPE_KEY));
        this.minimumAmount = jsonPromocion.optInt(Promotion.MINIMUM_AMOUNT_KEY);
        this.amountDiscount = (float) jsonPromocion.optDouble(Promotion.AMOUNT_DISCOUNT_KEY);
        this.registrationDate = jsonPromocion.optString(Promotion.REGISTRATION_DATE_KEY);
        this.expiryDate = jsonPromocion.optString(Promotion.EXPIRY_DATE_KEY);
        this.centerId = jsonPromocion.optString(Promotion.CENTER_ID_KEY);
        this.discountType = new DiscountType(jsonPromocion.optInt(Promotion.DISCOUNT_TYPE_KEY));
        // 0 means the promotion has no service type restriction in Service.validatePromotion.
        this.serviceType = jsonPromocion.optInt(Promotion.SERVICE_TYPE_KEY);
    }


    /**
     * Compared only by code through matches, as it offers no getCode.
     */
    public static class PromotionType {
        public static final PromotionType TYPE_0 = new PromotionType(0);
        public static final PromotionType TYPE_1 = new PromotionType(1);
        public static final PromotionType TYPE_2 = new PromotionType(2);
        public static final PromotionType TYPE_3 = new PromotionType(3);
        private int code;
        public PromotionType(int code) {
            this.code = code;
        }

        /**
         * The argument must be non-null, since its code is read directly.
         */
        public boolean matches(PromotionType promotionType) {
            return this.code == promotionType.code;
        }
    }

    /**
     * Service.validatePromotion treats codes 2 and 0 as fixed amounts and 3 and 1 as percentages,
     * and rejects any other code.
     */
    public static class DiscountType {
        public static final DiscountType TYPE_2 = new DiscountType(2);
        public static final DiscountType TYPE_0 = new DiscountType(0);
        public static final DiscountType TYPE_3 = new DiscountType(3);
        public static final DiscountType TYPE_1 = new DiscountType(1);
        private int code;
        public DiscountType(int code) {
            this.code = code;
        }

        public boolean matches(DiscountType promotionType) {
            return this.code == promotionType.code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
