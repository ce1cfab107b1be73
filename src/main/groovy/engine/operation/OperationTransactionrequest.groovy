/*
 * Handles a transaction-request operation by checking the ticket's original transaction reference
 * and sending a transaction built from the ticket to the console as JSON. Both entry points run
 * remoteEvaluation: evaluate returns the console reply string, while evaluateBase wraps that reply
 * in an EvaluationResponse. Each turns any exception into a loyalty error response.
 */
package engine.operation

import catalog.Ticket

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.transform.CompileStatic
import groovy.util.logging.Log

import java.util.logging.Level

import transactions.model.Transaction
import transactions.model.TransactionFactory

@Log
@CompileStatic
class OperationTransactionrequest extends Operation implements ConsoleInteraction {

    @Override
    String evaluate() {
        try{
            return remoteEvaluation()

        }catch(Exception ex) {
            // Only the message is logged, so the stack trace is lost.
            log.severe("Error en OperationTransactionrequest: "+ex.message)
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR,0, ticket)
        }

    }

    @Override
    EvaluationResponse evaluateBase() {
        try{
            // The raw console string is converted into a response object bound to the same ticket.
            return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
        }catch(Exception ex) {
            log.severe("Error en OperationTransactionrequest: "+ex.message)
            return ResponseFactory.makeErrorResponse(ticket,ResponseCodes.LOYALTY_ERROR)
        }
    }

    /**
     * Realiza la evaluación remota de la operación a través de la consola
     * @return Respuesta de la consola
     */
    String remoteEvaluation(){
        final String METHODNAME = "OperationTransactionRequest:remoteEvaluation"
        // startTime stays 0 unless INFO logging is on, and the timer is stopped under the same
        // check.
        long startTime = 0
        if(log.isLoggable(Level.INFO)){
            startTime = Operation.loggerTimeStart(METHODNAME)
        }
        //Se comprueba que la operación original venga rellena y contenga '_'
        if(ticket.originalTransaction=='' || !ticket.originalTransaction.contains('_')){
            log.severe("<--"+METHODNAME+":Error: propiedad originaltransaction inválido")
            // For example, a reference of "12345" has no underscore and is rejected here without
            // contacting the console.
            String res = EvaluationResponse.error(ResponseCodes.LOYALTY_NOT_ORIGINAL_TRANSACTION,0,ticket)
            if(log.isLoggable(Level.INFO)){
                loggerTimeStop(METHODNAME,startTime)
            }
            return res
        }else {
            Transaction transaction = TransactionFactory.makeTransactionRequest(ticket)
            // The console reply is returned unchanged to whichever entry point called.
            String res = sendMessageToConsole(new JsonBuilder(transaction).toString(), "transactionRequest")
            if(log.isLoggable(Level.INFO)){
                loggerTimeStop(METHODNAME,startTime)
            }
            return res
        }
    }

}
