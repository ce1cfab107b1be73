/*
 * Runs a finish evaluation with auto-commit switched on and returns the console's raw XML. It
 * builds the finish operation through makeOperationFromStatus, passes this operation's ticket to
 * it, and calls evaluateCommonAndBase so the unparsed reply is available. When
 * checkEvaluationResponse rejects the result, the first success ack in the text is replaced with
 * LOYALTY_EXTENDED_ERROR. Any exception also ends in LOYALTY_EXTENDED_ERROR.
 */
package engine.operation

import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import groovy.util.logging.Log

import java.util.logging.Level

@Log
class OperationFinishex extends OperationAuto {
    

    /**
     * Realiza la evaluación finish con autoCommit. Si la respuesta no es válida,
     * devuelve la respuesta con el ack de error extendido.
     * 
     * @return Respuesta en formato xml.
     */
	@Override
	String evaluate() {
            final String METHODNAME="OperationFinishex:evaluate"
            long startTime =0
            try{                
                // Timing is measured only when INFO is loggable.
                if(log.isLoggable(Level.INFO)){
                   startTime =loggerTimeStart(METHODNAME)
                }

                    // realizar evaluación finish
                Operation finish= makeOperationFromStatus("finish")
                            
                finish.setTicket(this.getTicket())
                finish.getTicket().setAutoCommit(true)
                // The cast relies on "finish" producing an OperationFinish. evaluateCommonAndBase
                // is used because rawResponse is needed below.
                EvaluationResponse erFinish= ((OperationFinish)finish).evaluateCommonAndBase()

                if(!checkEvaluationResponse(erFinish,"finish")){
                   if(log.isLoggable(Level.INFO)){
                       loggerTimeStop(METHODNAME,startTime)   
                   }
                   // Only the first literal ack="0" is rewritten, so <r ack="0"> becomes <r
                   // ack="N">, where N is LOYALTY_EXTENDED_ERROR. Text without that exact
                   // attribute comes back unchanged.
                   return erFinish.rawResponse.replaceFirst("ack=\"0\"", "ack=\"${ResponseCodes.LOYALTY_EXTENDED_ERROR}\"")

                }
                if(log.isLoggable(Level.INFO)){
                   loggerTimeStop(METHODNAME,startTime)   
                }
                return erFinish.rawResponse
            }catch(Exception ex){
              log.severe("<--${METHODNAME}:Error: ${ex.message}")
              return EvaluationResponse.error(ResponseCodes.LOYALTY_EXTENDED_ERROR,0,getTicket())
            }               

		
	}
 

}
