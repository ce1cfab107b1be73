/*
 * Sends a loyalty assignment for the current ticket to the console and returns its reply. A
 * transaction is built from the ticket, turned into JSON and sent under the 'loyaltyAssign' name.
 * evaluate returns the console's raw string, while evaluateBase wraps that same reply in an
 * EvaluationResponse. Both log any exception and return a LOYALTY_ERROR result instead.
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

@Log
class OperationLoyaltyassign extends Operation implements ConsoleInteraction {

    @Override
    String evaluate() {
        try {
            // IOException is caught separately only for logging; both catch blocks give the same
            // error result.
            return remoteEvaluation()
        }catch (IOException ioex){
            log.severe('<--OperationLoyaltyassign.evaluate:Error '+ioex.message)
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
        } catch (Exception ex) {
            log.severe('<--OperationLoyaltyassign.evaluate:error '+ex.message)
            return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR, 0, ticket)
        }
    }

    @Override
    EvaluationResponse evaluateBase() {
        try {
            // A failure inside the factory call is also caught below, not only a failure while
            // talking to the console.
            return ResponseFactory.makeEvaluationResponseFromConsole(ticket, remoteEvaluation())
        }catch (IOException ioex){
            log.severe('<--OperationLoyaltyassign.evaluate:Error '+ioex.message)
            return ResponseFactory.makeErrorResponse(ticket,ResponseCodes.LOYALTY_ERROR)
        } catch (Exception ex) {
            log.severe('<--OperationLoyaltyassign.evaluate:error '+ex.message)
            return ResponseFactory.makeErrorResponse(ticket,ResponseCodes.LOYALTY_ERROR)
        }
    }

    String remoteEvaluation() {
        final String METHODNAME='OperationLoyaltyAssign:remoteEvaluation'
        // timing is only measured when INFO logging is enabled
        long startTime
        if(log.isLoggable(java.util.logging.Level.INFO)) startTime=loggerTimeStart(METHODNAME)
        Transaction transaction = TransactionFactory.makeTransactionLoyaltyAssign(ticket)
        String rulesResponse=sendMessageToConsole (new JsonBuilder(transaction).toString(),'loyaltyAssign')
        if(log.isLoggable(java.util.logging.Level.INFO)) loggerTimeStop(METHODNAME,startTime)
        return rulesResponse
    }

    Integer validation(){
        log.fine('-->OperationLoyaltyassign.validation')
        int ack= ResponseCodes.OPERATION_OK
        // Both maps must hold at least one entry; for example, one loyalty card with no customers
        // still gives LOYALTY_MESSAGE_EMPTY.
        if(ticket.loyaltycards.values().size()==0 || ticket.customers.values().size()==0){
            ack=ResponseCodes.LOYALTY_MESSAGE_EMPTY
        }
        log.fine("<--OperationLoyaltyassign.validation:${ack}")
        return ack
    }
}
