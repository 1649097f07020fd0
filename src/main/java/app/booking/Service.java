/*
 * Holds one booked service: its pricing, cycles, timing and the promotion applied to it. parseJson
 * fills it from a server object, validatePromotion checks a Promotion against it and stores the
 * resulting promotionAmount, and toJson builds the request string from those values, so validation
 * has to run before toJson for the promotion amount to be sent. updateDates derives start and end
 * times from duration and cycles. As a Parcelable it writes and reads most fields in one fixed
 * order, leaving walletAmount and paymentMovementId out.
 */
package app.booking;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import fenvirio.com.fenvirio.FenviRio.R;

public class Service implements Parcelable {

    /**
     * Not set by parseJson; it must be assigned before toJson, which reads its code.
     */
    public OperationType operationType;
    public String centerId;
    public ServiceType serviceType;
    public String promotionCode;
    public float chargedAmount;
    public float totalAmount;
    public String securityCode;
    public String idCard;
    public int cycles;
    public float discount;
    public float discountAmount;
    public float promotionAmount;
    public String centerServiceId;
    public float price;
    public String machine;
    public String shortDescription;
    public String description;
    public String icon;
    public ServiceStatus status;
    public String lastUpdate;
    public String registrationDate;
    /**
     * Sent by toJson but not read by parseJson, so the caller sets it.
     */
    public String qrId;
    /**
     * Minutes for one cycle, since updateDates multiplies it by 60000 to get milliseconds.
     */
    public int duration;
    public Date startDate;
    public Date endDate;
    public int maxCycles;
    /**
     * Read by parseJson and sent by toJson, but not carried through the parcel, so a parceled copy
     * has 0.
     */
    public float walletAmount;
    /**
     * Sent only when non-empty, and not carried through the parcel, so a parceled copy has null.
     */
    public String paymentMovementId;

    public static String SERVICES_KEY = "servicios";
    public static String OPERATION_TYPE_KEY = "operationType";
    public static String SERVICE_TYPE_KEY = "tipo_servicio";
    public static String PROMOTION_CODE_KEY = "promotionCode";
    public static String CHARGED_AMOUNT_KEY = "importe_cobrado";
    public static String TOTAL_AMOUNT_KEY = "importe_total";
    public static String SECURITY_CODE_KEY = "securityCode";
    public static String ID_CARD_KEY = "idCard";
    public static String CYCLES_KEY = "ciclos";
    public static String DISCOUNT_KEY = "dto";
    public static String DISCOUNT_AMOUNT_KEY = "importe_descuento";
    public static String PROMOTION_AMOUNT_KEY = "importe_promocion";
    public static String CENTER_SERVICE_ID_KEY = "id_centro_servicio";
    public static String PRICE_KEY = "precio";
    public static String MACHINE_KEY = "maquina";
    public static String SHORT_DESC_KEY = "desc_corta";
    public static String DESCRIPTION_KEY = "descripcion";
    public static String ICON_KEY = "icono";
    public static String STATUS_KEY = "estado";
    public static String LAST_UPDATE_KEY = "ult_actualizacion";
    public static String REGISTRATION_DATE_KEY = "fecha_alta";
    public static String QR_ID_KEY = "id_qr";
    public static String DURATION_KEY = "duracion";
    public static String PAYMENT_MOVEMENT_ID_KEY = "id_pago_mov_app";

    public static String MAX_CYCLES_KEY = "max_ciclos";
    public static String WALLET_AMOUNT_KEY = "importe_monedero";

    /**
     * Sets startDate to now and endDate to now plus duration minutes for each cycle, with cycles
     * of zero or less counting as one. Example: duration 30 and cycles 2 give 30 × 60000 × 2 =
     * 3,600,000 ms, an end one hour later.
     */
    public void updateDates() {
        this.startDate = new Date();
        if (cycles > 0) {
            this.endDate = new Date(this.startDate.getTime() + this.duration * 60000 * cycles);
        } else {
            this.endDate = new Date(this.startDate.getTime() + this.duration * 60000);
        }
    }


    // Promotions key
    public static String PROMOTION_ERROR_KEY = "errorPromotion";
    /**
     * Runs its checks in a fixed order and stops at the first failure, returning a map with one
     * message under PROMOTION_ERROR_KEY; null means the promotion applies and promotionAmount has
     * been set. A rejected promotion leaves promotionAmount unchanged. This service's totalAmount,
     * centerId and serviceType must be set first, and res supplies the localized messages.
     */
    public HashMap validatePromotion(Promotion promotion, Resources res) {
        HashMap promotionError = new HashMap();
        // promotion must be valid
        if (!promotion.isValid()) {
            promotionError.put(Service.PROMOTION_ERROR_KEY, res.getString(R.string.promotionInvalid));
            return promotionError;
        }
        // the order amount must reach the minimum amount
        if (promotion.minimumAmount > 0 && this.totalAmount - promotion.minimumAmount < 0.0f) {
            promotionError.put(Service.PROMOTION_ERROR_KEY, String.format(res.getString(R.string.promotionMinimumAmount),promotion.minimumAmount));
            return promotionError;
        }
        // the center must match the promotion center if set
        if (promotion.centerId != null && !promotion.centerId.equals("") && !promotion.centerId.equals("null")
                && Integer.parseInt(promotion.centerId) > 0 &&
                !promotion.centerId.equalsIgnoreCase(centerId)) {
            promotionError.put(Service.PROMOTION_ERROR_KEY, res.getString(R.string.promotionWrongCenter));
            return promotionError;
        }
        // the service type must match if the promotion sets one
        if (promotion.serviceType > 0 && promotion.serviceType != serviceType.getCode()) {
            if (promotion.serviceType == ServiceType.TYPE_1.getCode()) {
                promotionError.put(Service.PROMOTION_ERROR_KEY, res.getString(R.string.promotionForServiceType1));
            } else {
                promotionError.put(Service.PROMOTION_ERROR_KEY, res.getString(R.string.promotionForOtherServiceType));
            }
            return promotionError;
        }
        // The two flags together cover the four known discount codes; any other code falls through
        // to the unknown-type error below.
        boolean promoValida = promotion.discountType.matches(Promotion.DiscountType.TYPE_2) || promotion.discountType.matches(Promotion.DiscountType.TYPE_3);
        boolean promoValida2 = promotion.discountType.matches(Promotion.DiscountType.TYPE_0) || promotion.discountType.matches(Promotion.DiscountType.TYPE_1);
        if (promoValida || promoValida2) {
            // types 2 and 0 give a fixed amount, types 3 and 1 a percentage of the total
            if (promotion.discountType.matches(Promotion.DiscountType.TYPE_2) || promotion.discountType.matches(Promotion.DiscountType.TYPE_0)) {
                this.promotionAmount = promotion.amountDiscount;
            } else {
                // Percentage example: totalAmount 20 and amountDiscount 15 give 20 × 15 / 100 =
                // 3.0, while a fixed type with amountDiscount 5 simply stores 5.
                this.promotionAmount = this.totalAmount * promotion.amountDiscount / 100;
            }
        } else {
            promotionError.put(Service.PROMOTION_ERROR_KEY, res.getString(R.string.promotionUnknownDiscountType));
            return promotionError;
        }

        // Success is signalled by null, so callers test for null rather than for an empty map.
        return null;
    }

    /**
     * Builds the request as a string in which numbers and type codes are sent as quoted strings;
     * operationType and serviceType must be non-null because their codes are read.
     */
    public String toJson() {
        String jSonQuery =  "{" +  "\"" + OPERATION_TYPE_KEY + "\":\"" + operationType.getCode() + "\"";

        // quote turns a null id into the quoted text "null", not into an empty value.
        jSonQuery += ",\"" + Center.CENTER_ID_KEY + "\":" + quote(centerId);
        jSonQuery += ",\"" + CENTER_SERVICE_ID_KEY + "\":" + quote(centerServiceId);
        if (promotionCode != null && !promotionCode.equalsIgnoreCase("")) {
            jSonQuery += ",\"" + PROMOTION_CODE_KEY + "\":" + quote(promotionCode);
        } else {
            // Without a promotion code the key is still sent, with the value "0".
            jSonQuery += ",\"" + PROMOTION_CODE_KEY + "\":\"" + "0" + "\"";
        }
        jSonQuery += ",\"" + QR_ID_KEY + "\":" + quote(qrId);
        jSonQuery += ",\"" + CYCLES_KEY + "\":\"" + cycles + "\"";
        jSonQuery += ",\"" + DISCOUNT_AMOUNT_KEY + "\":\"" + discountAmount + "\"";
        // Carries whatever validatePromotion last stored, or the value parseJson read.
        jSonQuery += ",\"" + PROMOTION_AMOUNT_KEY + "\":\"" + promotionAmount + "\"";
        jSonQuery += ",\"" + CHARGED_AMOUNT_KEY + "\":\"" + chargedAmount + "\"";
        jSonQuery += ",\"" + TOTAL_AMOUNT_KEY + "\":\"" + totalAmount + "\"";
        jSonQuery += ",\"" + SERVICE_TYPE_KEY + "\":\"" + serviceType.getCode() + "\"";
        jSonQuery += ",\"" + WALLET_AMOUNT_KEY + "\":\"" + walletAmount + "\"";
        // The card and security code keys are left out entirely when empty, unlike the promotion
        // code key.
        if ((idCard != null) && (!idCard.equalsIgnoreCase(""))) {
            jSonQuery += ",\"" + ID_CARD_KEY + "\":" + quote(idCard);
        }
        if ((securityCode != null) && (!securityCode.equalsIgnoreCase(""))) {
            jSonQuery += ",\"" + SECURITY_CODE_KEY + "\":" + quote(securityCode);
        }
        if (paymentMovementId != null && !paymentMovementId.isEmpty()) {
            jSonQuery += ",\"" + PAYMENT_MOVEMENT_ID_KEY + "\":" + quote(paymentMovementId);
        }
        jSonQuery += "}";

        return jSonQuery;
    }

    private static String quote(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Missing keys give "" for strings, 0 for ints and NaN for the float amounts; operationType,
     * qrId, securityCode, idCard, paymentMovementId and the dates keep their current values.
     */
    public void parseJson(JSONObject jsonServicio) {
        this.centerId = jsonServicio.optString(Center.CENTER_ID_KEY);
        this.serviceType = new ServiceType(jsonServicio.optInt(Service.SERVICE_TYPE_KEY));
        this.promotionCode = jsonServicio.optString(Service.PROMOTION_CODE_KEY);
        this.chargedAmount = (float) jsonServicio.optDouble(Service.CHARGED_AMOUNT_KEY);
        this.totalAmount = (float) jsonServicio.optDouble(Service.TOTAL_AMOUNT_KEY);
        this.cycles = jsonServicio.optInt(Service.CYCLES_KEY);
        this.discount = (float) jsonServicio.optDouble(Service.DISCOUNT_KEY);
        this.discountAmount = (float) jsonServicio.optDouble(Service.DISCOUNT_AMOUNT_KEY);
        this.promotionAmount = (float) jsonServicio.optDouble(Service.PROMOTION_AMOUNT_KEY);
        this.centerServiceId = jsonServicio.optString(Service.CENTER_SERVICE_ID_KEY);
        this.price = (float) jsonServicio.optDouble(Service.PRICE_KEY);
        this.machine = jsonServicio.optString(Service.MACHINE_KEY);
        this.shortDescription = jsonServicio.optString(Service.SHORT_DESC_KEY);
        this.description = jsonServicio.optString(Service.DESCRIPTION_KEY);
        this.icon = jsonServicio.optString(Service.ICON_KEY);
        // A new status instance on each parse, so compare it with matches, not ==.
        this.status = new ServiceStatus(jsonServicio.optInt(Service.STATUS_KEY));
        this.lastUpdate = jsonServicio.optString(Service.LAST_UPDATE_KEY);
        this.registrationDate = jsonServicio.optString(Service.REGISTRATION_DATE_KEY);
        this.duration = jsonServicio.optInt(Service.DURATION_KEY);
        this.maxCycles = jsonServicio.optInt(MAX_CYCLES_KEY);
        this.walletAmount = (float) jsonServicio.optDouble(WALLET_AMOUNT_KEY);
    }

    /**
     * Compared only by code through matches; validatePromotion picks out TYPE_1 for its own
     * wrong-type message.
     */
    public static class ServiceType {
        public static final ServiceType TYPE_1 = new ServiceType(1);
        public static final ServiceType TYPE_2 = new ServiceType(2);
        public static final ServiceType TYPE_0 = new ServiceType(0);
        private int code;
        public ServiceType(int code) {
            this.code = code;
        }

        public boolean matches(ServiceType serviceType) {
            return this.code == serviceType.code;
        }

        public int getCode() {
            return this.code;
        }
    }


    public static class ServiceStatus {
        public static final ServiceStatus STATUS_0 = new ServiceStatus(0);
        public static final ServiceStatus STATUS_1 = new ServiceStatus(1);
        public static final ServiceStatus STATUS_2 = new ServiceStatus(2);
        private int code;
        public ServiceStatus(int code) {
            this.code = code;
        }

        public boolean matches(ServiceStatus serviceStatus) {
            return this.code == serviceStatus.code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Offers no matches method, so compare instances through getCode.
     */
    public static class OperationType {
        public static final OperationType TYPE_0 = new OperationType(0);
        public static final OperationType TYPE_1 = new OperationType(1);
        public static final OperationType TYPE_4 = new OperationType(4);
        public static final OperationType TYPE_2 = new OperationType(2);

        public static final OperationType TYPE_7 = new OperationType(7);

        private int code;
        public OperationType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Empty service for a caller or parseJson to fill; operationType and serviceType start null.
     */
    public Service() {

    }

    /**
     * Reads in exactly the order writeToParcel writes, so changing one side alone shifts every
     * later value; walletAmount and paymentMovementId are not in the parcel and come back as 0 and
     * null.
     */
    protected Service(Parcel in) {
        operationType = new OperationType(in.readInt());
        centerId = in.readString();
        serviceType = new ServiceType(in.readInt());
        promotionCode = in.readString();
        chargedAmount = in.readFloat();
        totalAmount = in.readFloat();
        securityCode = in.readString();
        idCard = in.readString();
        cycles = in.readInt();
        discount = in.readFloat();
        discountAmount = in.readFloat();
        promotionAmount = in.readFloat();
        centerServiceId = in.readString();
        price = in.readFloat();
        machine = in.readString();
        shortDescription = in.readString();
        description = in.readString();
        icon = in.readString();
        status = new ServiceStatus(in.readInt());
        lastUpdate = in.readString();
        registrationDate = in.readString();
        qrId = in.readString();
        duration = in.readInt();
        // The dates travel by Java serialization, and a null date comes back as null.
        startDate = (Date) in.readSerializable();
        endDate = (Date) in.readSerializable();
        maxCycles = in.readInt();
    }

    public static final Creator<Service> CREATOR = new Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel in) {
            return new Service(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null type is written as code 0, so after a round trip it becomes a type with code 0
        // instead of null.
        dest.writeInt(operationType == null ? 0 : operationType.getCode());
        dest.writeString(centerId);
        dest.writeInt(serviceType == null ? 0 : serviceType.getCode());
        dest.writeString(promotionCode);
        dest.writeFloat(chargedAmount);
        dest.writeFloat(totalAmount);
        dest.writeString(securityCode);
        dest.writeString(idCard);
        dest.writeInt(cycles);
        dest.writeFloat(discount);
        dest.writeFloat(discountAmount);
        dest.writeFloat(promotionAmount);
        dest.writeString(centerServiceId);
        dest.writeFloat(price);
        dest.writeString(machine);
        dest.writeString(shortDescription);
        dest.writeString(description);
        dest.writeString(icon);
        dest.writeInt(status == null ? 0 : status.getCode());
        dest.writeString(lastUpdate);
        dest.writeString(registrationDate);
        dest.writeString(qrId);
        dest.writeInt(duration);
        dest.writeSerializable(startDate);
        dest.writeSerializable(endDate);
        dest.writeInt(maxCycles);
    }
}
