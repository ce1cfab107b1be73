/*
 * Represents a monetary benefit whose applications are computed by the external benefit type of
 * each matching catalog benefit on the ticket. The copy constructor builds an instance from a
 * template instance plus a catalog Benefit. It takes messages, account and application settings
 * from the template, and sequence, id and kind from the catalog entry. process gathers
 * applications from every matching ticket benefit, tags the ticket with a new benefit group, then
 * updates customer balances. responseArgs reports the discount as an amount or a percentage
 * depending on the external kind.
 */
package engine.benefit

import cache.Configuration

import catalog.Benefit
import catalog.Ticket

import engine.response.BenefitApply

import groovy.util.logging.Log

import helpers.ExceptionHelper

@Log
class ExternalBenefit extends MonetaryBenefitBase {
    double discountExternalBenefit
    Integer seq
    String id
    String externalBenefitType

    ExternalBenefit(){
        this.benefitType="ExternalBenefit"
    }

    ExternalBenefit(ExternalBenefit base, Benefit b) {
        this.benefitType="ExternalBenefit"
        this.TLOGMessage = base.getTLOGMessage()
        this.account = base.getAccount()
        this.applicationMethod = base.getApplicationMethod()
        this.displayMessage = base.getDisplayMessage()
        this.printerMessage = base.getPrinterMessage()
        this.additionalAttributes = base.getAdditionalAttributes()
        this.type = base.getType()
        this.benefitNumber = base.getBenefitNumber()

        //Load benefits from benefit in Promotions Catalog
        this.seq = b.getSequence()
        this.id = b.getId()
        this.externalBenefitType = b.getBenefitType()
        // Starts at zero, so responseArgs reports 0 unless the evaluate call, which receives this
        // instance, changes it.
        this.discountExternalBenefit = 0
    }

    @Override
    Map responseArgs(Integer benefitNumber, List<BenefitApply> benefitAppliedElements) {
        Map ret = super.responseArgs(benefitNumber, benefitAppliedElements)
        // The comparison ignores case, so "DESC" is also reported as an amount;
        // externalBenefitType must be non-null here.
        if(externalBenefitType.equalsIgnoreCase("desc")){
            ret.put("discountAmount", Configuration.format(discountExternalBenefit))
        } else {
            ret.put("discountPercentage", Configuration.format(discountExternalBenefit))
        }
        ret.put("type", type)
        // seq must be set, which only the copying constructor does, because toString is called on
        // it.
        ret.put("seq", seq.toString())
        ret.put("id", id)
        return ret
    }

    @Override
    List<BenefitApply> process(Ticket ticket) {
        Collection benefitSet = getBenefitSet(ticket)
        List resp = []
        try {
            // Matching is by type, ignoring case; every match evaluates against the same
            // benefitSet and this instance, and results are concatenated in the map's iteration
            // order.
            ticket.benefits.each { Map.Entry<Integer, Benefit> b  ->
                if(b.getValue().getType().equalsIgnoreCase(type))
                    resp += b.getValue().getExternalBenefitType().evaluate(benefitSet, this)
            }
            // A fresh group id is written only when every evaluation succeeded; on failure the
            // error is logged with the ticket and rethrown.
            ticket.benefitGroup = UUID.randomUUID().toString()
        } catch (Exception ex) {
            log.severe(this.getClass().getName() + '.process:' + ex.getMessage() + '-' + ticket.toString())
            log.severe(ExceptionHelper.stacktrace(ex))
            throw ex
        }

        // Balances are updated only after all evaluations finish, so a failed evaluation leaves
        // them untouched.
        for (BenefitApply benefitApply in resp) {
            updateTicketCustomerBalances( benefitApply, ticket)
        }

        return resp
    }

}
