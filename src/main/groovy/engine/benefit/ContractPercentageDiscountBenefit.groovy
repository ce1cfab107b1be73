/*
 * Percentage discount benefit that also enforces a per-customer limit kept on the ticket's
 * customer. getBenefitSet offers no items when that limit is missing or used up, or, with a
 * 'balance' attribute, when the customer lacks that balance key; otherwise it defers to the
 * parent. process takes the parent's applies and, unless the ticket is flagged to ignore limits,
 * passes them through processBalances. processBalances trims the applies against the remaining
 * limit and writes the leftover back to the customer, so each processed ticket consumes the limit.
 */
package engine.benefit

import catalog.Customer
import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import groovy.util.logging.Log

import helpers.TicketHelper

@Log
class ContractPercentageDiscountBenefit extends PercentageDiscountBenefit {
    static final String BALANCE_NOT_USED = ""

    ContractPercentageDiscountBenefit() {
        this.benefitType = 'ContractPercentageDiscount'
    }

    private  Customer getCustomer(Ticket ticket){
        return ticket.customers.values().with { delegate.empty ? null : delegate.first() as Customer }
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        List<BenefitApply> ret = super.process(ticket)
        // Tickets flagged to ignore limits keep the parent's applies untouched.
        if (!ticket.hasToIgnoreLimits) {
            ret=processBalances(ret, ticket)
        }
        return ret
    }

    List<BenefitApply> processBalances(List<BenefitApply> ret, Ticket ticket) {
        String balanceField=!additionalAttributes.containsKey('balance')?BALANCE_NOT_USED:additionalAttributes['balance']
        // With neither a limit nor a balance attribute there is nothing to enforce.
        if (!hasLimit && balanceField == BALANCE_NOT_USED) {
            log.fine("<-Beneficio no limitado")
            return ret
        }

        Customer customer = TicketHelper.getCustomer(ticket.keyTicket)

        // A limited benefit with no customer is not granted.
        if (!customer) {
            log.severe("beneficio limitado pero sin cliente o estado actual del limite, no se otorga")
            return []
        }

        //evaluo si no usa balance para el beneficio calculando si el limite anterior no tien el campo inicializado
        if (!customer.containsBalanceKey(balanceField)) {

            // Remaining limit for this benefit number; a negative stored value is treated as zero.
            Double limitedValue= customer._getLimitedBenefits()[benefitNumber] as Double
            if (limitedValue<0) limitedValue=0.0

            log.fine("limite actual=${limitedValue}")
            // Applies consume the limit in list order. With 100 left and applies of 60 and 70, the
            // first stays whole and leaves 40. The second is scaled by 40/70 to a valueWithTaxes
            // of 40. Any later apply with a positive valueWithTaxes is then scaled to zero.
            ret.forEach { BenefitApply it ->
                if (limitedValue < it.valueWithTaxes) {
                    log.info("apply limitado[${benefitNumber}][${it.seq}][${it.valueWithTaxes}] de ${limitedValue}]")
                    // A zero limit gives a zero ratio, so the apply's value is wiped out.
                    Double ratio = (limitedValue ? (1.0 * limitedValue) / it.valueWithTaxes : 0.0)
                    it.value *= ratio
                    it.valueWithTaxes = limitedValue
                    limitedValue= 0.0
                } else {

                    limitedValue = limitedValue - it.valueWithTaxes
                }
            }
            // Storing the leftover makes later tickets see the reduced limit.
            customer._getLimitedBenefits()[benefitNumber] = limitedValue
            log.fine("limite final=${limitedValue}")

        }
        return ret
    }

    @Override
    Collection<Item> getBenefitSet(Ticket ticket) {
        Collection res=[]
        Customer customer = TicketHelper.getCustomer(ticket.keyTicket)

        boolean useBalance = additionalAttributes.containsKey('balance')
        // Without a balance attribute, a customer whose limit entry is absent or not positive gets
        // no items; when there is no customer, this check is skipped.
        if (!useBalance && customer
                && (!customer._getLimitedBenefits().containsKey(benefitNumber) || customer._getLimitedBenefits()[benefitNumber] <= 0)) {
            log.info("limite por cliente alcanzado.${benefitNumber}")
            return res
        }

        if (useBalance && customer) {
            String balancefield = this.additionalAttributes['balance']
            if (!customer.containsBalanceKey(balancefield)) {
                return []
            }
        }

        res = super.getBenefitSet(ticket)
        return res
    }

    @Override
    boolean ignoreLimits() {
        return true
    }
}
