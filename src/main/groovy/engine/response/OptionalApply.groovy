/*
 * One way to apply the map's promotions on a ticket: the working ticket, the promotions applied
 * in it, and the state the best-combination evaluation keeps between rounds.
 */
package engine.response

import catalog.Ticket
import engine.promotion.ModularPromotion

class OptionalApply implements Serializable {

    Ticket ticket
    /** The ticket as it was before the working ticket was consumed. */
    Ticket original
    List<PromotionApply> promotionApplies = []
    List<PromotionApply> stepPromotionApplies = []
    List<ModularPromotion> maxDiscountAllApply = []

    /** The applies found so far become the steps to combine. */
    void saveStepPromotionApplies() {
        stepPromotionApplies = new ArrayList<PromotionApply>(promotionApplies)
    }

    void saveConsumeOriginalTicket() {
        original = ticket
        ticket = ticket.cloneTicket()
    }

    /**
     * The promotions of the steps become the candidates, and the steps start over; the applies are
     * the steps from then on, so the limit checks and merges after the consume loop see them.
     */
    void saveStepPromotionAppliesInMaxDiscountAllApply() {
        maxDiscountAllApply = stepPromotionApplies.collect { it.promotionBase }.findAll { it instanceof ModularPromotion }.unique() as List<ModularPromotion>
        stepPromotionApplies = []
        promotionApplies = stepPromotionApplies
    }

    void combineStepPromotionApplies() {
        promotionApplies = new ArrayList<PromotionApply>(stepPromotionApplies)
    }

    void restoreConsumeTicket() {
        if (original != null) {
            // The limit balances the checks left on the consumed ticket stay for the response.
            original.limitBalances = ticket.limitBalances
            ticket = original
        }
    }
}
