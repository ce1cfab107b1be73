/*
 * Applies a percentage discount spread over the elements a benefit touches. Each element's share
 * comes from cumulative amounts. It is then checked against accumulated limits and charged to the
 * customer's balances. The static form takes the percent and the benefit as parameters, so it can
 * run for any BenefitBase.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

class PercentageDiscountBenefit extends MonetaryBenefitBase {
    private static final transient Logger log = Logger.getLogger(PercentageDiscountBenefit.class.name)
    double valueNum

    /**
     * Constructor. Define the name type.
     */
    PercentageDiscountBenefit() {
        benefitType = 'PercentageDiscount'
    }

    void setPercent(String percent) {
        value = percent
        // The percent is kept both as the inherited string value and as a parsed double, so it
        // must be numeric.
        valueNum = value.toDouble()
    }
    /**
     * Calculate the proportional discount of the element, using the staggered value if present,
     * then check limits and update customer balances.
     *
     * @param benefitAppliedElement   BenefitApply element.
     * @param item The item of the element.
     * @param xpToUse XP to apply.
     * @param xpSum XP accumulated.
     * @param xpPartial Partial XP already applied.
     * @param ticket The ticket.
     */

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        // A null or zero staggered value falls back to the flat percent.
        calculateProportionalAppliedValue(benefitAppliedElement, item, benefitAppliedElement.staggeredValue ?: valueNum, xpToUse, xpSum, xpPartial, this, ticket)
    }

    /**
     * Each element gets the rounded discount on the running total minus the rounded discount on
     * what came before, so element values add up to the rounded discount of the whole. Example: at
     * 10 percent, xpPartial 100 and xpToUse 50 give 15 - 10 = 5.
     */
    static calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double valueToApply, double xpToUse, double xpSum, double xpPartial, BenefitBase benefit, Ticket ticket) {
        // Calculate proportional discount from value
        benefitAppliedElement.value = Configuration.roundDecimal((xpPartial + xpToUse) * (valueToApply / 100)) - Configuration.roundDecimal((xpPartial * (valueToApply / 100)))

        // Check for limits to apply to the benefit and customer
        benefit.checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
        // Balances are updated only after the limit check has run on the element's value.
        benefit.updateTicketCustomerBalances(benefitAppliedElement, ticket)
        return null
    }

    /**
     * Make arguments for report.
     *
     * @param index               Benefit display order.
     * @param benefitAppliedElements The elements affected by benefit.
     * @return Arguments for the report.
     */
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        // Call the super method for basic info arguments
        Map args = super.responseArgs(index, benefitAppliedElements)
 // Add additional information for discount benefits
        args.put('discountPercentage', Configuration.format(value.toDouble()))
        // unit and name are reported only when they are set.
        if (getUnit() != null)
            args.put('unit', getUnit())
        if (getName() != null)
            args.put('name', getName())
        args
    }

    @Override
    double getTotalBenefit(double xpSum) {
        // Returns an unrounded total. Example: xpSum 200 at 15 percent gives 30.
        return xpSum * (valueNum / 100)
    }
}
