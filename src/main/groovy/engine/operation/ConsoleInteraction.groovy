/*
 * Gives an operation two ways to finish its work: sending a json message to the remote console, or
 * saving a transaction locally when the console is not used. Before any network call,
 * sendMessageToConsole runs validation; a code other than OPERATION_OK comes back as an error json
 * built from the linked ticket. Implementers share the ticket with these methods and must supply
 * remoteEvaluation.
 */
package engine.operation

import cache.Configuration

import catalog.Ticket

import communication.PromoCentralClient

import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import groovy.json.JsonBuilder

import transactions.ConsoleRemoteResponse
import transactions.model.Transaction
import transactions.model.TransactionStatus

trait ConsoleInteraction {
    String status
    /** Linked ticket */
    Ticket ticket

    /**
     * Sends the Json to promo
     * @param message {String} json to be sent
     * @param method {String} remote method to be called
     * @return {String} json with eval result or error
     */
    String sendMessageToConsole(final String message, final String method) {
        // Validation runs before any client is created, so a rejected request opens no connection.
        final int ack = validation()
        if (ack != ResponseCodes.OPERATION_OK) {
            return EvaluationResponse.error(ack, 0, ticket)
        }
        // A new client is made for each message and shut down once the reply has been read.
        PromoCentralClient pc = new PromoCentralClient()
        ConsoleRemoteResponse response = pc.sendMessage(message, method)
        pc.shutdown()
        return response.content
    }

    /**
     * Marks the transaction as pending commit and writes it to the offline folder
     * @return offline success response
     */
    String saveOfflineTransaction(final Transaction transaction, final JsonBuilder builder, final String prefix) {
        transaction.offline = true
        transaction.transactionStatus = TransactionStatus.COMMIT_PENDING.toString()
        // The name joins the prefix and the transaction id; for example, prefix commit and id 42
        // give commit_42.json in the offline folder, and a later save with the same pair
        // overwrites it.
        final File f = new File("${Configuration.offlineFolder}/${prefix}_${transaction.transactionId}.json")
        f.write(builder.toString())
        return EvaluationResponse.offlineSuccess(ticket, transaction.transactionId)

    }

    /**
     * Série de validações antes de mandar para avaliação
     * @return erro de validação ou ResponseCodes.OPERATION_OK
     */
    Integer validation() {
        //TODO: colocar as validações
        ResponseCodes.OPERATION_OK
    }

    /**
     * Abstract method to mark the remote operation evaluations.
     */
    abstract String remoteEvaluation()

}
