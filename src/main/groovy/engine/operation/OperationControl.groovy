/*
 * Handles control requests that pause or resume map loading, and only when control is enabled in
 * configuration. evaluateBase checks that switch, then requires both name and action in
 * commandArgs, then passes them to process and wraps the returned code, with the current ticket,
 * into an EvaluationResponse. evaluate serializes that response to XML. process changes the static
 * Configuration.mapsLoadPaused flag, so its effect reaches everything in the process that reads
 * that flag. ticketFromMap is a separate static helper that builds a Ticket from a flat message
 * map.
 */
package engine.operation

import cache.Configuration

import catalog.Ticket

import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import groovy.util.logging.Log

@Log
class OperationControl extends Operation {
    // Datos recibidos - inbound
    Map header = [:]
    /**
     * Only the "name" and "action" keys are read from this map.
     */
    Map commandArgs = [:]

	@Override
	String evaluate() {

		return evaluateBase().toXml()
	}

	@Override
	EvaluationResponse evaluateBase() {
            // When control is disabled, the request is answered with INPUT_ERROR before any
            // argument is looked at.
            if(!Configuration.isEnablePosControl()){
                log.severe("Se recibió una Operacion de Control, no se procesa por no estar habilitada en configuración")
                EvaluationResponse response= new EvaluationResponse()
                response.setTicket(getTicket())
                response.setAck(ResponseCodes.INPUT_ERROR)
                return response
            }
            String name= commandArgs["name"]
            String action= commandArgs["action"]
            // Groovy truth rejects both null and empty strings, so name "mapreader" with action ""
            // still gets TICKET_VALIDATION_ERROR.
            if(!(name && action)){
                log.severe("Operacion de Control requiere parámetros name y action")
                EvaluationResponse response= new EvaluationResponse()
                response.setTicket(getTicket())
                response.setAck(ResponseCodes.TICKET_VALIDATION_ERROR)
                return response
            }
            // The code from process becomes the ack unchanged: 0 on success, EVALUATION_ERROR
            // otherwise.
            int result=this.process(name,action)
            EvaluationResponse response= new EvaluationResponse()
            response.setTicket(getTicket())
            response.setAck(result)
            return response

    }

    int process(String name, String action){
            if(name=="mapreader"){
                // "stop" and "pause" fall through to one branch, and "start" and "continue" to
                // another. Any other action leaves the switch and reaches the unsupported path
                // below, as does any name other than "mapreader".
                switch(action){                    
                    case "stop":
                    case "pause":
                        Configuration.mapsLoadPaused=true
                        log.warning("Se pausa la carga de mapas, store ${this.getTicket().getStore()} terminal ${this.getTicket().getTerminal()}")
                        return ResponseCodes.OPERATION_OK
                    case "start":
                    case "continue":
                        Configuration.mapsLoadPaused=false
                        log.warning("Se inicia la carga de mapas, store ${this.getTicket().getStore()} terminal ${this.getTicket().getTerminal()}")
                        return ResponseCodes.OPERATION_OK
                         
                }
            }
            log.severe("name/action no soportada: "+ name + "/" + action) 
            return ResponseCodes.EVALUATION_ERROR        

        
    }
   
    static Ticket ticketFromMap(Map<String,String> msg){
            // The ticket key is derived from the whole message before the individual fields are
            // copied.
            String keyTicket= Configuration.getTicketKey(msg)

            Ticket ticket= new Ticket()
            ticket.setKeyTicket(keyTicket)
            // Groovy's get with a default also stores that default in msg when the key is absent,
            // so missing fields are added to the caller's map as "".
            ticket.setCompanyId(msg.get("companyId", "").toString())
            ticket.setStore(msg.get("store", "").toString())
            ticket.setTerminal(msg.get("terminal", "").toString())
            ticket.setMessageid(msg.get("messageId", "").toString())
            return ticket
        }
}
