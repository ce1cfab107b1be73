/*
 * Gift benefit of a promotion that renames the lowercase giftid and gifttype keys and passes the
 * parent's response map through unchanged. Its static totalizedQty adds up gift quantities over
 * applied elements grouped by group.
 */
package engine.benefit

import engine.response.BenefitApply

import java.util.logging.Logger

/**
 * Class that represents a Gift Benefit of a promotion
 */

class GiftBenefit extends BenefitWithOptionalApplies {

    private static final transient Logger log = Logger.getLogger(GiftBenefit.class.getCanonicalName())
    static String BENEFIT_TYPE = "GiftBenefit"

    GiftBenefit(){
        benefitType = BENEFIT_TYPE
        renames = [giftid: "giftId", gifttype: "giftType"]
    }

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        return super.responseArgs(index, benefitAppliedElements)
    }

    static double totalizedQty(String qty, List<BenefitApply> realBenefitAppliedElements, boolean isCombo) {
        Double total = 0
        Double multiplier = Double.parseDouble(qty)
        Map map = realBenefitAppliedElements.groupBy { it.group }

        map?.each { String group, List<BenefitApply> appliedElements ->
            int div = isCombo ? appliedElements.size() : 1
            // For example, with qty "2", quantities 3 and 1 give 6 + 2 = 8, and a combo divides
            // the group's sum by its 2 elements, giving 4. A non-zero staggered value is added as
            // is, without the multiplier.
            total += (appliedElements.sum { BenefitApply app ->
                if (app.staggeredValue) return app.staggeredValue
                return app.getQty() * multiplier
            } as Double) / div

        }
        return total
    }


}
