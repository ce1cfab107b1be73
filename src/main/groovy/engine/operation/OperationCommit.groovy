/*
 * Commits a ticket's transaction by sending it to the console through the commit remote method.
 * remoteEvaluation builds the commit transaction from the ticket, serializes it as json and sends
 * it with sendMessageToConsole, timing the call when INFO logging is on. evaluate returns the
 * console's json as it is, while evaluateBase wraps it in a response object through the factory.
 * Both catch any exception, log it as severe and answer with LOYALTY_ERROR for the ticket.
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
 * The trait's ticket and status match the same names in Operation, so both see one linked ticket.
 */
class OperationCommit extends Operation implements ConsoleInteraction {
    private static final transient Logger log = Logger.getLogger(OperationCommit.class.name)

    /**
     * Envia o commit da transação ao console
     *
     * @return json de resposta ou de erro
     */
    @Override
    String evaluate() {
        try {
            return remoteEvaluation()
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe('<--OperationCommit:error: ' + ex.message)
            }
            // Exceptions never reach the caller; they always become an error json.
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
        }
    }

    /**
     * Envia o commit da transação ao console
     *
     * @return EvaluationResponse
     */
    @Override
    EvaluationResponse evaluateBase() {
        try {
            // The console json is turned into a response object here, so a parse failure is also
            // caught below.
            return ResponseFactory.makeEvaluationResponseFromConsole(this.ticket, remoteEvaluation())
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe('<--OperationCommit:error: ' + ex.message)
            }
            return ResponseFactory.makeErrorResponse(this.ticket, ResponseCodes.LOYALTY_ERROR)
        }
    }

    /**
     * realiza a avaliação remota por meio de promo central
     * */
    String remoteEvaluation() {
        final String METHODNAME = 'OperationCommit:remoteEvaluation'
        // The start time stays zero when INFO is off; the stop call is guarded by the same check,
        // so no duration is logged against zero.
        long startTime = 0l
        if (log.isLoggable(Level.INFO)) {
            startTime = Operation.loggerTimeStart(METHODNAME)
        }
        Transaction transaction = TransactionFactory.makeTransactionCommit(ticket)
        String rtn = sendMessageToConsole(new JsonBuilder(transaction).toString(), 'commit')
        if (log.isLoggable(Level.INFO)) {
            Operation.loggerTimeStop(METHODNAME, startTime)
        }
        return rtn
    }
}
