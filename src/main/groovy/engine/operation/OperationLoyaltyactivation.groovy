/*
 * Sends a loyalty-activation transaction built from the current ticket to the console and returns
 * the console's reply. evaluate returns the raw reply string, and evaluateBase wraps it in an
 * EvaluationResponse. Both turn any exception into a LOYALTY_ERROR result for the same ticket.
 */
package engine.operation

import catalog.Ticket
import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory
import groovy.json.JsonBuilder
import groovy.util.logging.Log
import transactions.model.Transaction
import transactions.model.TransactionFactory

import java.util.logging.Level

@Log
class OperationLoyaltyactivation extends Operation implements ConsoleInteraction {
    @Override
    String evaluate() {
        try {
            return remoteEvaluation()
        } catch (IOException ioex) {
            // IOException is caught before the general Exception so transport failures get their
            // own log line, but both paths give the same error result.
            log.severe "Error en _loyaltytransfer: ${ioex.message}"
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, this.getTicket())
        } catch (Exception ex) {
            log.severe "Error en _loyaltyactivation: ${ex.message}"
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, this.getTicket())
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        try {
            // The console's reply string is turned into a response tied to the current ticket.
            return ResponseFactory.makeEvaluationResponseFromConsole(getTicket(), remoteEvaluation())
        } catch (IOException ioex) {
            log.severe "Error en _loyaltytransfer: ${ioex.message}"
            return ResponseFactory.makeErrorResponse(getTicket(), ResponseCodes.LOYALTY_ERROR)
        } catch (Exception ex) {
            log.severe "Error en _loyaltyactivation: ${ex.message}"
            return ResponseFactory.makeErrorResponse(getTicket(), ResponseCodes.LOYALTY_ERROR)
        }
    }

    public String remoteEvaluation() {
        final String METHODNAME = "OperationLoyaltyActivation:remoteEvaluation"
        long startTime = 0
        // Timing is only measured when INFO logging is enabled
        if (log.isLoggable(Level.INFO))
            startTime = Operation.loggerTimeStart(METHODNAME)

        // The transaction is serialized with JsonBuilder and sent under the "loyaltyActivation"
        // label. Exceptions propagate to evaluate and evaluateBase.
        Transaction transaction = TransactionFactory.makeTransactionLoyaltyActivation(this.getTicket())

        // Mandamos el request
        String response = sendMessageToConsole(new JsonBuilder(transaction).toString(),"loyaltyActivation")

        // This repeats the start check, so startTime is only read when it was set.
        if (log.isLoggable(Level.INFO))
            loggerTimeStop(METHODNAME, startTime)
        return response
    }
}
