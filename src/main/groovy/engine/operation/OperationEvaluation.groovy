/*
 * The default operation (a sale): evaluates the ticket's promotions and answers them as XML.
 */
package engine.operation

import cache.CacheDataManager
import engine.response.EmbeddedResponse
import engine.response.EvaluationResponse

class OperationEvaluation extends Operation {

    @Override
    String evaluate() {
        return evaluateBase().toXml()
    }

    @Override
    EvaluationResponse evaluateBase() {
        return CacheDataManager.evaluateBase(ticket)
    }

    EmbeddedResponse toEmbedded() {
        return evaluateBase().toEmbedded()
    }
}
