/*
 * Grants a fixed discount amount that is prorated across ticket items. setAmount keeps the string
 * value and its parsed number together. Proration depends on the unit. For "qty" or "magnitude"
 * the amount is multiplied by the item's quantity or magnitude. Otherwise each item gets a
 * price-proportional share, taken as the difference of two rounded cumulative amounts. The static
 * overload takes the unit, amount and benefit as parameters, so proration does not depend on this
 * instance's fields.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import groovy.util.logging.Log

/**
 * Benefit of Amount class
 */
@Log
public class FixedDiscountBenefit extends MonetaryBenefitBase{
    double valueNum

    FixedDiscountBenefit() {
        this.benefitType = "FixedDiscount"
        isProrrateable = true
    }

    public void setAmount(String amount){
        this.setValue(amount)
        // Double.parseDouble throws on a non-numeric amount, after setValue has already stored the
        // string.
        valueNum = Double.parseDouble(amount)
    }

    /**
     * Proration method for applied benefit
     * @param benefitAppliedElement BenefitApply
     * @param item Item
     * @param xpToUse double
     * @param xpSum double
     * @param xpSumOthers double
     */
    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpSumOthers, Ticket t){
        // A non-zero staggered value replaces the fixed amount for this application.
        calculateProportionalAppliedValue(benefitAppliedElement, unit, benefitAppliedElement.getStaggeredValue()?:valueNum, item, xpToUse, xpSum, xpSumOthers, this, t)
    }

    /**
     * Proration method for applied benefit
     * @param benefitAppliedElement BenefitApply
     * @param item Item
     * @param xpToUse double
     * @param xpSum double
     * @param xpSumOthers double
     */
    static void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, String unit, double valueNum, Item item, double xpToUse, double xpSum, double xpSumOthers, BenefitBase benefit, Ticket t){
        if(unit == "qty"){
            benefitAppliedElement.setValue(valueNum * item.getQty() )
        }else if(unit == "magnitude"){
            benefitAppliedElement.setValue(valueNum * item.getMagnitude() )
        }else {
            // Rounding the cumulative totals makes the per-item shares add up to the rounded
            // amount, provided xpSumOthers is the price of items already prorated. For example,
            // amount 9 with items 10 and 20 (xpSum 30) gives 3-0=3, then 9-3=6.
            benefitAppliedElement.setValue( Configuration.roundDecimal(valueNum * ( xpSumOthers + xpToUse ) / xpSum ) - Configuration.roundDecimal(valueNum * xpSumOthers / xpSum ) )
        }
        // Limits are checked before balances are updated, so balances reflect the value after any
        // limit adjustment.
        benefit.checkPartialAccumulatedLimits(benefitAppliedElement, t)
        benefit.updateTicketCustomerBalances( benefitAppliedElement, t)
    }

    @Override
    double getTotalBenefit(Ticket ticket){
        // Falls back to the fixed amount when the staggered total is null or zero.
        return getTotalBenefitStaggered(ticket) ?: valueNum
    }

    /**
     * Generates a Map with arguments from response
     * @param index Integer
     * @return Map
     */
    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitApplyElements){
        Map args = super.responseArgs(index, benefitApplyElements)
        // Each application value is rounded before summing, so the reported amount matches the sum
        // of the rounded per-item discounts.
        args.put("discountAmount", Configuration.format(benefitApplyElements.sum(0d){ BenefitApply it -> Configuration.roundDecimal(it.getValue())}))
        if(getUnit() != null)
            args.put("unit", getUnit())
        return args
    }
}
