/*
 * A promotion built of a condition and benefits: when the items that count for the condition
 * reach its minimum quantity and amount, each benefit is processed on the ticket. A combo takes
 * the condition items as one group, which the best combination consumes together.
 */
package engine.promotion

import catalog.Item
import catalog.Ticket
import engine.benefit.BenefitBase
import engine.response.OptionalApply
import engine.response.PromotionApply
import maps.MapBase

class ModularPromotion extends PromotionBase {

    List<BenefitBase> benefits = []
    boolean hasCombo
    /** The items that count for the condition. */
    Closure<Boolean> conditionItemsSet = { Item it -> true }
    double minQty
    double minAmount
    Closure<Boolean> hasBaseAmountOrQtyAsSimpleConditionClosure = { -> minQty > 0 || minAmount > 0 }
    Closure<Boolean> hasUnionBenefitAppliedElementClosure

    @Override
    PromotionApply evaluate(OptionalApply apply, MapBase map) {
        Ticket ticket = apply.ticket
        PromotionApply pa = new PromotionApply(promotionBase: this, isCombo: hasCombo)
        Collection<Item> items = ticket.items.values().findAll(conditionItemsSet)
        double qty = items.sum(0d) { Item it -> it.qty } as double
        double amount = items.sum(0d) { Item it -> it.xprice } as double
        if (!items || qty < minQty || amount < minAmount) {
            return pa
        }
        ticket.benefitGroup = null
        benefits.each { BenefitBase benefit -> pa.benefitAppliedElements.addAll(benefit.process(ticket)) }
        Ticket condition = new Ticket(keyTicket: ticket.keyTicket, benefitGroup: ticket.benefitGroup)
        items.each { Item it -> condition.items[it.sequence] = it }
        pa.conditionAppliedElements << condition
        return pa
    }
}
