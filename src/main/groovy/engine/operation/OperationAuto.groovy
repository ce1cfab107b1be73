/*
 * Runs an automatic loyalty transaction as a loyalty validation followed by a finish marked for
 * autocommit, both working on the same ticket object. evaluate first prepares that ticket: it
 * moves the date forward, adds a placeholder item when there are none and asks for an extended
 * response. The validation runs only when the ticket has customers or coupons. Its results are
 * copied back into the ticket (customer segment and type, cards, coupons, store zone) before the
 * finish is evaluated. The finish's raw response is what gets returned. A failed response comes
 * back early with its ack rewritten, and any exception becomes a LOYALTY_AUTO_ERROR response.
 */
package engine.operation

import cache.CacheDataManager
import cache.Configuration
import catalog.Coupon
import catalog.Customer
import catalog.Item
import catalog.Loyaltycard
import catalog.base.TicketBase
import engine.response.EvaluationResponse
import engine.response.ResponseCodes
import engine.response.ResponseLoyalty
import groovy.json.JsonOutput
import groovy.time.TimeCategory
import groovy.util.logging.Log
import groovy.xml.XmlUtil
import java.util.logging.Level
import org.apache.commons.lang.StringUtils
import org.eclipse.jetty.util.ajax.JSON

/**
 * Operacion de LoyaltyAuto
 *
 */
@Log
class OperationAuto extends Operation{

	@Override
	String evaluate(){
		log.info("Inicio una transaccion AUTO, me fijo si posee un cliente")

		try {
			OperationLoyaltyvalidation loperation = makeOperationFromStatus("loyaltyvalidation") as OperationLoyaltyvalidation
			
			loperation.limitSync = true
			loperation.ticket = this.ticket

			// An offline ticket gets one extra second, so the finish sees the date three seconds
			// later than it came in; an online ticket is two seconds later (this step, the next
			// line, and the one before the finish).
			if (ticket.offline) { //incrementar fecha si es off
				addSecond()
				ticket.offline = false
			}
			addSecond()
			Operation finish = makeOperationFromStatus("finish")
			finish.ticket = ticket
			// finish.ticket is the same object as ticket, so autoCommit is also set on the ticket
			// the validation uses.
			finish.ticket.autoCommit = true //indicarle al finish que haga "Autocommit"
			// A ticket with no items gets a placeholder under key 0: code "0", quantity 1 and a
			// near-zero magnitude.
			if (ticket.items.size()==0){ //en caso de no tener items, agregar uno "dummy"
				ticket.items.put(0,new Item(code:"0", sequence:0, qty: 1, magnitude: 0.00000001))
			}
			ticket.extendedResponse = true
			
			// && binds tighter than ||, so this reads as (customers not empty) or (coupons not
			// empty); when both are empty, no customer, coupon or store data is filled in.
			if (ticket.customers && ticket.customers.size() > 0 || ticket.coupons && ticket.coupons.size() > 0) { //si no hay clientes ni cupones, salto la LoyaltyValidation
				// Coupons whose id starts with this prefix are removed here and never reach the
				// validation or the finish.
				String sCuponPrefix=Configuration.ignoreCuponPrefix
				if(sCuponPrefix&&!''.equalsIgnoreCase(sCuponPrefix)){
					log.info("remove coupon prefix ${sCuponPrefix}")
					removePrefixedCoupons(ticket,sCuponPrefix)
				}
				String sInsertableCouponPrefix=Configuration.insertCouponPrefix
				boolean validateInsertableCoupons=true
				if(sInsertableCouponPrefix&&!''.equalsIgnoreCase(sInsertableCouponPrefix)){
					log.info("remove insertable coupon prefix ${sInsertableCouponPrefix}")
					// If at least one insertable-prefixed coupon was removed, this becomes false,
					// which passes ignoreCoupons=false below so coupons from the response are
					// added instead; if none were removed, no coupons are added.
					validateInsertableCoupons=!removePrefixedCoupons(ticket, sInsertableCouponPrefix)//si habia AL MENOS uno lo removi y no lo valido
				}
				log.info("Si, posee un cliente, debo realizar una LoyaltyValidation...")
				EvaluationResponse erLoyaltyValidation = loperation.evaluateCommonAndBase()
				// The ack set here only shows in toXml; when a raw response exists, its first
				// ack="0" is replaced textually instead.
				if(!checkEvaluationResponse(erLoyaltyValidation, "loyaltyvalidation")){
					erLoyaltyValidation.ack=ResponseCodes.LOYALTY_ERROR
					if(StringUtils.isEmpty(erLoyaltyValidation.rawResponse)){
						return erLoyaltyValidation.toXml()
					}
					return erLoyaltyValidation.rawResponse.replaceFirst("ack=\"0\"","ack=\"${ResponseCodes.LOYALTY_AUTO_ERROR}\"")
				}

				// Cards are always merged when the validation ran, because ignoreCards is false
				// here.
				updateCustomerInfo(erLoyaltyValidation, ticket,false,validateInsertableCoupons)
				updateCouponInfo(erLoyaltyValidation, ticket) //auto actualizo los cupones que me faltaban
				updateStoreInfo(erLoyaltyValidation, ticket) //auto actualizo los datos de la tienda que me faltaban
			}
		  
			ticket.initTck = false //para que haga un FINISH y no un INIT
			addSecond()
			if (log.isLoggable(Level.FINE)) {
				log.fine("Operation AUTO Ticket to Send to Finish:" + JsonOutput.prettyPrint(JsonOutput.toJson(ticket)))
			}

			finish.ticket.mapVersion = 0
			log.info("Envio el FINISH")
			EvaluationResponse erFinish = ((OperationFinish) finish).evaluateCommonAndBase()
			// Unlike the validation failure, the ack object is not changed here; only the raw text
			// is rewritten.
			if(!checkEvaluationResponse(erFinish, "finish")){
				if(StringUtils.isEmpty(erFinish.rawResponse)){
					return erFinish.toXml()
				}
				return erFinish.rawResponse.replaceFirst("ack=\"0\"","ack=\"${ResponseCodes.LOYALTY_AUTO_ERROR}\"")
			}

			log.info("Envio con RawResponse")
			return erFinish.rawResponse //retorno solamente la del finish
		}
		catch (Exception e) {
			log.severe("Error en evaluate: AUTO : ${e.message}")
			return EvaluationResponse.error(ResponseCodes.LOYALTY_AUTO_ERROR, 0, ticket)
		}
	}


	/**
	 * Agregar a xmlLoyalty los hijos de xmlEval
	 * @param xmlLoyalty
	 * @param xmlEval
	 */
	String mergeXMLs(String xmlLoyalty, String xmlEval) {
		// Appends the top-level children of xmlEval's root under xmlLoyalty's root; xmlEval's own
		// root element is dropped.
		def x = new XmlParser().parseText(xmlLoyalty)
		def y = new XmlParser().parseText(xmlEval)
		x.children().addAll(y.children())
		return XmlUtil.serialize(x)
	}

	 // avanza la fecha del ticket un segundo
	 private void addSecond() {
		 use(TimeCategory) {
			 // TimeCategory makes 1.second a duration, so the date becomes exactly one second
			 // later.
			 ticket.date = ticket.date + 1.second
		 }
	 }
 
	 /**
	  * Ticket customers are paired with response customers by iteration position i, not by id.
	  * Segment is filled only when empty, by splitting on commas, e.g. "gold,vip" gives
	  * ["gold","vip"]. Type is filled only when missing or '-', falling back to "".
	  */
	 protected void updateCustomerInfo(EvaluationResponse er, TicketBase ticket, boolean ignoreCards=true, boolean ignoreCoupons=true) {
		 if (er.loyalty.customers && er.loyalty.customers.size() > 0) {
			 log.info("Actualizo TIPO y SEGMENTO del cliente...")
			 ticket.customers.eachWithIndex{ Map.Entry<Integer, Customer> customer, int i -> 
				 //el segmento esta en un array de String
				 if(!customer.value.segment||customer.value.segment.size()<=0){
					 customer.value.segment=er.loyalty.customers[i]?.attributes?.get("segment")?.split(',')
				 }
				 if(!customer.value.type||customer.value.type=='-'){
					 customer.value.type=er.loyalty.customers[i]?.attributes?.get("type")?:""
				 }
				 if(!ignoreCards){
					 addCustomerCards(er,ticket,i)
				 }
				 if(!ignoreCoupons){
					 addCustomerCoupons(er,ticket,i)
				 }
				}
		 }
		 
	 }

	 private void updateStoreInfo(EvaluationResponse er, TicketBase ticket) {
		 if (er.loyalty.stores && er.loyalty.stores.size() > 0) {
			 log.info("Actualizo ZONA y SUBZONA de la tienda...")
			 // Only the first store in the response is read; each attribute is copied only if it
			 // is present.
			 if (er.loyalty.stores[0].attributes.containsKey("zone")){
				 ticket.zone = er.loyalty.stores[0].attributes["zone"].toString()
			 } 
			 if (er.loyalty.stores[0].attributes.containsKey("subZone")){
				 ticket.subZone = er.loyalty.stores[0].attributes["subZone"].toString()
			 } 
		 }
	 }
	 
	 /**
	  * For each response coupon, any() stops at the first ticket coupon whose id equals its
	  * barcode. Type is filled only when missing or '-'. Amount is always overwritten: barcode
	  * "X1" with amount "5.5" sets 5.5, and a missing amount sets 0.0.
	  */
	 protected void updateCouponInfo(EvaluationResponse er, TicketBase ticket) {
		 if (er.loyalty.coupons && er.loyalty.coupons.size() > 0) {
			 // completa tipo y monto de los cupones del ticket que coinciden por barcode
			 er.loyalty.coupons?.each { lcoupon ->
				 ticket.coupons?.values()?.any { trxCoupon->
					 if(trxCoupon.id==lcoupon.attributes["barcode"]){
						 if (!trxCoupon.type || trxCoupon.type == '-') {
							 trxCoupon.type = lcoupon.attributes.get('couponId','')
						 }
						 trxCoupon.amount = lcoupon.attributes.get('amount','0').toDouble()
						 return true
					 }
					return false
				 }
			 }
		 }
	 }

	 /**
	  * Fails when ack is not OPERATION_OK, or when it is OK but carries loyalty errors, which are
	  * logged as concatenated JSON of their attributes. The success message is also logged at
	  * SEVERE.
	  */
	 protected boolean checkEvaluationResponse(EvaluationResponse er, String operation){
		 if (er.ack != ResponseCodes.OPERATION_OK) {
			log.severe("checkEvaluationResponse::la respuesta a una evaluación de la operación ${operation} es error: ${er.ack}")
			 return false
		 }
		 if (er.ack == ResponseCodes.OPERATION_OK && er.loyalty.errors && er.loyalty.errors.size() > 0) {
			 String errors=""
			 er.loyalty.errors.each{ ResponseLoyalty.LoyaltyError le-> 
				 errors+=JSON.toString(le.attributes)
			}
			 log.severe("checkEvaluationResponse::la respuesta a una evaluación de la operación ${operation} es correcta pero posee los siguientes errores : ${errors}")
			 return false
		 }
		 log.severe("checkEvaluationResponse::la evaluación de la operación ${operation} es correcta")
		 return true //todo ok 
	 }

	
	@Override
	EvaluationResponse evaluateBase() {		
		// Evaluation is delegated to CacheDataManager using the current ticket.
		return CacheDataManager.evaluateBase(ticket)
	}

	/**
	 * Adds card from evaluation response (if not exists). Depends on ticket.autoCards to filter accepted cards.
	 * @param er
	 * @param ticket
	 * @param custIndex
	 */
	protected void addCustomerCards(EvaluationResponse er, TicketBase ticket, int custIndex) {
		def METHODNAME="addCustomerCards"
		// autoCards is a comma list of accepted card types; "all" as its first entry accepts every
		// type.
		String[] cardFilter = ticket.autoCards.split(",")
		er.loyalty.customers[custIndex]?.cards?.each { ResponseLoyalty.LoyaltyCard cCard ->
			String cardId=cCard.attributes["id"]
			String cardType=cCard.attributes["type"]
			String cardStatus=cCard.attributes["status"]
			// A null or empty status, "ENABLED", or any status starting with "A" passes; every
			// other status is skipped.
			if(cardStatus&&cardStatus!="ENABLED"&&!cardStatus.startsWith("A")){
				if(log.isLoggable(Level.INFO)){
					log.info("${METHODNAME}: ignorando ${cardType} inactiva")
				}
				return
			}
			if(cardFilter[0]=="all"||cardFilter.find { it == cardType }){ //presence on filter list
				// A card counts as a duplicate only if both id and type match.
				if (!ticket.loyaltycards?.find { it.value.id == cardId && it.value.type == cardType}){ //exact same card (type/id) already exists
					// The new key is the largest existing key plus one, or 1 when the map is
					// empty; for example, keys {1,4} give 5.
					int seq = ticket.loyaltycards.size()?ticket.loyaltycards.keySet()?.max()+1:1
					Loyaltycard card = new Loyaltycard()
					card.type = cardType
					card.id = cardId
					// A missing amount parses as 0.0, and originalAmount keeps a copy of the
					// inserted value.
					card.amount=Double.parseDouble(cCard.attributes["amount"] ?: "0")
					card.originalAmount=card.amount
					card.sequence=seq
					ticket.loyaltycards.put(seq,card)
					if(log.isLoggable(Level.INFO)){
						log.info("${METHODNAME}:auto inserting card seq: ${seq}")
					}
				}
				else{
					if(log.isLoggable(Level.INFO)){
						log.info("${METHODNAME}: card already exists, ignoring ${cardId}") 
					}
				}
			}
			else{
				if(log.isLoggable(Level.INFO)){
					log.info("${METHODNAME}: filtered, ignoring ${cardType}")
				}
			}
		}
	}
	
	/**
	 * Removes coupons from ticket, that matches given prefix.
	 * 
	 * @param ticket
	 * @param removePrefix
	 * 
	 * @return removed true if at least one removed, false if nothing removed
	 */
	boolean removePrefixedCoupons(TicketBase ticket,String removePrefix) {
		def METHODNAME="removePrefixedCoupons"
		Boolean removed=false
		if(removePrefix && !''.equalsIgnoreCase(removePrefix)) {
			// Iteration runs over a clone so entries can be removed from ticket.coupons while
			// looping.
			Map coupons = ticket.coupons.clone()
			coupons.each { Map.Entry<Integer, Coupon> coupon->
				if(coupon.value.id?.startsWith(removePrefix)){ //ticket barcode with given prefix
					if(log.isLoggable(Level.INFO)){
						log.info("${METHODNAME}:removing seq: ${coupon.value.sequence} -> ${coupon.value.id}")
					}
					ticket.coupons.remove(coupon.key)//remove by key
					removed=true
				}
			}
		}
		return removed
	}

	/**
	 * Adds coupons from evaluation response (if not exists and no coupon of the same type is present).
	 * @param er
	 * @param ticket
	 * @param custIndex
	 */
	protected void addCustomerCoupons(EvaluationResponse er, TicketBase ticket, int custIndex) {
		def METHODNAME="addCustomerCoupons"
		String insertPrefix=Configuration.insertCouponPrefix
		er.loyalty.customers[custIndex]?.coupons?.each { ResponseLoyalty.LoyaltyCoupon cCoupon ->
			String cBarcode=cCoupon.attributes.get('barcode','')
			// The type is lowercased, with '-' as the default, and is compared exactly against the
			// ticket coupons' stored types.
			String cType=cCoupon.attributes.get('couponId','-').toLowerCase()
			String cAmount=cCoupon.attributes.get('amount','0')
			// One coupon per type: a response coupon is skipped if any ticket coupon already has
			// that type, including one added earlier in this loop.
			if(ticket.coupons?.any { //any of this coupons type already present
				it.value.type==cType
			}){
				if(log.isLoggable(Level.INFO)){
					log.info("${METHODNAME}:ignoring: ${cBarcode} as there is one of this type(${cType})")
				}
				return
			}
			if (!ticket.coupons?.any { it.value.id == cBarcode && it.value.type == cType}){ //check if a coupon type is present & barcode is the same
				// Keys are assigned like the card keys: the largest existing key plus one, or 1
				// when there are no coupons.
				int seq = ticket.coupons.size()?ticket.coupons.keySet().max()+1:1
				Coupon cpn = new Coupon()
				cpn.type = cType
				cpn.id = cBarcode
				// The amount defaults to "0"; a non-numeric value throws here, and evaluate turns
				// that into a LOYALTY_AUTO_ERROR response.
				cpn.amount=Double.parseDouble(cAmount)
				cpn.qty=1
				cpn.sequence=seq
				ticket.coupons.put(seq,cpn)
				if(log.isLoggable(Level.INFO)){
					log.info("${METHODNAME}:auto inserting coupon seq: ${seq} -> ${cBarcode}")
				}
			}
			else{
				if(log.isLoggable(Level.INFO)){
					log.info("${METHODNAME}: coupon already exists, ignoring ${cBarcode}")
				}
			}
		}
	}
}
