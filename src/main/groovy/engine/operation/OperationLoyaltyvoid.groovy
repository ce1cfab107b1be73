/*
 * Sends a loyalty void to the console and returns its answer. remoteEvaluation turns the ticket
 * into a loyalty-void transaction, serialises it to JSON and sends it with the "loyaltyVoid" tag.
 * evaluate returns the console's raw string, while evaluateBase wraps it in an EvaluationResponse.
 * Each catches exceptions and answers with LOYALTY_ERROR instead.
 */
package engine.operation

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder

import java.util.logging.Level
import java.util.logging.Logger

import transactions.model.Transaction
import transactions.model.TransactionFactory

/**
 *
 * A class to hold a loyalty void operation
 *
 */
class OperationLoyaltyvoid extends Operation implements ConsoleInteraction {
    private static final transient Logger log = Logger.getLogger(OperationLoyaltyvoid.class.getCanonicalName())
    
    
    @Override
    public String evaluate() {
        try {
        
            // Any exception from building or sending the transaction ends up in the catch below.
            return remoteEvaluation()
        }
        catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("Error en _loyaltyvoid: " + ex.getMessage())
            }
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, this.getTicket())
        }
    }
    
    @Override
    EvaluationResponse evaluateBase() {
        try {
            // Used where a caller needs a response object instead of the raw console text.
            return ResponseFactory.makeEvaluationResponseFromConsole(this.getTicket(), remoteEvaluation())
        }
        catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe("Error en _loyaltyvoid: " + ex.getMessage())
            }
            return ResponseFactory.makeErrorResponse(this.getTicket(), ResponseCodes.LOYALTY_ERROR)
        }
    }
    
    public String remoteEvaluation() {
        final String METHODNAME = "OperationLoyaltyVoid:remoteEvaluation"
        long startTime = 0
        if (log.isLoggable(Level.INFO)) {
            startTime = loggerTimeStart(METHODNAME)
        }
        
        Transaction transaction = TransactionFactory.makeTransactionLoyaltyVoid(this.getTicket())
                
        // The console reply is passed back unchanged; nothing here checks its ack.
        String response = sendMessageToConsole(new JsonBuilder(transaction).toString(), "loyaltyVoid")
        
        if (log.isLoggable(Level.INFO)) {
            loggerTimeStop(METHODNAME, startTime)
        }
        
        return response
    }
}
