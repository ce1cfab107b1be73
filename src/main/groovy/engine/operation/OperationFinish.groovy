/*
 * Evaluates a finish (total) request. The local cache evaluation supplies the optional applies,
 * and a Transaction is built from them. That transaction is either saved offline or sent to the
 * console as "total". In compatibility mode, the local standard evaluation XML is merged into the
 * reply. All three entry points run remoteEvaluation and differ only in how they wrap its string
 * and handle exceptions, each mapping a failure to LOYALTY_ERROR. remoteEvaluation may replace
 * this operation's ticket with the cached one of the same key.
 */
package engine.operation

import cache.CacheDataManager
import cache.Configuration

import catalog.Ticket

import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseFactory

import groovy.json.JsonBuilder
import groovy.util.logging.Log
import groovy.xml.XmlUtil

import java.util.logging.Level

import transactions.model.Transaction
import transactions.model.TransactionFactory

@Log
class OperationFinish extends Operation implements ConsoleInteraction{
	@Override
	String evaluate() {
            try{
             return this.remoteEvaluation()
            }catch(Exception ex){
              log.severe("<--processFinish:Error: ${ex.message}" )
              return EvaluationResponse.error(ResponseCodes.LOYALTY_ERROR,0,getTicket())
            }       
           
		
	}
	@Override
	EvaluationResponse evaluateBase() {
		try{
                    // A failure while parsing the console XML into a response is caught here too,
                    // and gives the same error response as a failed remote call.
                    return ResponseFactory.makeEvaluationResponseFromConsole(getTicket(),this.remoteEvaluation())
                    }catch(Exception ex){
                    log.severe("<--OperationFinish:error: ${ex.message}")
                    return ResponseFactory.makeErrorResponse(getTicket(),ResponseCodes.LOYALTY_ERROR)
                    }
	}
        EvaluationResponse evaluateCommonAndBase(){
            try{
                    String remoteEvaluationResult= this.remoteEvaluation()
                    EvaluationResponse er = ResponseFactory.makeEvaluationResponseFromConsole(getTicket(),remoteEvaluationResult)
                    // Keeps the unparsed XML so a caller such as OperationFinishex can return or
                    // patch the console text directly.
                    er.setRawResponse(remoteEvaluationResult)
                    return er
                    }catch(Exception ex){
                    log.severe("<--OperationFinish:error: ${ex.message}")
                    return ResponseFactory.makeErrorResponse(getTicket(),ResponseCodes.LOYALTY_ERROR)
                    }
        }
       /**
        * Evalúa el ticket y envía la transacción a loyalty, o la guarda si el ticket está offline.
        * @return respuesta xml de la evaluación
        */
       String remoteEvaluation(){
         final String METHODNAME="OperationFinish:remoteEvaluation"
         long startTime =0
          // Timing runs only at INFO level; otherwise startTime stays 0 and the stop call below is
          // skipped as well.
          if(log.isLoggable(Level.INFO)){
		startTime =loggerTimeStart(METHODNAME)
	}
		
            // The optional applies are computed from the ticket as received, before it may be
            // swapped for the cached one.
            List optionalApplies= CacheDataManager.evaluateAsCollection(getTicket())
            // evaluar si la transacción está en memoria            
            // When the cache holds this key, its ticket replaces this operation's ticket, and the
            // clone, the transaction and the offline check below all use it.
            this.ticket= CacheDataManager.getTickets()[getTicket().getKeyTicket()] ?: getTicket()
            
            String standardEvaluation=null
            if(Configuration.compatibilityMode){
                // A clone is evaluated so that forcing participants leaves the ticket that goes
                // into the transaction unchanged.
                Ticket copy= getTicket().cloneTicket()
                copy.forceParticipants=true
                standardEvaluation= CacheDataManager.evaluate(copy)
            }
            Transaction transaction= TransactionFactory.makeTransactionFinish(getTicket(),optionalApplies)
            
                
            JsonBuilder json = new JsonBuilder(transaction)
           String res= null
                // Offline tickets are stored as "TOTAL" and what the save returns is used as the
                // reply; online tickets go to the console.
                if(getTicket().isOffline()){
                    res= saveOfflineTransaction(transaction,json,"TOTAL")
                }else{
                    res= sendMessageToConsole(json.toString(),"total")
                }
			// The merge needs both strings to be parseable XML; standardEvaluation is filled only
			// under this same flag.
			if(Configuration.compatibilityMode){
                            res= mergeXMLs(res,standardEvaluation)
                        }
			
                        
                        
			if(log.isLoggable(Level.INFO)){
					loggerTimeStop(METHODNAME,startTime,res)
			}
			return res
					

    }
    /**
     * Appends the children of the evaluation root under the loyalty root, keeping only the loyalty
     * root's own attributes. For example, <r ack="0"><a/></r> with <e><b/></e> gives <r
     * ack="0"><a/><b/></r>.
     */
    String mergeXMLs(String xmlLoyalty,String xmlEval ){
        // sin DOCTYPE para evitar entidades externas
        def parserLoyalty = new XmlParser()
        // Any input with a DOCTYPE makes parseText throw, and that exception reaches the callers'
        // catch blocks as a LOYALTY_ERROR.
        parserLoyalty.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        def parserEval = new XmlParser()
        parserEval.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        Node x = parserLoyalty.parseText(xmlLoyalty)
        Node y = parserEval.parseText(xmlEval)
        
        x.children().addAll(y.children())
        
        return XmlUtil.serialize(x)
    }
}
