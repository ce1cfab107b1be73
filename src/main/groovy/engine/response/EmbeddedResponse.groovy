/*
 * Models a response as a tree of plain Groovy data objects: a header, a ticket, promotion options
 * nested down to benefits and their applies, price info, suggestions and loyalty data; it holds
 * state only and has no logic.
 */
package engine.response

import catalog.Item
import catalog.Ticket

import java.util.logging.Logger

class EmbeddedResponse {
	static class ERHeader {
		String engine
		String store
		String terminal
		String mapversion
		String ack
		String messageId
		String companyId
		String channel
		String transaction
	}
	static class ERConditionParticipants {
		String type
		Map<String,String> attributes = [:] 
	}
	static class ERApply {
		String xprice
		String qty
		String magnitude
		String value
		String valueWithTaxes
		String seq
		String points
		String selectedOption
		String benefitType
		String newPrices
		String percentageDiscount
		String fixedDiscount
		String changePoints
		String valuePoints
		String priceinPoints
		String nominaldiscount 
		String stagger
		String minimumApplied
	}
	static class ERRedeemOption{
		Map <String,String> option = [:]
	}
	static class ERBenefit {
		Map<String,String> attributes = [:]
		List<ERApply> applies = []
		List<Ticket> comboParticipants = []
		/**
		 * Unlike the other lists here, this one has no initializer, so it stays null until
		 * assigned.
		 */
		List<ERRedeemOption> redeemOptions
	}
	static class ERPromo {
		String id
		String code
		String nro
		List<ERBenefit> benefits = []
		List<ERConditionParticipants> conditionParticipants = []
	}
	static class EROption{
		List<ERPromo> promos = []
	}
	static class ERPriceInfo{
		Date lastUpdate
		List<Item> items
	}
	static class ERSuggestion{
		String id
		String descriptor
		String code
		String itemSeq
		String couponSeq
		String paymentSeq
		String customerSeq
		String eventSeq
		String loyaltycardSeq
	}
	
	/**
	 * Created eagerly, so callers can set header fields without a null check; ticket and prices
	 * start null.
	 */
	ERHeader header = new ERHeader()
	Ticket ticket
	List<EROption> options = []
	ERPriceInfo prices
	List<ERSuggestion> suggestions = []
	ResponseLoyalty loyalty = new ResponseLoyalty()
	/**
	 * Primitive int defaults to 0 and is a separate field from the String ack in the header.
	 */
	int ack
	
	private static final transient Logger log = Logger.getLogger( EmbeddedResponse.class.getName() )
}
