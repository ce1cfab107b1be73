/*
 * Runs a loyalty validation and a sale against the same ticket and returns one XML answer built
 * from both. A validation operation and a sales operation are created by status name, and both get
 * this operation's ticket. Validation runs first, and only when the ticket carries customers,
 * coupons or loyalty cards. If validation fails, its response is returned at once and the sale
 * never runs. Otherwise the validation results are written back onto the ticket, and then the sale
 * is evaluated. The answer is the sale XML merged into the validation XML, or the sale XML alone
 * when no validation ran.
 */
package engine.operation

import catalog.Loyaltycard
import catalog.base.TicketBase

import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import java.util.logging.Level
import java.util.logging.Logger

/**
 *
 * A class to hold a loyalty validationex operation
 *
 */
class OperationLoyaltyvalidationex extends OperationAuto {
    private static final transient Logger log = Logger.getLogger(OperationLoyaltyvalidationex.class.getCanonicalName())
    
    
    @Override
    public String evaluate() {
        final String METHODNAME = "OperationLoyaltyValidationex:evaluate"
        try {
            long startTime = 0
            // The start time stays 0 unless INFO is loggable, and every stop call is guarded the
            // same way.
            if (log.isLoggable(Level.INFO)) {
                startTime = loggerTimeStart(METHODNAME)
            }
            
            OperationLoyaltyvalidation loyaltyValidation = Operation.makeOperationFromStatus("loyaltyvalidation") as OperationLoyaltyvalidation
            loyaltyValidation.setLimitSync(true)
            loyaltyValidation.setTicket(this.getTicket())
            
            Operation sale = Operation.makeOperationFromStatus("sales")
            sale.setTicket(this.getTicket())
            
            this.getTicket().setExtendedResponse(true)
            
            EvaluationResponse erLoyaltyValidation = null
            // Groovy truth treats null and empty collections alike, so a ticket with none of the
            // three skips validation and erLoyaltyValidation stays null.
            if ( (this.getTicket().getCustomers() && this.getTicket().getCustomers().size() > 0) ||
                    (this.getTicket().getCoupons() && this.getTicket().getCoupons().size() > 0) || 
                (this.getTicket().getLoyaltycards() && this.getTicket().getLoyaltycards().size() > 0) ){            
                erLoyaltyValidation = loyaltyValidation.evaluateCommonAndBase()
                if (!checkEvaluationResponse(erLoyaltyValidation, "loyaltyvalidation")) {
                    erLoyaltyValidation.setAck(ResponseCodes.LOYALTY_ERROR)
                    if (log.isLoggable(Level.INFO)) {
                        loggerTimeStop(METHODNAME, startTime)
                    }
                    // Only the first ack="0" in the raw text is rewritten to the extended error
                    // code; any other ack value is left as it is.
                    return erLoyaltyValidation.getRawResponse().replaceFirst("ack=\"0\"", "ack=\"" + ResponseCodes.LOYALTY_EXTENDED_ERROR + "\"")
                }
                
                // These updates change the shared ticket before sale.evaluateBase() runs, so the
                // sale works on the ticket as validation left it.
                updateCouponInfo(erLoyaltyValidation, this.getTicket())
                updateCardInfo(erLoyaltyValidation, this.getTicket())
                updateCustomerInfo(erLoyaltyValidation, this.getTicket())
            }
            
            EvaluationResponse erSale = sale.evaluateBase()
            
            String response = null
            if (erLoyaltyValidation) {
                // The merged XML starts from the validation response, so its first ack="0" is
                // replaced with the sale's ack (for example ack="0" becomes ack="3" when the sale
                // returns 3).
                response = mergeXMLs(erLoyaltyValidation.getRawResponse(), erSale.toXml())
                response = response.replaceFirst("ack=\"0\"", "ack=\"" + erSale.getAck() +"\"")
            } else {
                response = erSale.toXml()
            }
            
            if (log.isLoggable(Level.INFO)) {
                loggerTimeStop(METHODNAME, startTime)
            }
            return response
        }
        catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("<--" + METHODNAME + ":Error: " + ex.getMessage())
            }
            // Any exception in either evaluation gives the same extended error response with 0 as
            // the second argument.
            return EvaluationResponse.error(ResponseCodes.LOYALTY_EXTENDED_ERROR, 0, this.getTicket())
        }
    }
    
    /**
     * Matches ticket cards to response cards by position only: the i-th map entry in iteration
     * order pairs with the i-th response card.
     */
    private void updateCardInfo(EvaluationResponse er, TicketBase ticket){
        
        if (er.getLoyalty().getLoyaltycards() && er.getLoyalty().getLoyaltycards().size() > 0) {
            // cards without a type take the one from the response at the same position, or '-'
            ticket.getLoyaltycards().eachWithIndex { Map.Entry<Integer, Loyaltycard> crd, int i ->
                if (!crd.getValue().getType() || crd.getValue().getType() == '-'){
                    // An index past the end of the response list yields null, so ?. gives null and
                    // the card falls back to '-'.
                    crd.getValue().setType(er.getLoyalty().getLoyaltycards()[i]?.getAttributes()['type'] ?: '-')
                }
            }
        }
    }
}
