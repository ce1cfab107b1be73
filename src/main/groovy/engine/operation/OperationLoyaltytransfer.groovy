/*
 * Sends a ticket's loyalty transfer to the console and reports the outcome. The ticket becomes a
 * loyalty-transfer transaction, which is serialized to JSON and sent under the "loyaltyTransfer"
 * label. evaluate returns the console's raw reply string, while evaluateBase wraps that reply in
 * an EvaluationResponse. Both log any exception and turn it into a LOYALTY_ERROR result.
 * validation checks separately that the ticket carries at least one loyalty card.
 */
package engine.operation

import catalog.Ticket

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.util.logging.Log

import java.util.logging.Level

import transactions.model.Transaction
import transactions.model.TransactionFactory

@Log
class OperationLoyaltytransfer extends Operation implements ConsoleInteraction {

    @Override
    String evaluate() {
        try {
            return remoteEvaluation()
        } catch (IOException ioex) {
            log.severe("Error en _loyaltytransfer: ${ioex.getMessage()}")
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, getTicket())
        } catch (Exception ex) {
            log.severe("Error en _loyaltytransfer: ${ex.getMessage()}")
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, getTicket())
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        try {
            // The console reply is built first, so any failure while sending ends in the
            // LOYALTY_ERROR response below.
            return ResponseFactory.makeEvaluationResponseFromConsole(getTicket(), this.remoteEvaluation())
        } catch (IOException ioex) {
            log.severe("Error en _loyaltytransfer: ${ioex.getMessage()}")
            return ResponseFactory.makeErrorResponse(getTicket(), ResponseCodes.LOYALTY_ERROR)
        } catch (Exception ex) {
            log.severe("Error en _loyaltytransfer: ${ex.getMessage()}")
            return ResponseFactory.makeErrorResponse(getTicket(), ResponseCodes.LOYALTY_ERROR)
        }
    }

    String remoteEvaluation() {
        final String METHODNAME = "OperationLoyaltyTransfer:remoteEvaluation"
        long startTime = 0

        // Timing runs only when INFO is loggable, so startTime stays 0 otherwise; the matching
        // guard below keeps loggerTimeStop from running without a start.
        if (log.isLoggable(Level.INFO)) {
            startTime = Operation.loggerTimeStart(METHODNAME)
        }
        Transaction transaction = TransactionFactory.makeTransactionLoyaltyTransfer(ticket)
        String resultado = this.sendMessageToConsole(new JsonBuilder(transaction).toString(), "loyaltyTransfer")

        if (log.isLoggable(Level.INFO)) {
            loggerTimeStop(METHODNAME,  startTime)
        }
        return resultado
    }

    Integer validation() {
        log.info("Se valida que el cuerpo del mensaje no este vacio en LoyaltyActivation")
        // A ticket whose loyaltycards map is empty gets LOYALTY_MESSAGE_EMPTY; any card at all
        // yields OPERATION_OK.
        if (this.getTicket().loyaltycards.values().size() == 0) {
            return ResponseCodes.LOYALTY_MESSAGE_EMPTY
        }
        return ResponseCodes.OPERATION_OK
    }

}
