/*
 * Runs a loyalty validation for the current ticket: it builds a loyalty-validation transaction,
 * serializes it to JSON, sends it to the console and stores each returned card's transaction limit
 * on the ticket. All three evaluate methods delegate to remoteEvaluation and differ only in what
 * they return: the raw string, a built response, or a built response that also keeps the raw text.
 * Any exception becomes a LOYALTY_ERROR result. When the ticket's map uses limits and a real
 * customer is present, customer limits are fetched before the console call, either synchronously
 * or on a background thread. validation rejects messages that carry nothing to validate.
 */
package engine.operation

import cache.CacheDataManager
import cache.Configuration

import catalog.Loyaltycard
import catalog.Ticket
import catalog.base.LoyaltycardBase

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder

import java.util.logging.Level
import java.util.logging.Logger

import maps.MapBase

import transactions.ProcessorAsyncBlackList
import transactions.model.Transaction
import transactions.model.TransactionFactory

/**
 * _loyaltyValidation operation
 *
 * @see Operation
*/
public class OperationLoyaltyvalidation extends Operation implements ConsoleInteraction{

    /**
     * When true, customer limits are fetched on the calling thread whatever Configuration says.
     */
    boolean limitSync = false
    private static final transient Logger log = Logger.getLogger('engine.operation.OperationLoyaltyvalidation')


    @Override
    String evaluate() {
        String response = ""
        try {
            response = remoteEvaluation()
        }
        catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("Error en _loyaltyvalidation: ${ex.getMessage()}")
            }
            // Failures in the console send or in response parsing end here, so callers get an
            // error string instead of an exception.
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, getTicket())
        }
        return response
    }


    @Override
    EvaluationResponse evaluateBase() {
        EvaluationResponse er = null
        try {
            String remoteEvaluationResult = remoteEvaluation()
            er = ResponseFactory.makeEvaluationResponseFromConsole(getTicket(), remoteEvaluationResult)
        }
        catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("Error en _loyaltyvalidation: ${ex.getMessage()}")
            }
            er = ResponseFactory.makeErrorResponse(getTicket(),ResponseCodes.LOYALTY_ERROR)
        }
        return er
    }

    EvaluationResponse evaluateCommonAndBase() {
    	EvaluationResponse er = null
        try {
            String remoteEvaluationResult = remoteEvaluation()
            er = ResponseFactory.makeEvaluationResponseFromConsole(getTicket(), remoteEvaluationResult)
            // Keeps the unparsed console text next to the parsed response so callers can read
            // both.
            er.setRawResponse(remoteEvaluationResult)

        }
        catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("<--OperationFinish:error: ${ex.getMessage()}")
            }
            er = ResponseFactory.makeErrorResponse(getTicket(),ResponseCodes.LOYALTY_ERROR)
        }
        return er
    }

    String remoteEvaluation() {
    	final String METHODNAME="OperationLoyaltyValidation:remoteEvaluation"
    	long startTime=0
        if(log.isLoggable(Level.INFO)){
        	startTime = Operation.loggerTimeStart(METHODNAME)
        }
        Transaction transaction = TransactionFactory.makeTransactionLoyaltyValidation(getTicket())

        MapBase map = CacheDataManager.getTicketMap(getTicket())

        // Limits are fetched only if a map exists and uses limits, the ticket has at least one
        // customer, and the first customer's id is not the '-' character.
        if(map != null && map.isMapUseLimits() && getTicket()?.getCustomers()?.size()>0 && getTicket()?.getCustomers()?.get(0)?.getId()!='-'){
            // The synchronous path blocks until limits are loaded. The background path returns at
            // once, so the fetch may still be running when the console request is sent.
            if(limitSync || Configuration.isFetchLimitsSync()){
                ProcessorAsyncBlackList blacklist = new ProcessorAsyncBlackList()
                blacklist.ticket = getTicket()
                blacklist.onlyCustomer = true
                blacklist.run()
            }
            else{
                // fetch the customer limits in the background
                Thread.start {
                    ProcessorAsyncBlackList blacklist = new ProcessorAsyncBlackList()
                    blacklist.ticket = getTicket()
                    blacklist.onlyCustomer = true
                    blacklist.run()
                }
            }
        }

        String consoleResponse = sendMessageToConsole(new JsonBuilder(transaction).toString(), "loyaltyValidation")

        // Each card overwrites the ticket's trxLimits entry for its type, so a later card of the
        // same type wins. A null list leaves the limits unchanged.
        ArrayList loyaltyArray = LoyaltycardBase.createFromXmlConsoleResponse(consoleResponse)
        if(loyaltyArray != null){
            loyaltyArray.each{ Loyaltycard loyaltyCard ->
                getTicket().getTrxLimits().put(loyaltyCard.getType(), loyaltyCard.getTrxLimit())
            }
        }

        // startTime is set only when INFO logging is on, so the stop call is guarded by the same
        // check. It is skipped if an exception is thrown above.
        if(log.isLoggable(Level.INFO)){
        	loggerTimeStop(METHODNAME, startTime)
        }
        return consoleResponse
    }

    Integer validation(){
        log.info("Se valida que el cuerpo del mensaje no este vacio en LoyaltyValidation")

        // A message counts as empty only if it has no loyalty cards, no coupons and no customers.
        // Requesting an extended response lets an otherwise empty message pass.
        if((getTicket().getLoyaltycards().values().size() == 0 && getTicket().getCoupons().values().size() == 0 && getTicket().getCustomers().values().size() == 0) && !getTicket().isExtendedResponse()){

            return ResponseCodes.LOYALTY_MESSAGE_EMPTY
        }
        return ResponseCodes.OPERATION_OK
    }
}
