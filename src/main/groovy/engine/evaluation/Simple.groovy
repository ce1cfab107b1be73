/*
 * The leaf of an evaluation tree: one promotion, applied to each optional apply that it fits.
 */
package engine.evaluation

import engine.promotion.ModularPromotion
import engine.response.OptionalApply
import engine.response.PromotionApply
import maps.MapBase

class Simple extends FunctionBase {

    ModularPromotion promotion

    Simple(ModularPromotion promotion) {
        this.promotion = promotion
    }

    @Override
    List<OptionalApply> evaluate(List<OptionalApply> optionalApplies, MapBase map) {
        optionalApplies.each { OptionalApply apply ->
            PromotionApply pa = promotion.evaluate(apply, map)
            if (pa.benefitAppliedElements) {
                apply.promotionApplies << pa
                apply.stepPromotionApplies << pa
            }
        }
        return optionalApplies
    }
}
