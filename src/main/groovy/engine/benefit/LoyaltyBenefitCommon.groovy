/*
 * Shared rules of the point benefits.
 */
package engine.benefit

import engine.response.BenefitApply

class LoyaltyBenefitCommon {

    /** Only applies that give points are kept. */
    static List<BenefitApply> filterApplies(List<BenefitApply> applies) {
        return applies.findAll { BenefitApply ba -> ba.points > 0 }
    }
}
