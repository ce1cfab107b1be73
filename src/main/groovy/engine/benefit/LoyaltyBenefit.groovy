/*
 * Loyalty benefit that awards points instead of money and can be prorated. fixNaming caches the
 * numeric value, calculateProportionalAppliedValue sets each applied element's points,
 * responseArgs adds unit, value, type and summed points, and process filters the parent's applies
 * through LoyaltyBenefitCommon.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import java.util.logging.Logger

/**
 * Class that represents a Loyalty Benefit of a promotion
 */

class LoyaltyBenefit extends BenefitBase {

    /**
     * Numeric copy of value, set in fixNaming and used when an applied element has no staggered
     * value.
     */
    double valueNum
    private static final transient Logger log = Logger.getLogger(LoyaltyBenefit.class.getCanonicalName())

    LoyaltyBenefit() {
        setIsProrrateable(true)
        benefitType = 'LoyaltyBenefit'
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        double calcPoints = 0
        Double valueToApply = benefitAppliedElement?.getStaggeredValue() ?: this.valueNum // the staggered value takes precedence when present
        // Per-unit points scale with the item's qty or magnitude, so value 5 on qty 3 gives 15.
        // Any other unit shares the value by the item's part of the total, so 10 × 30 / 120 = 2.5.
        if (this.unit in ['qty', 'magnitude']) {
            double factor = (this.unit == 'qty') ? item.getQty() : item.getMagnitude()
            calcPoints = valueToApply * factor
        } else {
            calcPoints = valueToApply * xpToUse / xpSum
        }

        // This rounding mode matches the formatting chosen in addAdditionalArgsToBenefitApply, and
        // limits are checked only after rounding.
        if (Configuration.isRoundPointsTotalOnly()) {
            benefitAppliedElement.points = Configuration.roundPointTotalCalc(calcPoints)
        } else {
            benefitAppliedElement.points = Configuration.roundPoint(calcPoints)
        }
        checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map ret = super.responseArgs(index, benefitAppliedElements)
        // The sum starts at 0.0, so an empty list reports zero total points.
        ret << [unit     : this.unit,
                value    : Configuration.format(this.value.toDouble()),
                type     : this.type,
                totalpoints: Configuration.formatPoints(benefitAppliedElements.sum(0.0d) { BenefitApply ba -> ba.getPoints() }),
        ]
        return ret
    }

    @Override
    void fixNaming() {
        super.fixNaming()
        valueNum = value.toDouble()
    }

    @Override
    void addAdditionalArgsToBenefitApply(BenefitApply benefitApply, Map<String, String> args) {
        if (Configuration.isRoundPointsTotalOnly()) {
            args.points = Configuration.formatPointsTotalCalc(benefitApply.getPoints())
        } else {
            args.points = Configuration.formatPoints(benefitApply.getPoints())
        }
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        return LoyaltyBenefitCommon.filterApplies(super.process(ticket))
    }


}
