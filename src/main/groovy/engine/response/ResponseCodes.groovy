/*
 * The ack codes of the engine's answers; 0 is success.
 */
package engine.response

/**
 * Codes 4 to 8 concern the loyalty console: PromoCentralClient answers LOYALTY_ERROR when it
 * cannot reach it, and ResponseFactory gives LOYALTY_MESSAGE_EMPTY for an empty reply.
 */
class ResponseCodes {
    static final int OPERATION_OK = 0
    static final int INPUT_ERROR = 1
    static final int TICKET_VALIDATION_ERROR = 2
    static final int EVALUATION_ERROR = 3
    static final int LOYALTY_ERROR = 4
    static final int LOYALTY_MESSAGE_EMPTY = 5
    static final int LOYALTY_NOT_ORIGINAL_TRANSACTION = 6
    static final int LOYALTY_AUTO_ERROR = 7
    static final int LOYALTY_EXTENDED_ERROR = 8
}
