/*
 * Turns a ticket's discountable items into per-item coupon amounts for a calculated-coupon
 * benefit, and reports those amounts back as averaged or summed figures. fixNaming reads the
 * configured attributes into factor, amountApplicationType, couponId and accumulateInSingleCoupon,
 * and it must run before process for the factor to be set. process tags every apply from one call
 * with a shared random group id. calculateAmount divides the applies' summed coupon amounts by
 * qty, and it backs responseArgs, addAdditionalData and calculateQuantityAndAmount.
 */
package engine.benefit

import cache.CacheDataManager
import cache.Configuration
import catalog.Item
import catalog.Ticket
import engine.response.BenefitApply
import engine.response.CalculatedCouponBenefitApply
import java.util.logging.Level
import java.util.logging.Logger

class CalculatedCouponBenefit extends BenefitBase {
    
    static String CALCULATED_COUPON_BENEFIT = "CalculatedCouponBenefit"
    
    String couponId = ""
    /**
     * Holds a fraction for percentage mode (fixNaming divides by 100), the total coupon value for
     * fixed mode, and 0 for external mode.
     */
    double factor = 0
    String amountApplicationType = PERCENTAGE_TYPE
    boolean accumulateInSingleCoupon
    
    final String PERCENTAGE_TYPE = "percentage"
    final String AMOUNT_TYPE = "fixedAmount"
    final String EXTERNAL_TYPE = "externalAmount"
    final String VALUE_PARAMETER = "calculatedCouponValue"
    final String ACCUMULATE_IN_SINGLE_COUPON = "accumulateInSingleCoupon" 
    
    private static transient final Logger log = Logger.getLogger(CalculatedCouponBenefit.class.getName())
    
    CalculatedCouponBenefit() {
        benefitType = CALCULATED_COUPON_BENEFIT
        renames = ["couponid":"couponId"]
    }
    
    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map args = super.responseArgs(index, benefitAppliedElements)
        args["amount"] = Configuration.format(calculateAmount(benefitAppliedElements))
        return args
    }
    
    double calculateAmount(List<BenefitApply> benefitAppliedElements) {
        // A missing, empty or zero qty becomes a divisor of 1. Example: applies of 10 and 20 with
        // qty "3" give 30 / 3 = 10.
        double prorrated = this.qty ? this.qty.toDouble() : 0
        if (prorrated == 0) {
            prorrated = 1
        }
        (benefitAppliedElements.sum { BenefitApply apply -> (apply as CalculatedCouponBenefitApply).amountForCoupon } as Double) / prorrated
    }
    
    @Override
    List<BenefitApply> process(Ticket ticket) {
        List res = []
        String uuid = UUID.randomUUID().toString()
        // The same id goes on the ticket and on each apply built below, so later grouping by group
        // gathers exactly this call's applies.
        ticket.setBenefitGroup(uuid)
        Double couponAmountResult = 0D
        CacheDataManager.prepareInfoLimitsByBenefit(this, ticket)
        limitApplied = false
        Collection itemsToApply = getBenefitSet(ticket)
        Double staggeredStepValue = calculateStaggeredStepValue(ticket)
        // A non-zero staggered step value overrides the configured factor.
        Double factorToApply = staggeredStepValue ?: this.factor
        Double fixedProrated = 0
        if(this.@amountApplicationType == AMOUNT_TYPE) {
            // Splits the fixed amount evenly over the benefit set, including items later skipped
            // as non-discountable. Example: 30 over 3 items gives 10 each; an empty or null set
            // divides by 1.
            fixedProrated = factorToApply/(itemsToApply?itemsToApply.size():1)
        } else if(this.@amountApplicationType == PERCENTAGE_TYPE) {
            // A staggered value arrives as a whole percentage, while factor is already a fraction.
            // Example: 15 becomes 0.15, and on an xprice of 200 that yields a coupon of 30.
            factorToApply = staggeredStepValue ? staggeredStepValue / 100D : this.factor
        }
        if (itemsToApply != null) {
            itemsToApply.each { Item item ->
                if(item?.getDiscountable() == 'true') {
                    // In 'original-price' mode the base is the unit original price times quantity,
                    // so earlier discounts folded into xprice are ignored.
                    double xpToUse = getApplicationPriceType() == 'original-price' ? (item.getUnitXPriceOriginal() * item.qty):item.getXprice()
                    couponAmountResult = 0D
    
                    if (amountApplicationType == AMOUNT_TYPE) {
                        couponAmountResult = fixedProrated
                    } else if (amountApplicationType == EXTERNAL_TYPE){ //Monto del cupón calculado externamente por ítem
                        if (item.magnitude != 0){
                            // The externally supplied per-unit value scales by magnitude when it
                            // is non-zero, otherwise by quantity.
                            couponAmountResult = item.calCouponVal * item.magnitude
                        } else {
                            couponAmountResult = item.calCouponVal * item.qty
                        }
                    } else {
                        couponAmountResult = (xpToUse * factorToApply)
                    }
                    
                    // Zero, negative, NaN and infinite amounts all fail this test, so no apply is
                    // produced for them.
                    if(couponAmountResult > 0 && couponAmountResult < Double.MAX_VALUE) {
                        CalculatedCouponBenefitApply tempBenefitApply = new CalculatedCouponBenefitApply()
                        tempBenefitApply.value = couponAmountResult
                        tempBenefitApply.amountForCoupon = couponAmountResult
                        // The throwaway apply lets the limit check run, and possibly veto, before
                        // a real apply is built.
                        checkPartialAccumulatedLimits(tempBenefitApply, ticket)
                        if(tempBenefitApply.performApply) {
                            CalculatedCouponBenefitApply benefitApply = new CalculatedCouponBenefitApply()
                            benefitApply.benefit = this
                            benefitApply.group = uuid
                            benefitApply.seq = item.sequence
                            benefitApply.qty = item.qty
                            benefitApply.seqOriginal = item.seqOriginal
                            benefitApply.magnitude = item.magnitude
                            benefitApply.xprice = xpToUse
                            // Takes the probe's value rather than couponAmountResult, so whatever
                            // the limit check leaves there is what gets recorded.
                            benefitApply.amountForCoupon = tempBenefitApply.value
                            benefitApply.subTicketIdentifier = ticket.getSubTicketIdentifier()
                            benefitApply.staggeredValue = staggeredStepValue
                            res << benefitApply
                        }
                    } else if(log.isLoggable(Level.WARNING)){
                            log.warning("No se otorga el cupón para el item seq=${item.sequence ?: ''} ya que se obtuvo un valor de monto inválido.")
                    }
                }
            }
        }
        return res
    }
    
    @Override
    void fixNaming() {
        super.fixNaming()
        String aaType = getAdditionalAttributes().get("amountApplicationType")
        // When no application type is given but a bare percentage attribute exists, that value is
        // read as a whole percentage. Example: "10" becomes factor 0.1.
        if(aaType == null && getAdditionalAttributes().containsKey(PERCENTAGE_TYPE)) {
            aaType = PERCENTAGE_TYPE
            factor = Double.parseDouble(getAdditionalAttributes().get(PERCENTAGE_TYPE) as String) / 100
        } else if (aaType == PERCENTAGE_TYPE) {
            factor = Double.parseDouble(getAdditionalAttributes().get(VALUE_PARAMETER) as String) / 100
        } else if (aaType == AMOUNT_TYPE) {
            factor = Double.parseDouble(getAdditionalAttributes().get(VALUE_PARAMETER) as String)
        } else if (aaType == EXTERNAL_TYPE) {
            factor = 0
        } else {
            // An unrecognised type falls back to percentage with a zero factor, so process yields
            // no coupon unless a staggered value applies.
            aaType = PERCENTAGE_TYPE
            factor = 0
        }
        amountApplicationType = aaType
        if(getAdditionalAttributes().containsKey("couponId")) {
            couponId = getAdditionalAttributes().get("couponId")
        }
        if(getAdditionalAttributes().containsKey(ACCUMULATE_IN_SINGLE_COUPON)) {
            accumulateInSingleCoupon = Boolean.parseBoolean(getAdditionalAttributes().get(ACCUMULATE_IN_SINGLE_COUPON).toString())
        }
    }
    
    @Override
    void addAdditionalData(List<BenefitApply> applies, Map<String, String> additionalData) {
        super.addAdditionalData(applies, additionalData)
        // Publishes the same computed figure under both keys.
        additionalData.put("amount", Configuration.format(calculateAmount(applies)))
        additionalData.put("amountCoupon", Configuration.format(calculateAmount(applies)))
    }
    
    Map<String,String> calculateQuantityAndAmount(boolean isCombo, List<BenefitApply> realBenefitAppliedElements, String fldQty, String fldAmount){
        if(!isCombo)
            // Non-combo benefits contribute no quantity or amount fields.
            return [:]
            
        Double total = 0
        Double amount = 0
        String fieldQuantityValue
        String fieldAmountValue
        // Requires qty to be a numeric string; a null or non-numeric qty throws here.
        Double quantityOfCouponsToIssue = Double.parseDouble(getQty())
        if(this.accumulateInSingleCoupon) {
            // Each group holds the applies from one process call. Example: qty 2 and two groups
            // whose calculateAmount is 5 each give amount 20.
            def map = realBenefitAppliedElements.groupBy{ it.group }
            if(map != null) {
                map.each { String key, List<BenefitApply> value ->
                    amount += calculateAmount(value) * quantityOfCouponsToIssue
                }
            }
            fieldQuantityValue = Configuration.formatCountable(quantityOfCouponsToIssue)
            // In accumulate mode the quantity stays qty and the amount is averaged over it.
            // Example: 20 / 2 gives 10.
            fieldAmountValue = Configuration.format(amount/quantityOfCouponsToIssue)
        }
        else {
            def map = realBenefitAppliedElements.groupBy{ it.group }
            if(map != null) {
                map.each { String key, List<BenefitApply> value ->
                    amount += calculateAmount(value) * quantityOfCouponsToIssue
                    total += quantityOfCouponsToIssue
                }
            }
            fieldQuantityValue = Configuration.formatCountable(total)
            // Otherwise every group adds qty coupons. In the example the total is 4 and the amount
            // is 20 / 4 = 5. With no groups the total is 0, and the amount divides by 1.
            fieldAmountValue = Configuration.format(amount/(total==0?1:total))
        }
        return [(fldQty) : fieldQuantityValue, (fldAmount) : fieldAmountValue]
    }
    
}
