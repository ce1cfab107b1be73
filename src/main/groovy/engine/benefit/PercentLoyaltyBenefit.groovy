/*
 * Awards loyalty points as a percentage of each applied element's amount. setPercent parses the
 * percent once into valueNum. calculateProportionalAppliedValue turns an element's amount into
 * rounded points and checks accumulated limits. process filters the inherited result through
 * LoyaltyBenefitCommon, and the report methods format points in the same rounding mode used to
 * compute them.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

class PercentLoyaltyBenefit extends BenefitBase {
    private String percent
    double valueNum
    private static final transient Logger log = Logger.getLogger(PercentLoyaltyBenefit.class.name)

    /**
     * Constructor. Sets the benefit type.
     */
    PercentLoyaltyBenefit() {
        benefitType = 'PercentLoyaltyBenefit'
    }

    void setPercent(String percent) {
        this.percent = percent
        // percent must be a numeric string. Parsing it here means the per-element calculation
        // never reparses it.
        valueNum = this.percent.toDouble()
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
 // Add additional information for loyalty benefits
        args.put('percent', Configuration.format(valueNum))
        args.put('type', getType())
        // Points are summed over all applied elements, giving 0.0 when there are none, and rounded
        // once more before formatting.
        args.put('totalpoints', Configuration.formatPoints(Configuration.roundPoint(benefitAppliedElements.sum(0.0d) { BenefitApply ba -> ba.points })))
        args
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        // process returns the filtered list, not the inherited one.
        LoyaltyBenefitCommon.filterApplies(super.process(ticket))
    }

    @Override
    void addAdditionalArgsToBenefitApply(BenefitApply benefitApply, Map<String, String> args) {
        // Uses the formatter that pairs with the rounding chosen in
        // calculateProportionalAppliedValue.
        if (Configuration.isRoundPointsTotalOnly()) {
            args.put('points', Configuration.formatPointsTotalCalc(benefitApply.points))
        } else {
            args.put('points', Configuration.formatPoints(benefitApply.points))
        }
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        // A null or zero staggered value falls back to the flat percent.
        Double valueToApply = benefitAppliedElement?.staggeredValue ?: valueNum
        // Determine points to be applied
        double calcPoints = xpToUse * valueToApply / 100

        // Then, check if global round required
        if (Configuration.roundPointsTotalOnly) {
            // Example: xpToUse 250 at 4 percent gives 10 points before rounding. Whether only
            // totals are rounded decides which rounding call applies.
            benefitAppliedElement.points = Configuration.roundPointTotalCalc(calcPoints)
        } else {
            benefitAppliedElement.points = Configuration.roundPoint(calcPoints)
        }

        // Limits are checked after rounding, against the stored points.
        checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
    }

    String getPercent() {
        return percent
    }

}
