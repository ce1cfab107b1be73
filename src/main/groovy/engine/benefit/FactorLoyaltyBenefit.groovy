/*
 * Awards loyalty points equal to an item price multiplied by a factor. The base class produces the
 * applications, and process passes them through LoyaltyBenefitCommon.filterApplies. Per-item
 * points come from calculateProportionalAppliedValue, which then checks accumulated limits.
 * Configuration.isRoundPointsTotalOnly picks the rounding used both when computing points and when
 * formatting them, so both places must agree.
 */
package engine.benefit

import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import groovy.util.logging.Log

@Log
public class FactorLoyaltyBenefit extends BenefitWithOptionalApplies {
    String factor

    FactorLoyaltyBenefit() {
        this.benefitType = "FactorLoyaltyBenefit"
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements){
        Map ret = super.responseArgs(index, benefitAppliedElements)
        ret.put("factor", Configuration.format(factor))
        ret.put("type", getType())
        // Sums the points of every application, starting from 0d so an empty list yields 0. For
        // example, 1.5 and 2.25 give 3.75 before roundPoint.
        ret.put("totalpoints", Configuration.formatPoints(Configuration.roundPoint(benefitAppliedElements.sum(0d){ BenefitApply ba -> ba.getPoints()} )))
        return ret
    }

    @Override
    void addAdditionalData(List<BenefitApply> aplicaciones, Map<String, String> additionalData) {
        super.addAdditionalData(aplicaciones, additionalData)
        additionalData.put("factor", Configuration.format(factor))
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        return LoyaltyBenefitCommon.filterApplies(super.process(ticket))
    }

    @Override
    void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        // A staggered value wins when it is non-null and non-zero; otherwise the factor string is
        // parsed on each call and must be numeric.
        double factorNum = benefitAppliedElement.getStaggeredValue()?:Double.parseDouble(factor)
        // When the original price differs from the price with taxes, the taxed price replaces
        // xpToUse. For example, original 10, taxed 12.1 and factor "2" give 24.2 points before
        // rounding.
        xpToUse = item.getXpriceOriginal() != item.getPriceWithTaxes() ? item.getPriceWithTaxes() : xpToUse
        double calcPoints = xpToUse * factorNum
        if(Configuration.isRoundPointsTotalOnly()){
            benefitAppliedElement.setPoints(Configuration.roundPointTotalCalc(calcPoints))
        } else {
            benefitAppliedElement.setPoints(Configuration.roundPoint(calcPoints))
        }
        checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
    }

    @Override
    void addAdditionalArgsToBenefitApply(BenefitApply benefitApply, Map<String, String> args) {
        if(Configuration.isRoundPointsTotalOnly()){
            args.put("points", Configuration.formatPointsTotalCalc(benefitApply.getPoints()))
        } else {
            args.put("points", Configuration.formatPoints(benefitApply.getPoints()))
        }
    }
}
