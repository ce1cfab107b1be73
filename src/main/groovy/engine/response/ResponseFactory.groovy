/*
 * Builds the engine's answers to the console jobs, from the console's reply or from an error.
 */
package engine.response

import catalog.Ticket

import groovy.util.logging.Log

@Log
class ResponseFactory {

    /** The console's XML reply (message ack, transactionId, loyalty) as an EvaluationResponse. */
    static EvaluationResponse makeEvaluationResponseFromConsole(Ticket ticket, String reply) {
        EvaluationResponse er = new EvaluationResponse(ticket: ticket, rawResponse: reply ?: "")
        if (!reply?.trim()?.startsWith('<')) {
            er.ack = reply ? ResponseCodes.OPERATION_OK : ResponseCodes.LOYALTY_MESSAGE_EMPTY
            return er
        }
        def root = new XmlSlurper().parseText(reply)
        String ack = root.@ack.text()
        er.ack = ack ? ack.toInteger() : ResponseCodes.OPERATION_OK
        String transactionId = root.@transactionId.text()
        if (transactionId) {
            er.transactionId = transactionId
        }
        root.loyalty.each { er.loyalty.load(it) }
        return er
    }

    static EvaluationResponse makeErrorResponse(Ticket ticket, int code) {
        return new EvaluationResponse(ticket: ticket, ack: code)
    }
}
