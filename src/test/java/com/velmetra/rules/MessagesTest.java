/*
 * Parses inline JSON into the app's network message classes through AbstractMessage.fromJsonString
 * and checks the values those classes compute. These cover discount code outcomes, how a discount
 * list is split into titled rows, transaction flattening and totals, and the site, card and
 * payment profile helpers.
 */
package com.velmetra.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.hydip.wear.shared.network.messages.ApplyCodeResponse;
import com.velmetra.hydip.wear.shared.network.messages.DiscountCategory;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroup;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroupProduct;
import com.velmetra.hydip.wear.shared.network.messages.DriverCard;
import com.velmetra.hydip.wear.shared.network.messages.FuelSite;
import com.velmetra.hydip.wear.shared.network.messages.FuelTransactionFilterResult;
import com.velmetra.hydip.wear.shared.network.messages.PaymentProfile;
import com.velmetra.hydip.wear.shared.network.messages.VerifyCodeResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Shortcut that parses a JSON string into a fresh instance of the given type.
     */
    private static <T> T json(String json, Class<T> type) {
        return AbstractMessage.fromJsonString(json, type);
    }

    @Test
    public void discountCodeResults() {
        // The outcome string takes precedence over the applied flag: true alone is OK, true with
        // expired is expired, and an empty object is an error.
        assertEquals(ApplyCodeResponse.DISCOUNT_CODE_RESULT_OK, json("{\"campaign_code_applied\":true}", ApplyCodeResponse.class).getResolvedStatus());
        assertEquals(ApplyCodeResponse.DISCOUNT_CODE_RESULT_ALREADY, json("{\"campaign_code_applied\":false,\"code_application_result\":\"already_applied\"}", ApplyCodeResponse.class).getResolvedStatus());
        assertEquals(ApplyCodeResponse.DISCOUNT_CODE_RESULT_EXPIRED, json("{\"campaign_code_applied\":true,\"code_application_result\":\"expired\"}", ApplyCodeResponse.class).getResolvedStatus());
        assertEquals(ApplyCodeResponse.DISCOUNT_CODE_RESULT_ERROR, json("{}", ApplyCodeResponse.class).getResolvedStatus());
        // A login result with a token resolves through the same outcome strings, so invalid maps
        // to the invalid result.
        assertEquals(ApplyCodeResponse.DISCOUNT_CODE_RESULT_INVALID, ApplyCodeResponse.resolveLoginResponse(json("{\"token\":\"t\",\"code_application_result\":\"invalid\"}", VerifyCodeResult.class)));
    }

    @Test
    public void discountListGroupsFeaturedAndSplitsActiveByProduct() {
        // A frequent-refill group with 3 of 3 fills done, which ends up under the featured title.
        DiscountGroup refill = json("{\"uid\":\"f\",\"kind\":\"frequent_refill\",\"required_fills\":3,\"completed_fills\":3,\"discounts\":[]}", DiscountGroup.class);
        DiscountGroup active = json("{\"uid\":\"a\",\"name\":\"Winter\",\"discounts\":[{\"product_code\":1,\"value_cpl\":4,\"volume_limit\":50},{\"product_code\":2,\"value_cpl\":0},{\"product_code\":3,\"value_cpl\":2.5}]}", DiscountGroup.class);
        DiscountCategory category = new DiscountCategory();
        category.setSourceDiscounts(new ArrayList<>(Arrays.asList(refill, active)));
        // The rows are the featured title, the refill group, the Active title, then one group per
        // product with a non-zero discount; product 2 at 0 cpl adds none, giving five rows.
        List<Object> rows = category.reformatPlainWithTitles();
        assertEquals(5, rows.size());
        assertEquals("Featured Promotions", rows.get(0));
        assertEquals(refill, rows.get(1));
        assertEquals("Active", rows.get(2));
        DiscountGroup first = (DiscountGroup) rows.get(3);
        assertEquals("Winter", first.getName());
        DiscountGroupProduct product = first.getProductDiscounts().get(0);
        // The description is bold HTML, and the volume limit is added only when the product has
        // one.
        assertEquals("<b>4c off</b> per litre up to <b>50 litres</b>", product.getDescription());
        assertEquals("<b>2.5c off</b> per litre", ((DiscountGroup) rows.get(4)).getProductDiscounts().get(0).getDescription());
        // A second call gives five rows again, so the split does not stack on the earlier result.
        assertEquals(5, category.reformatPlainWithTitles().size());

        // A group is done when its completed fills reach the required fills: 3 of 3 is done, 1 of
        // 3 is not.
        assertTrue(refill.isDone());
        assertTrue(refill.getPromptLabel().startsWith("Enjoy the following discounts before "));
        assertFalse(json("{\"required_fills\":3,\"completed_fills\":1}", DiscountGroup.class).isDone());
    }

    @Test
    public void transactionTotalsAreTheSameOnEachRefresh() {
        // One month holding one transaction flattens into two rows, and asking twice checks that
        // the rows are not added again.
        FuelTransactionFilterResult result = json("{\"transactions_per_month\":[{\"transactions\":[{\"gross_value\":50.0,\"discount_total\":2.5}]}]}", FuelTransactionFilterResult.class);
        assertEquals(2, result.getFlatResults().size());
        assertEquals(2, result.getFlatResults().size());
        // The total is the gross value of 50.0, with the 2.5 discount not taken off.
        assertEquals(50.0, result.getComputedTotal(), 0.001);
    }

    @Test
    public void sitesCardsAndProfiles() {
        // A latitude alone does not count as coordinates, and an empty hose list counts as no
        // hoses.
        FuelSite site = json("{\"latitude\":-33.8,\"hoses\":[]}", FuelSite.class);
        // This overload parses into a given FuelSite instance.
        assertEquals("Harbour St Fuel", AbstractMessage.fromJsonString("{\"name\":\"Harbour St Fuel\"}", new FuelSite()).getName());
        assertFalse(site.hasCoords());
        assertFalse(site.hasHoses());
        assertTrue(json("{\"latitude\":-33.8,\"longitude\":151.2,\"hoses\":[{\"uid\":\"h\"}]}", FuelSite.class).hasHoses());

        // A card brand maps to a Stripe drawable, and a null brand maps to the bank error icon.
        assertEquals(com.stripe.android.R.drawable.stripe_ic_visa_template_32, DriverCard.resolveCardResource("VISA"));
        assertEquals(com.stripe.android.R.drawable.stripe_ic_bank_error, DriverCard.resolveCardResource(null));
        // Cards with and without a url do not compare equal.
        assertFalse(json("{\"url\":\"https://fc.test/cards/1/\"}", DriverCard.class).equals(json("{}", DriverCard.class)));

        // A payment profile with icon 1 is named Marine.
        assertEquals("Marine", json("{\"icon\":1}", PaymentProfile.class).getDisplayName());
    }
}
