/*
 * Drives the ticket cache and the evaluation engine with sale messages for store 9, terminal 3,
 * then reads the XML or embedded answers. Many tests build ModularPromotions and benefits in code,
 * wrap them in a MapBase with an evaluation function, and register it in CacheDataManager.maps
 * under a name. They call loadMaps first and then select the map with the map attribute. The
 * others rely on the default map's promotions, found by product code. Configuration and
 * CacheDataManager are static, so every test that changes a flag or folder restores it in finally.
 */
package engine

import cache.CacheDataManager
import cache.Configuration

import catalog.Item
import catalog.Payment

import engine.benefit.CalculatedCouponApplicationBenefit
import engine.benefit.FixedDiscountBenefit
import engine.benefit.LimitStatus
import engine.benefit.OrderCriteria
import engine.benefit.PaymentPlanBenefit
import engine.benefit.PercentageDiscountBenefit
import engine.benefit.RedeemPointsBenefit
import engine.benefit.StaggeredStep
import engine.evaluation.MaxDiscountCombined
import engine.evaluation.Simple
import engine.interpreter.RequestInterpreter
import engine.operation.OperationEvaluation
import engine.promotion.ModularPromotion

import maps.MapBase

import org.junit.Test

class TicketAndEvaluationTest {

    /**
     * Passing an attrs without init-tck (as '') continues the ticket already cached for store 9,
     * terminal 3 instead of starting a new one.
     */
    static String message(String children, String attrs = 'init-tck="true"') {
        "<message status=\"sale\" store=\"9\" terminal=\"3\" ${attrs}>${children}</message>"
    }

    static def evaluate(String text) {
        new XmlSlurper().parseText(new RequestInterpreter().interpret(text).evaluate())
    }

    @Test
    void ticketKeepsItsItemsAcrossMessagesAndVoidsBySeq() {
        evaluate(message('<product-add seq="1" product_id="1001" product_qty="1" price="100"/>' +
            '<product-add seq="2" product_id="3003" product_qty="2" price="5"/><payment-add seq="1" paym_id="2" amount="90"/>'))
        // Items are keyed by seq. Adding seq 3 and voiding seq 1 leaves keys {2, 3}, and
        // payment-del removes the only payment. With 1001 voided, only TWO_FOR and FIVE_POINTS
        // remain.
        def root = evaluate(message('<product-add seq="3" product_id="2002" product_qty="2" price="30"/>' +
            '<product-void seq="1"/><payment-del seq="1" amount="90"/>', ''))
        def ticket = CacheDataManager.tickets.values().find { it.store == '9' && it.terminal == '3' }
        assert ticket.items.keySet() == [2, 3] as Set && ticket.payments.isEmpty()
        assert ticket.items[2].qty == 2
        assert root.optional.promo*.@id*.text() as Set == ['TWO_FOR', 'FIVE_POINTS'] as Set
    }

    @Test
    void priceListFillsANewTicketAndIsReported() {
        // No price is sent, so the item takes the listed price of 30. The benefit's base is 2 × 30
        // = 60.00.
        def root = evaluate(message('<product-add seq="1" product_id="2002" product_qty="2"/>'))
        assert root.prices.item.@code.text() == '2002'
        assert root.prices.item.@price.text().toDouble() == 30d
        assert root.optional.promo.benefit.@baseAmount.text() == '60.00'
    }

    @Test
    void theBestCombinationIsChosen() {
        CacheDataManager.loadMaps()
        ModularPromotion percent = new ModularPromotion(name: "PERCENT", code: "B1", nro: "1", conditionItemsSet: { Item it -> it.code == "1001" })
        PercentageDiscountBenefit p = new PercentageDiscountBenefit(benefitNumber: "1", type: "discount",
            benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1001" })
        p.setPercent("10")
        percent.benefits << p
        ModularPromotion fixed = new ModularPromotion(name: "FIXED", code: "B2", nro: "2", conditionItemsSet: { Item it -> it.code == "1001" })
        FixedDiscountBenefit f = new FixedDiscountBenefit(benefitNumber: "2", type: "discount",
            benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1001" })
        f.setAmount("15")
        fixed.benefits << f
        // MaxDiscountCombined is given each promotion alone: 10% of 100 is 10, while the fixed
        // discount is 15. The larger one wins, so only FIXED is answered, and the answer reports
        // the map's version 2.
        CacheDataManager.maps['best'] = new MapBase(version: 2, promotions: [percent, fixed],
            function: new MaxDiscountCombined(new Simple(percent), new Simple(fixed)))
        def root = evaluate(message('<product-add seq="1" product_id="1001" product_qty="1" price="100"/>', 'init-tck="true" map="best"'))
        assert root.@mapversion.text() == '2'
        assert root.optional.promo*.@id*.text() == ['FIXED']
    }

    @Test
    void staggeredStepsPickThePercentByTheQuantityBought() {
        CacheDataManager.loadMaps()
        ModularPromotion steps = new ModularPromotion(name: "STEPS", code: "S1", nro: "1", conditionItemsSet: { Item it -> it.code == "1001" })
        PercentageDiscountBenefit p = new PercentageDiscountBenefit(benefitNumber: "1", type: "discount", staggeredUnit: "qty",
            staggered: [new StaggeredStep(nro: 1, min: 1, max: 1, applyValue: 10), new StaggeredStep(nro: 2, min: 2, applyValue: 20)],
            benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1001" })
        p.setPercent("5")
        steps.benefits << p
        CacheDataManager.maps['steps'] = new MapBase(version: 3, promotions: [steps], function: new MaxDiscountCombined(new Simple(steps)))
        // With qty 1, step 1 (min 1, max 1) gives 10% of 100 = 10.00. With qty 3, step 2 (min 2,
        // no max) gives 20% of 300 = 60.00. The base percent of 5 gives neither value.
        ['1': '10.00', '3': '60.00'].each { qty, value ->
            def root = evaluate(message("<product-add seq=\"1\" product_id=\"1001\" product_qty=\"${qty}\" price=\"100\"/>", 'init-tck="true" map="steps"'))
            assert root.optional.promo.benefit.apply.item.@value.text() == value
        }
    }

    @Test
    void negativeLinesAreLeftOutOfTheEvaluation() {
        def root = evaluate(message('<product-add seq="1" product_id="1001" product_qty="1" price="100"/>' +
            '<product-add seq="2" product_id="1001" product_qty="1" price="-50"/>'))
        // The -50 line is also code 1001 but is not applied; only seq 1 receives the discount.
        assert root.optional.promo.benefit.apply.item*.@seq*.text() == ['1']
    }

    @Test
    void loyaltyGivesPointsForEachUnit() {
        def root = evaluate(message('<product-add seq="1" product_id="3003" product_qty="2" price="5"/>'))
        // Two units give 10 points, 5 for each unit.
        assert root.optional.promo.benefit.@totalpoints.text() == '10'
    }

    @Test
    void mapsAreReadAgainWhenTheyChangeUnlessLoadingIsPaused() {
        String folder = Configuration.mapsFolder
        File script = new File(File.createTempDir(), 'default.groovy')
        // Each call rewrites the script and sets its modification time further ahead for each
        // higher version, so every write looks newer than the last. It then reads the version of
        // the map a fresh ticket gets. mapsLoaded is zeroed before the first call and again in
        // finally so this test and later ones see the folder reread.
        Closure mapVersion = { int version ->
            script.text = "new maps.MapBase(version: ${version}, function: new engine.evaluation.MaxDiscountCombined())"
            script.lastModified = System.currentTimeMillis() + version * 10000
            CacheDataManager.getTicketMap(new catalog.Ticket()).version
        }
        try {
            Configuration.mapsFolder = script.parent
            CacheDataManager.mapsLoaded = 0
            assert mapVersion(7) == 7
            Configuration.mapsLoadPaused = true
            // While loading is paused, the newer script for 8 is ignored and the map stays at 7.
            // Once resumed, version 9 is read.
            assert mapVersion(8) == 7
            Configuration.mapsLoadPaused = false
            assert mapVersion(9) == 9
        } finally {
            Configuration.mapsLoadPaused = false
            Configuration.mapsFolder = folder
            CacheDataManager.mapsLoaded = 0
        }
    }

    @Test
    void newPriceDiscountsDownToThePricePerUnit() {
        def root = evaluate(message('<product-add seq="1" product_id="4004" product_qty="3" price="10"/>'))
        assert root.optional.promo.benefit.@benefitType.text() == 'NewPrice'
        // Three units at 10 each get a 6.00 discount from the NewPrice benefit.
        assert root.optional.promo.benefit.apply.item.@value.text() == '6.00'
    }

    @Test
    void percentLoyaltyGivesPointsWorthAPartOfThePrice() {
        def root = evaluate(message('<product-add seq="1" product_id="5005" product_qty="1" price="150"/>'))
        // A price of 150 yields 3 points here, while the factor benefit in the next test yields
        // 300, that is 150 × 2.
        assert root.optional.promo.benefit.@totalpoints.text() == '3'
    }

    @Test
    void factorLoyaltyGivesThePriceTimesTheFactorInPoints() {
        def root = evaluate(message('<product-add seq="1" product_id="6006" product_qty="1" price="150"/>'))
        assert root.optional.promo.benefit.@totalpoints.text() == '300'
    }

    @Test
    void couponCarriesItsIdAndAmount() {
        def benefit = evaluate(message('<product-add seq="1" product_id="7007" product_qty="1" price="150"/>')).optional.promo.benefit
        assert benefit.@couponId.text() == 'C7' && benefit.@amount.text() == '20'
    }

    @Test
    void giftQuantityGrowsWithTheUnits() {
        def benefit = evaluate(message('<product-add seq="1" product_id="8008" product_qty="2" price="150"/>')).optional.promo.benefit
        assert benefit.@giftId.text() == 'G8' && benefit.@qty.text() == '2'
    }

    @Test
    void walletBenefitNamesItsWalletAndPercent() {
        def benefit = evaluate(message('<product-add seq="1" product_id="9009" product_qty="1" price="150"/>')).optional.promo.benefit
        assert benefit.@wallet.text() == 'W9' && benefit.@percent.text() == '5'
    }

    @Test
    void externalBenefitAppliesTheTerminalsBenefitOfItsType() {
        def benefit = evaluate(message('<product-add seq="1" product_id="1010" product_qty="1" price="150"/>' +
            '<benefit-add seq="4" benefit_id="B1" type="partner" benefit_type="desc" value="10"/>')).optional.promo.benefit
        // The external benefit takes its id, seq and value of 10 from the terminal's benefit-add
        // of type partner, and applies 10.00 to the item.
        assert benefit.@id.text() == 'B1' && benefit.@seq.text() == '4' && benefit.@discountAmount.text() == '10.00'
        assert benefit.apply.item.@value.text() == '10.00'
    }

    @Test
    void paymentPlanReportsItsPlanAndPaidAmount() {
        def benefit = evaluate(message('<product-add seq="1" product_id="1111" product_qty="2" price="150"/>')).optional.promo.benefit
        // The paid amount is 2 × 150 = 300.00 under plan PLAN11.
        assert benefit.@planId.text() == 'PLAN11' && benefit.@paymentAmount.text() == '300.00'
    }

    @Test
    void paymentPlanMatchesThePaymentsOfItsInstallments() {
        // installments '3,6' is a list. A payment matches only when its installments is one of the
        // list and its bank equals B1, so 6/B1 matches but 12/B1 and 6/B2 do not.
        PaymentPlanBenefit plan = new PaymentPlanBenefit(additionalAttributes: [installments: '3,6', bank: 'B1'])
        plan.fixNaming()
        assert plan.matches(new Payment(installments: '6', bank: 'B1')) && !plan.matches(new Payment(installments: '12', bank: 'B1'))
        assert !plan.matches(new Payment(installments: '6', bank: 'B2'))
    }

    @Test
    void aBalanceBenefitGivesNothingWithoutACustomer() {
        CacheDataManager.loadMaps()
        ModularPromotion balance = new ModularPromotion(name: "BALANCE", code: "BL", nro: "1", conditionItemsSet: { Item it -> it.code == "1001" })
        FixedDiscountBenefit f = new FixedDiscountBenefit(benefitNumber: "1", type: "discount", additionalAttributes: [balance: 'B1'],
            benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1001" })
        f.setAmount("15")
        balance.benefits << f
        CacheDataManager.maps['balance'] = new MapBase(version: 6, promotions: [balance], function: new Simple(balance))
        def root = evaluate(message('<product-add seq="1" product_id="1001" product_qty="1" price="100"/>', 'init-tck="true" map="balance"'))
        // The benefit carries a balance attribute, and without a customer on the ticket the
        // promotion is dropped entirely while the ack stays 0.
        assert root.@ack.text() == '0' && root.optional.promo.size() == 0
    }

    @Test
    void calculatedCouponIsWorthItsPercentOfTheItems() {
        def benefit = evaluate(message('<product-add seq="1" product_id="1313" product_qty="2" price="150"/>')).optional.promo.benefit
        // Items worth 2 × 150 = 300 yield a coupon cc13 worth 30.00, that is 10%.
        assert benefit.@couponId.text() == 'cc13' && benefit.@amount.text() == '30.00'
    }

    @Test
    void couponApplicationSpendsTheTicketsCouponsOfItsType() {
        def benefit = evaluate(message('<product-add seq="1" product_id="1414" product_qty="1" price="20"/>' +
            '<coupon-add seq="1" coupon_id="K1" type="cc13" amount="15"/><coupon-add seq="2" coupon_id="K2" type="other" amount="5"/>')).optional.promo.benefit
        // Only K1 has the benefit's type cc13, so its 15 is spent. K2 of type other is left out.
        assert benefit.@usedCoupons.text() == 'K1' && benefit.@discountAmount.text() == '15.00'
    }

    @Test
    void couponApplicationMatchesItsTypeInAnyCaseAndLeavesCouponsPastTheItemsAmount() {
        CacheDataManager.loadMaps()
        ModularPromotion coupons = new ModularPromotion(name: "COUPONS", code: "CP", nro: "1", conditionItemsSet: { Item it -> it.code == "1414" })
        CalculatedCouponApplicationBenefit c = new CalculatedCouponApplicationBenefit(benefitNumber: "1", type: "discount", additionalAttributes: [couponid: "CC13"],
            benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1414" })
        c.fixNaming()
        coupons.benefits << c
        CacheDataManager.maps['coupons'] = new MapBase(version: 7, promotions: [coupons], function: new MaxDiscountCombined(new Simple(coupons)))
        def benefit = evaluate(message('<product-add seq="1" product_id="1414" product_qty="1" price="20"/>' +
            '<coupon-add seq="1" coupon_id="K1" type="CC13" amount="20"/><coupon-add seq="2" coupon_id="K2" type="CC13" amount="5"/>',
            'init-tck="true" map="coupons"')).optional.promo.benefit
        // K1's 20 already covers the 20 item, so K2 is not used and the discount stays at 20.00.
        assert benefit.@usedCoupons.text() == 'K1' && benefit.@discountAmount.text() == '20.00'
    }

    @Test
    void redeemPointsPaysWithCardPointsUpToThePrice() {
        // At 10 points per unit of discount, 200 points pay 20.00. With 500 points the discount
        // stops at the price of 30, spending only 300 points.
        ['200': ['20.00', '200.0'], '500': ['30.00', '300.0']].each { points, paid ->
            def benefit = evaluate(message('<product-add seq="1" product_id="1616" product_qty="1" price="30"/>' +
                "<loyaltycard-add seq=\"1\" card_id=\"C9\" card_type=\"points\" amount=\"${points}\"/>")).optional.promo.benefit
            assert [benefit.@discountAmount.text(), benefit.@usedPoints.text()] == paid
        }
    }

    @Test
    void aLimitCutOnOneItemTakesOnlyItsPointsOffTheRedeemedPoints() {
        CacheDataManager.loadMaps()
        // Customer R1's limit 1 allows 20. The two items of 15 would redeem 30.00 (300 points),
        // but the limit cuts the discount to 20.00, and only the points of the cut part come off,
        // leaving 200.
        CacheDataManager.limitsStatus['R1'] = ['1': new LimitStatus(limitId: '1', maxValue: 20)]
        ModularPromotion redeem = new ModularPromotion(name: "REDEEM", code: "RP", nro: "1", conditionItemsSet: { Item it -> it.code == "1616" })
        RedeemPointsBenefit r = new RedeemPointsBenefit(benefitNumber: "1", type: "points", hasLimit: true,
            benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == "1616" })
        r.setFactor("10")
        redeem.benefits << r
        CacheDataManager.maps['redeem'] = new MapBase(version: 8, useLimits: true, promotions: [redeem], function: new Simple(redeem))
        def benefit = evaluate(message('<customer-add seq="1" customer_id="R1"/><loyaltycard-add seq="1" card_id="C9" card_type="points" amount="300"/>' +
            '<product-add seq="1" product_id="1616" product_qty="1" price="15"/><product-add seq="2" product_id="1616" product_qty="1" price="15"/>',
            'init-tck="true" map="redeem"')).optional.promo.benefit
        assert [benefit.@discountAmount.text(), benefit.@usedPoints.text()] == ['20.00', '200.0']
    }

    @Test
    void redeemOptionTradesTheCustomersPointsForItsDiscountWhenThereAreEnough() {
        // With 1000 points, option A on the 40 item spends 100 points for a 15.00 discount. With
        // 50 points the option is not taken, and both attributes are empty.
        ['1000': ['100.00', '15.00'], '50': ['', '']].each { points, used ->
            def benefit = evaluate(message("<customer-add seq=\"1\" customer_id=\"C1\" points=\"${points}\" redeem_points_price_factor=\"0.05\"/>" +
                '<product-add seq="1" product_id="1717" product_qty="1" price="40" redeem_option="A"/>')).optional.promo.benefit
            assert [benefit.@usedPoints.text(), benefit.apply.item.@value.text()] == used
        }
    }

    @Test
    void nonDiscountableItemsAreLeftOut() {
        // discountable="false" removes the only item, so no promotion answers while the ack stays
        // 0.
        def root = evaluate(message('<product-add seq="1" product_id="1001" product_qty="1" price="100" discountable="false"/>'))
        assert root.@ack.text() == '0' && root.optional.promo.size() == 0
    }

    @Test
    void unknownStatusesAndAllButControlWithLoyaltyDisabledAreEvaluated() {
        String item = '<product-add seq="1" product_id="1001" product_qty="1" price="100"/>'
        // An unknown status is still an evaluation. With loyalty disabled, loyaltyvalidation is
        // also evaluated as a sale, but a control message is not.
        assert new RequestInterpreter().interpret(message(item).replace('sale', 'whatever')) instanceof OperationEvaluation
        Configuration.isLoyaltyDisabled = true
        try {
            assert new RequestInterpreter().interpret(message(item).replace('sale', 'loyaltyvalidation')) instanceof OperationEvaluation
            assert !(new RequestInterpreter().interpret('<control><x name="mapreader" action="pause"/></control>') instanceof OperationEvaluation)
        } finally {
            Configuration.isLoyaltyDisabled = false
        }
    }

    @Test
    void embeddedResponseCarriesTheSameAnswer() {
        def op = new RequestInterpreter().interpret(message('<product-add seq="1" product_id="1001" product_qty="1" price="100"/>'))
        // toEmbedded gives the same result as objects instead of XML: ack 0 and TEN_OFF as the
        // only promotion.
        def embedded = ((OperationEvaluation) op).toEmbedded()
        assert embedded.ack == 0
        assert embedded.options*.promos.flatten()*.id == ['TEN_OFF']
    }

    @Test
    void aComboThatReportsParticipantsListsThemPerBenefit() {
        CacheDataManager.loadMaps()
        // The combo needs 2 units among A and B and discounts B. With A, B and C sold, the
        // participants are seqs 1 and 2 only. Because they are reported per benefit, the promotion
        // has no conditionParticipants.
        ModularPromotion combo = new ModularPromotion(name: "COMBO", code: "C1", nro: "1", hasCombo: true, reportParticipants: true,
            minQty: 2, conditionItemsSet: { Item it -> it.code in ['A', 'B'] })
        FixedDiscountBenefit f = new FixedDiscountBenefit(benefitNumber: "1", type: "discount",
            benefitItemsOrderCriteria: new OrderCriteria(), benefitedItemsSet: { Item it -> it.code == 'B' })
        f.setAmount("5")
        combo.benefits << f
        CacheDataManager.maps['combo'] = new MapBase(version: 4, promotions: [combo], function: new MaxDiscountCombined(new Simple(combo)))
        String sale = message(['A', 'B', 'C'].withIndex(1).collect { code, seq -> "<product-add seq=\"${seq}\" product_id=\"${code}\" product_qty=\"1\" price=\"10\"/>" }.join(''),
            'init-tck="true" map="combo"')
        def promo = evaluate(sale).optional.promo
        assert promo.benefit.comboParticipants.item*.@seq*.text() == ['1', '2']
        assert promo.conditionParticipants.size() == 0
        assert ((OperationEvaluation) new RequestInterpreter().interpret(sale)).toEmbedded().ack == 0
    }

    @Test
    void aPromotionBelowItsMinimumIsSuggested() {
        // One unit of 2002 is below TWO_FOR's minimum, so it appears under suggestions with the
        // item's seq. The embedded form carries the same descriptor.
        def op = new RequestInterpreter().interpret(message('<product-add seq="1" product_id="2002" product_qty="1" price="30"/>'))
        def suggested = new XmlSlurper().parseText(op.evaluate()).suggestions.promo
        assert [suggested.@id.text(), suggested.@'item-seq'.text()] == ['TWO_FOR', '1']
        assert ((OperationEvaluation) op).toEmbedded().suggestions*.descriptor == [suggested.@descriptor.text()]
    }

    @Test
    void embeddedApplyCarriesTheChosenRedeemOption() {
        def op = new RequestInterpreter().interpret(message('<customer-add seq="1" customer_id="C1" points="1000" redeem_points_price_factor="0.05"/>' +
            '<product-add seq="1" product_id="1717" product_qty="1" price="40" redeem_option="A"/>'))
        def apply = ((OperationEvaluation) op).toEmbedded().options[0].promos[0].benefits[0].applies[0]
        // The embedded apply keeps the customer's chosen option A with a 15.00 value, matching the
        // XML answer of the redeem option test.
        assert [apply.selectedOption, apply.benefitType, apply.percentageDiscount, apply.value] == ['A', 'percentage', '50.00', '15.00']
    }

    @Test
    void controlPausesAndResumesMapLoadingOnlyWhenEnabled() {
        String pause = '<control><x name="mapreader" action="pause"/></control>'
        // Without enablePosControl the pause is refused with ack 1. Once enabled, pause and
        // continue flip mapsLoadPaused, and an unknown action answers ack 3. Both flags are reset
        // in finally.
        assert evaluate(pause).@ack.text() == '1'
        Configuration.enablePosControl = true
        try {
            assert evaluate(pause).@ack.text() == '0' && Configuration.mapsLoadPaused
            assert evaluate('<control><x name="mapreader" action="continue"/></control>').@ack.text() == '0'
            assert !Configuration.mapsLoadPaused
            assert evaluate('<control><x name="mapreader" action="jump"/></control>').@ack.text() == '3'
        } finally {
            Configuration.enablePosControl = false
            Configuration.mapsLoadPaused = false
        }
    }
}
