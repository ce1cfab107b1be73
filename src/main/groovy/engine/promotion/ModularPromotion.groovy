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
    /** What the terminal is told when the ticket has condition items below the minimum; without it nothing is suggested. */
    String descriptorForSuggestion
    /** Given the answer's ticket, a ticket of its condition items that the combo does not take. */
    Closure<Ticket> conditionElementsNotInComboClosure = { Ticket ticket ->
        Collection<Item> items = conditionItems(ticket)
        ticketOf(ticket, reachesMinimum(items) ? [] : items)
    }

    @Override
    PromotionApply evaluate(OptionalApply apply, MapBase map) {
        Ticket ticket = apply.ticket
        PromotionApply pa = new PromotionApply(promotionBase: this, isCombo: hasCombo)
        Collection<Item> items = conditionItems(ticket)
        if (!reachesMinimum(items)) {
            return pa
        }
        ticket.benefitGroup = null
        benefits.each { BenefitBase benefit -> pa.benefitAppliedElements.addAll(benefit.process(ticket)) }
        Ticket condition = ticketOf(ticket, items)
        condition.benefitGroup = ticket.benefitGroup
        pa.conditionAppliedElements << condition
        return pa
    }

    /** The suggestion for a ticket whose condition items stay below the minimum, or null. */
    Suggestion suggestion(Ticket ticket) {
        Collection<Item> items = conditionItems(ticket)
        descriptorForSuggestion && items && !reachesMinimum(items) ?
            new Suggestion(descriptorForSuggestion: descriptorForSuggestion, ticket: ticketOf(ticket, items)) : null
    }

    Collection<Item> conditionItems(Ticket ticket) {
        ticket.items.values().findAll(conditionItemsSet)
    }

    boolean reachesMinimum(Collection<Item> items) {
        items && (items.sum(0d) { Item it -> it.qty } as double) >= minQty && (items.sum(0d) { Item it -> it.xprice } as double) >= minAmount
    }

    private static Ticket ticketOf(Ticket ticket, Collection<Item> items) {
        Ticket found = new Ticket(keyTicket: ticket.keyTicket)
        items.each { Item it -> found.items[it.sequence] = it }
        found
    }
}
