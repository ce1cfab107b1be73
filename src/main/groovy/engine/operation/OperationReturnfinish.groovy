/*
 * Completes a return (void total) for a ticket by building a return-finish transaction and either
 * storing it offline or sending it to the console. evaluate returns the resulting JSON string as
 * is, while evaluateBase turns it into an EvaluationResponse. Both replace any thrown exception
 * with a LOYALTY_ERROR response. remoteEvaluation checks the original transaction reference first,
 * then evaluates the ticket through the cache. It swaps in a cached ticket stored under the same
 * key, if there is one, and builds the transaction from that ticket.
 */
package engine.operation

import cache.CacheDataManager

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.util.logging.Log

import java.util.logging.Level

import transactions.model.Transaction
import transactions.model.TransactionFactory

@Log
class OperationReturnfinish extends Operation implements ConsoleInteraction {

    @Override
    String evaluate() {
        String jsonResponse
        try {
            jsonResponse = remoteEvaluation()
        } catch (Exception ex) {
            log.severe("<--processReturnFinish:Error: $ex.message")
            jsonResponse = EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
        }
        return jsonResponse
    }

    @Override
    EvaluationResponse evaluateBase() {
        EvaluationResponse evaluationResponse
        try {
            evaluationResponse = ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
        } catch (Exception ex) {
            log.severe("<--processReturnFinish:Error: $ex.message")
            evaluationResponse = ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
        return evaluationResponse
    }

    String remoteEvaluation() {
        final String METHODNAME = "OperationReturnFinish:remoteEvaluation"
        long startTime = 0
        if (log.isLoggable(Level.INFO)) {
            startTime = loggerTimeStart(METHODNAME)
        }

        // The original transaction must be set and contain '_', unless it is '0'
        if (((ticket.originalTransaction == "" || !ticket.originalTransaction.contains('_')) && ticket.originalTransaction != '0')) {
            // When the check fails, the method returns early with
            // LOYALTY_NOT_ORIGINAL_TRANSACTION, and it stops the timer first so INFO timing stays
            // paired.
            log.severe("<--$METHODNAME:Error: propiedad originaltransaction inválida")
            def jsonResponse = EvaluationResponse.error(ResponseCodes.LOYALTY_NOT_ORIGINAL_TRANSACTION, 0, ticket)
            if (log.isLoggable(Level.INFO)) {
                loggerTimeStop(METHODNAME, startTime)
            }
            return jsonResponse
        }

        // This runs before the ticket swap below, so the applies come from the incoming ticket
        // while the transaction uses the cached one when it exists.
        List optApplies = CacheDataManager.evaluateAsCollection(ticket)

        // Prefer the cached ticket when one exists
        // Because this.ticket is reassigned, later reads see the cached ticket, including
        // evaluateBase building its response after this method returns.
        this.ticket = CacheDataManager.getTickets()[ticket.keyTicket] ?: ticket

        Transaction t = TransactionFactory.makeTransactionReturnFinish(ticket, optApplies)

        def jsonReturnFinish = new JsonBuilder(t)

        String jsonResponse = null
        // Offline tickets are saved locally under "VOIDTOTAL" instead of messaging the console
        // with "voidTotal"; either result is returned as the response.
        if (this.ticket.offline){
            jsonResponse = saveOfflineTransaction(t, jsonReturnFinish, "VOIDTOTAL")
        }else{
            jsonResponse = sendMessageToConsole(jsonReturnFinish.toString(), "voidTotal")
        }
        if (log.isLoggable(Level.INFO)) {
            loggerTimeStop(METHODNAME, startTime)
        }
        jsonResponse
    }
}
