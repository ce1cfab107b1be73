/*
 * Base for benefits with a monetary impact. It reports itself as monetary, adds the proration
 * method to the response under a display label, and marks a benefit invalid when the ticket's
 * customer lacks its balance key.
 */
package engine.benefit

import catalog.Customer
import catalog.Ticket

import engine.response.BenefitApply

import helpers.TicketHelper

import java.util.logging.Level
import java.util.logging.Logger

import org.apache.commons.lang.StringUtils

/**
 * Represents common attributes for a benefit that has a monetary impact, i.e. it is not by points
 */
abstract class MonetaryBenefitBase extends BenefitBase{

    private static final transient Logger log = Logger.getLogger(MonetaryBenefitBase.class.name)

    /**
     * A method missing from this map, or a null method, puts null into the response.
     */
    static Map<String, String> prorationMethodsRenames = ['most-expensive-first': 'MORE EXPENSIVE FIRST',
                                                                         'cheapest-first'    : 'LESS EXPENSIVE FIRST', 'proportional': 'PROPORTIONAL']

    @Override
    Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        Map ret = super.responseArgs(index, benefitAppliedElements)
        ret.put("prorationMethod", prorationMethodsRenames[prorationMethod])

        return ret
    }

    @Override
    boolean isMonetary() {
        return true
    }

    @Override
    boolean isInvalidBalance(Ticket ticket) {
        String balanceKey = additionalAttributes['balance']
        // Checks run in this order: a blank balance key or a ticket that ignores balances never
        // invalidates. Only after that is the customer looked up, and a missing customer
        // invalidates.
        if (StringUtils.isBlank(balanceKey)) {
            return false
        }
        if(ticket.isIgnoreBalances()) return false
        Customer customer = TicketHelper.getCustomer(ticket.getKeyTicket())
        if (!customer) {
            if (log.isLoggable(Level.FINE)) log.fine("benefit :" + benefitNumber + " NOT apply because has balance: " + balanceKey + " but Has no customer")
            return true
        }
        return !customer.containsBalanceKey(balanceKey)
    }


}
