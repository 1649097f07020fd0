/*
 * Checks the booking models' rules under Robolectric so that string resources resolve: the order
 * in which Service.validatePromotion refuses a promotion and how it sets promotionAmount, how
 * Promotion reads its expiry date, and the JSON that Service, User and Charge read and write.
 * Orders come from the order helper and promotions from JSON through Promotion.parseJson. Refusals
 * are read back through error, which takes the message out of the returned map.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenvirio.com.fenvirio.FenviRio.R;

/** The rules orders rest on: promotions, discounts and the JSON of orders, users and charges. */
@RunWith(RobolectricTestRunner.class)
public class BookingRulesTest {
    /**
     * The app's own resources, so expected messages are the same strings validatePromotion puts in
     * its result.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void validatePromotionRunsItsChecksInOrder() throws Exception {
        // A 10 € order at center 1 for service type 1, with 2 € already charged, and a 0.25
        // promotion amount left from before, to show what a refusal leaves alone.
        Service order = order("1", 1, 10f);
        order.promotionAmount = 0.25f;
        // Expired, above the amount, of another center and another service type: expiry comes first.
        Promotion promotion = promotion("{fechacaducidad:'2020-09-30', minimumAmount:50, id_centro:'2', tipo_servicio:2, discountType:0, amountDiscount:1}");
        // Each later step repairs only the check that just failed and expects the next one to
        // fail. This pins the order: expiry, minimum amount, center, service type, type-1
        // restriction, discount type.
        assertEquals(res.getString(R.string.promotionInvalid), error(order.validatePromotion(promotion, res)));
        promotion.expiryDate = "2099-12-31";
        assertEquals("Esta promoción requiere una compra mínima de 50 €.", error(order.validatePromotion(promotion, res)));
        promotion.minimumAmount = 10;   // a 10 € order reaches it, whatever an earlier pass charged
        assertEquals(res.getString(R.string.promotionWrongCenter), error(order.validatePromotion(promotion, res)));
        promotion.centerId = "1";
        assertEquals(res.getString(R.string.promotionForOtherServiceType), error(order.validatePromotion(promotion, res)));
        promotion.serviceType = 1;
        // The promotion is now for type 1 while the order is TYPE_2, which gives the type-1
        // message instead of the general other-type one.
        order.serviceType = Service.ServiceType.TYPE_2;
        assertEquals(res.getString(R.string.promotionForServiceType1), error(order.validatePromotion(promotion, res)));
        // Service type 0 passes the type checks, leaving discount type 4, which no rule covers.
        promotion.serviceType = 0;
        promotion.discountType = new Promotion.DiscountType(4);
        assertEquals(res.getString(R.string.promotionUnknownDiscountType), error(order.validatePromotion(promotion, res)));
        assertEquals(0.25f, order.promotionAmount, 0.0001f);   // untouched by a refusal
        promotion.centerId = "0";   // any center
        promotion.discountType = Promotion.DiscountType.TYPE_0;
        // A null result means accepted; discount type 0 with amountDiscount 1 takes a fixed 1 €
        // off, replacing the old 0.25.
        assertNull(order.validatePromotion(promotion, res));
        assertEquals(1f, order.promotionAmount, 0.0001f);
    }

    @Test
    public void fixedAndPercentageDiscounts() throws Exception {
        // A 20 € total: a fixed 15 gives 15, while 15 % of 20 gives 3.
        Service order = order("1", 1, 20f);
        for (int type = 0; type < 4; type++) {
            // An empty expiry date passes, so only the discount type changes from one round to the
            // next.
            Promotion promotion = promotion("{discountType:" + type + ", amountDiscount:15, fechacaducidad:''}");
            assertNull(order.validatePromotion(promotion, res));
            // 0 and 2 take the amount off; 1 and 3 take that percentage of the total.
            assertEquals("type " + type, type % 2 == 0 ? 15f : 3f, order.promotionAmount, 0.0001f);
        }
    }

    @Test
    public void promotionIsValidUntilItsExpiryDate() throws Exception {
        assertFalse(promotion("{fechacaducidad:'2020-09-30'}").isValid());
        // A date that carries a time of day is read as well as a bare date.
        assertTrue(promotion("{fechacaducidad:'2099-12-31 23:59:59'}").isValid());
        // An empty date and the text <null> both count as having no expiry, so they stay valid.
        assertTrue(promotion("{fechacaducidad:''}").isValid());
        assertTrue(promotion("{fechacaducidad:'<null>'}").isValid());
        assertFalse(promotion("{fechacaducidad:'31/12/2099'}").isValid());   // unreadable: refused
    }

    @Test
    public void serviceJsonReadsTheServiceAndWritesTheOrder() throws Exception {
        Service order = new Service();
        // The server sends numbers as strings; the parse turns them into numbers, so the price
        // '3.00' prints as 3.0.
        order.parseJson(new JSONObject("{id_centro:'1', id_centro_servicio:'13', tipo_servicio:'2', maquina:'3', precio:'3.00',"
                + " duracion:'10', max_ciclos:'4', estado:'1', descripcion:'Lavado programado'}"));
        assertEquals("3 13 2 3.0 10 4 1", order.machine + " " + order.centerServiceId + " " + order.serviceType.getCode() + " "
                + order.price + " " + order.duration + " " + order.maxCycles + " " + order.status.getCode());
        order.operationType = Service.OperationType.TYPE_1;
        order.promotionCode = "";
        order.cycles = 2;
        order.chargedAmount = 4.2f;
        // The expected line reads operationType 1, center 1, center service 13, promotionCode 0
        // (the empty code is written as 0), 2 cycles, 4.2 charged and type 2.
        JSONObject json = new JSONObject(order.toJson());
        assertEquals("1 1 13 0 2 4.2 2", json.getString("operationType") + " " + json.getString("id_centro") + " "
                + json.getString("id_centro_servicio") + " " + json.getString("promotionCode") + " " + json.getString("ciclos")
                + " " + json.getString("importe_cobrado") + " " + json.getString("tipo_servicio"));
        // Card, security code and payment movement keys are left out while those fields are unset,
        // and they appear once the fields are set.
        assertFalse(json.has("idCard") || json.has("securityCode") || json.has("id_pago_mov_app"));
        order.idCard = "101";
        order.securityCode = "hash";
        order.paymentMovementId = "MOV1";
        json = new JSONObject(order.toJson());
        assertEquals("101 hash MOV1", json.getString("idCard") + " " + json.getString("securityCode") + " " + json.getString("id_pago_mov_app"));
    }

    @Test
    public void userJsonCarriesTheRoleAndConvertsBirthDates() throws Exception {
        User user = new User();
        user.email = "a@example.com";
        user.password = "new";
        user.oldPassword = "old";
        user.birthDate = "12/04/1985";
        user.role = User.UserRole.ROLE_1;
        // The birth date 12/04/1985 is written as 19850412, and factura is 0 while no invoice is
        // requested.
        JSONObject json = new JSONObject(user.toJson());
        assertEquals("1 new 19850412 0", json.getString("operationType") + " " + json.getString("password") + " "
                + json.getString("fecha_nacimiento") + " " + json.getString("factura"));
        assertFalse(json.has("oldPassword"));   // a sign-up has no old password
        // Under ROLE_3 the old password is written too.
        user.role = User.UserRole.ROLE_3;
        assertEquals("old", new JSONObject(user.toJson()).getString("oldPassword"));

        // The parse takes the user from the first element of general and the cards from fpago; the
        // birth date 1985-04-12 comes back as 12-04-1985, and factura '1' becomes true.
        user.parseJson(new JSONObject("{general:[{token:'t1', id:'7', email:'b@example.com', factura:'1', fecha_nacimiento:'1985-04-12'}],"
                + " fpago:[{id_pago:'101', alias:'Visa', ref_tarjeta:'****4242'}]}"));
        assertEquals("t1 7 b@example.com true 12-04-1985", user.token + " " + user.userId + " " + user.email + " "
                + user.invoiceRequested + " " + user.birthDate);
        assertEquals("101 Visa", ((Payment) user.payments.get(0)).paymentId + " " + ((Payment) user.payments.get(0)).alias);
    }

    @Test
    public void chargeJsonSendsTypeAndAmount() throws Exception {
        Charge charge = new Charge();
        charge.type = Charge.ChargeType.TYPE_6;
        charge.amount = 2.5f;
        JSONObject json = new JSONObject(charge.toJson());
        // id_pago goes out as 0 when no payment was chosen.
        assertEquals("6 2.5 0", json.getString("tipo") + " " + json.getString("importe") + " " + json.getString("id_pago"));
    }

    private static Service order(String centerId, int type, float amount) {
        Service order = new Service();
        order.centerId = centerId;
        order.serviceType = new Service.ServiceType(type);
        order.totalAmount = amount;
        order.chargedAmount = 2f;   // what the previous totals left, after their promotion
        return order;
    }

    private static Promotion promotion(String json) throws Exception {
        Promotion promotion = new Promotion();
        promotion.parseJson(new JSONObject(json));
        return promotion;
    }

    /**
     * Gives null for an accepted promotion, otherwise the message stored under
     * PROMOTION_ERROR_KEY.
     */
    private static String error(HashMap result) {
        return result == null ? null : (String) result.get(Service.PROMOTION_ERROR_KEY);
    }
}
