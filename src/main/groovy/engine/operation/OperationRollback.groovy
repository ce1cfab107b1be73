/*
 * Rolls back a ticket by building a rollback transaction and sending it to the console as JSON
 * under "rollback". evaluate returns the console's JSON string directly, while evaluateBase
 * converts it into an EvaluationResponse. Both replace any thrown exception with a LOYALTY_ERROR
 * response. There is no validation, cache lookup or offline branch here, so every call that gets
 * past building the transaction messages the console.
 */
package engine.operation

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.util.logging.Log

import java.util.logging.Level

import transactions.model.Transaction
import transactions.model.TransactionFactory

@Log
class OperationRollback extends Operation implements ConsoleInteraction {

    @Override
    String evaluate() {
        String jsonResponse
        try {
            jsonResponse = remoteEvaluation()
        } catch (Exception ex) {
            log.severe("Error en _processRollback: " + ex.message)
            jsonResponse = EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
        }
        return jsonResponse
    }

    @Override
    EvaluationResponse evaluateBase() {
        EvaluationResponse evaluationResponse
        try {
            // The raw console reply is parsed by ResponseFactory against the same ticket that was
            // sent.
            String jsonResult = remoteEvaluation()
            evaluationResponse = ResponseFactory.makeEvaluationResponseFromConsole(ticket, jsonResult)
        } catch (Exception ex) {
            log.severe("Error en _processRollback: " + ex.message)
            evaluationResponse = ResponseFactory.makeErrorResponse(ticket, ResponseCodes.LOYALTY_ERROR)
        }
        return evaluationResponse
    }

    String remoteEvaluation() {
        final String METHODNAME = "OperationRollback:remoteEvaluation"
        long startTime = 0
        if (log.isLoggable(Level.INFO)) {
            startTime = loggerTimeStart(METHODNAME)
        }
        Transaction t = TransactionFactory.makeTransactionRollback(ticket)

        def json = new JsonBuilder(t)

        // If sending throws, the timing stop below is skipped and the exception reaches the
        // caller's catch.
        String jsonResponse = sendMessageToConsole(json.toString(), "rollback")
        if (log.isLoggable(Level.INFO)) {
            loggerTimeStop(METHODNAME, startTime)
        }
        jsonResponse
    }
}
