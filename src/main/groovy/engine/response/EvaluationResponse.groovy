/*
 * Turns the result of a promotion evaluation into either an XML message string or an
 * EmbeddedResponse object, and the two paths mirror each other step by step. Both start from
 * header fields taken from the ticket and the ack. They then emit one option per optional apply
 * that has promotion applies, each holding promos whose benefits are grouped by benefit object,
 * and further by group for reported combos or in compatibility mode. Suggestions and the prices of
 * the cached original ticket follow, plus limit balances on the XML path only. Static helpers
 * build error and offline-success messages without an instance, and a failure in the main
 * conversion falls back to an error ack.
 */
package engine.response

import cache.CacheDataManager
import cache.Configuration

import catalog.Item
import catalog.Ticket

import engine.benefit.BenefitBase
import engine.benefit.CalculatedCouponBenefit
import engine.benefit.GiftBenefit
import engine.benefit.LimitStatus
import engine.benefit.RedeemOption
import engine.benefit.RedeemWithOptionsBenefit
import engine.promotion.ModularPromotion
import engine.promotion.PromotionBase
import engine.promotion.Suggestion

import helpers.ExceptionHelper
import helpers.XMLWriteHelper

import java.text.SimpleDateFormat
import java.util.logging.Level
import java.util.logging.Logger

import org.apache.commons.lang.StringUtils
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

import prices.PriceListManager

class EvaluationResponse {
	Ticket ticket
	/**
	 * Each entry becomes one optional/option block in the output; entries whose promotion applies
	 * list is empty are skipped entirely.
	 */
	List<OptionalApply> optionalApplies = [] //These are the answer: 'promo' items.
	/**
	 * Keyed by promotion; the suggestion's own ticket supplies the item codes or sequence lists
	 * written for each suggested promo.
	 */
	Map<PromotionBase, Suggestion> suggestions = [:]
	/** The embedded apply's fields for the keys that a chosen redeem option adds to an apply. */
	static final Map<String, String> EMBEDDED_APPLY_FIELDS = [
			(RedeemWithOptionsBenefit._SELECTED_OPTION)     : 'selectedOption',
			(RedeemWithOptionsBenefit._BENEFIT_TYPE)        : 'benefitType',
			(RedeemOption.BENEFIT_TO_APPLY_PERCENTAGE)      : 'percentageDiscount',
			(RedeemOption.BENEFIT_TO_APPLY_NEW_PRICE)       : 'newPrices',
			(RedeemOption.BENEFIT_TO_APPLY_FIXED)           : 'fixedDiscount',
			(RedeemWithOptionsBenefit._NOMINAL_DISCOUNT)    : 'nominaldiscount']

	/**
	 * The explicit getPrices() below replaces the Groovy-generated getter, so reading the prices
	 * property asks PriceListManager instead of returning this list.
	 */
	List<Item> prices = []
	ResponseLoyalty loyalty = new ResponseLoyalty()
	
	String rawResponse = ""
	int ack
	/**
	 * Written to the header only when it is non-empty and not "-".
	 */
	String transactionId
	
	private final static transient Logger log = Logger.getLogger(EvaluationResponse.class.name)

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------------------------------------------------------

	EmbeddedResponse toEmbedded(){
		// Any exception during conversion is logged and turned into a response carrying
		// EVALUATION_ERROR and the ticket, so callers get a response object instead of an
		// exception.
		try {
			EmbeddedResponse response = new EmbeddedResponse()
			response.setAck(ack)
			// Only header keys that match a property of the embedded header are copied; any other
			// key is dropped.
			getHeader()?.each { key, value ->
				if(response.getHeader().hasProperty(key as String)) {
					response.getHeader()[key as String] = value
				}
			}
			addOptions(response)	//----> Adds 'promo'
			// An empty map is false in Groovy, so no suggestions section is built when there are
			// none.
			if(suggestions) addSuggestions(response)	//---> Adds only if there is something to say

			// Prices come from the cached copy of the ticket under the same key; when nothing is
			// cached, this response's own ticket is used.
			Ticket originalTicket = CacheDataManager.tickets[this.ticket.getKeyTicket()] ?: this.ticket   // this is the original ticket, with the prices set up
			createPricesResponse(originalTicket, response)
			response.setLoyalty(loyalty)
			return response
		} catch (Exception ex) {
			if(log.isLoggable(Level.SEVERE)) log.severe("EvaluationResponse.toEmbedded():${ex.getMessage()}\n"+ExceptionHelper.stacktrace(ex))
			EmbeddedResponse response = new EmbeddedResponse()
			response.setAck(ResponseCodes.EVALUATION_ERROR)
			response.setTicket(ticket)
			return response
		}
	}

	String toXml(){
		Document doc = XMLWriteHelper.createDocument()
		try{
			//Header
			Element root = XMLWriteHelper.createElement(doc, doc, "message", getHeader())
			
			//Body
			addOptions(doc,root)	//----> Adds '<optional>'
			if(suggestions) addSuggestions(doc,root)	//---> Adds '<suggestions>' only if there is something to say

			Ticket originalTicket = CacheDataManager.tickets[this.ticket.getKeyTicket()] ?: this.ticket   // this is the original ticket, with the prices set up

			createPricesResponse(originalTicket, doc, root)
			// Limit balances appear only on the XML path and only when the ticket asks for them.
			if(ticket.isInformLimitBalances()) createLimitsResponse(optionalApplies, doc, root)
			
			return XMLWriteHelper.docToString(doc)
		}catch(Exception ex){
			if(log.isLoggable(Level.SEVERE)) log.severe("EvaluationResponse.ToString():${ex.getMessage()}\n"+ExceptionHelper.stacktrace(ex))
			// The error message carries map version 0 and the ticket's store, terminal and message
			// id.
			return EvaluationResponse.error(ResponseCodes.EVALUATION_ERROR, 0, this.ticket)
		}
	}

    /**
     * A LinkedHashMap keeps attribute order fixed: engine, store, terminal, mapversion, ack,
     * messageId, then the optional fields that are present.
     */
    Map<String, String> getHeader() {
        LinkedHashMap fields = [
                engine    : Configuration.getEngineVersion().toString(),
                store     : ticket.getStore(),
                terminal  : ticket.getTerminal(),
                mapversion: ticket.getMapVersion().toString(),
                ack       : ack as String,
                messageId : ticket.getMessageid()
        ]

		// A company id of "-" counts as absent, the same as null or empty.
		if( ticket.getCompanyId() && ticket.getCompanyId() != "-" ){
			fields.put("companyId",ticket.getCompanyId())
		}
		if( StringUtils.isNotBlank( ticket.getChannel() ) ){
			fields.put("channel",ticket.getChannel())
		}

		if(transactionId && transactionId != "-") fields.put("transaction",transactionId)
		if(StringUtils.isNotBlank(ticket.getTenderGroupCode())) fields.put("tenderGroupCode",ticket.getTenderGroupCode())

		return fields
	}

    /**
     * Optional applies with no promotion applies produce no optional element.
     */
    protected void addOptions(Document doc, Element root) {
        this.optionalApplies.each { op ->
            if (!op.getPromotionApplies().isEmpty()) {
                addOptionalApply(op, doc, root)
            }
        }
    }

	protected void addOptions(EmbeddedResponse er) {
		this.optionalApplies.each{op ->
			if (!op.getPromotionApplies().isEmpty()) {
				addOptionalApply(op, er)
			}
		}
	}

	/**
	 * Promo attributes always hold id; code and nro are added only when isNullStr rejects them, so
	 * a literal "null" string is treated as missing.
	 */
	protected Map<String,String> getPromoHeader(PromotionApply pa){

		LinkedHashMap args = [
			"id": pa.getPromotionBase().getName()
		]
		if (!isNullStr(pa.getPromotionBase().getCode())) 	args['code']	= pa.getPromotionBase().getCode()
		if (!isNullStr(pa.getPromotionBase().getNro())) 	args['nro'] 	= pa.getPromotionBase().getNro()
		return args

	}

    protected void addOptionalApply(OptionalApply op, Document doc, Element root) {
        // The counter spans every promo in the option, so numbering continues: a first promo with
        // two benefits gets orders 1 and 2, and the next promo's first benefit gets 3.
        Integer order = 0
        Element optional = XMLWriteHelper.createElement(doc, root, "optional")
        op.getPromotionApplies().each { pa ->

			Map args = getPromoHeader(pa)
            Element promo = XMLWriteHelper.createElement(doc, optional, "promo", args)
            // Per-group output is used for combos that report participants; compatibility mode
            // forces it for every promo.
            Boolean shouldGroupByGroup = hasCombo(pa.getPromotionBase()) && pa.getPromotionBase().isReportParticipants()
            // Applies sharing the same benefit object collapse into one benefit element; groupBy
            // keeps first-seen order.
            pa.getBenefitAppliedElements()
				.groupBy { it.getBenefit() }
				.each { key, value ->
					if (shouldGroupByGroup || Configuration.isCompatibilityMode()) {
						// The per-group path writes one benefit element per group with its own
						// order number and skips totalizing: applies in groups 1, 1, 2 yield two
						// elements numbered n and n+1.
						value.groupBy { it.getGroup() }
							.each { group, apps ->
								addBenefit(pa, doc, promo, apps, key.responseArgs(++order, apps))
							}
					} else {
						Map bArgs = key.responseArgs(++order, value)
						// Rewrites the qty and totalpoints entries of bArgs to totals across all
						// applies before the element is written.
						EvaluationResponse.totalizeBenefit(key, pa, value, bArgs)
						addBenefit(pa, doc, promo, value, bArgs)
					}
				}

            // Combos list only the condition elements outside the combo, because the combo members
            // are written per benefit.
            if (pa.getPromotionBase().isReportParticipants()) {
                if (hasCombo(pa.getPromotionBase())) {
                    addConditionParticipantsNotInCombo(pa, promo, doc)
                } else {
                    addConditionParticipants(pa, promo, doc)
                }
            }
        }
    }

	protected void addOptionalApply(OptionalApply op, EmbeddedResponse er) {
		Integer order = 0
		EmbeddedResponse.EROption option = new EmbeddedResponse.EROption()
		er.getOptions().add(option)
		op.getPromotionApplies().each{pa ->
			Map args = getPromoHeader(pa)
			// The map is coerced into an ERPromo, so each key must match one of its properties.
			EmbeddedResponse.ERPromo promo = args as EmbeddedResponse.ERPromo
			option.getPromos().add(promo)
			Boolean shouldGroupByGroup = hasCombo(pa.getPromotionBase()) && (pa.getPromotionBase()).isReportParticipants()
			pa.getBenefitAppliedElements()
					.groupBy{it.getBenefit()}
					.each{key, value ->
						if (shouldGroupByGroup || Configuration.isCompatibilityMode()) {
							value.groupBy{it.getGroup()}
									.each{group, apps ->
										addBenefit(pa, promo, apps, key.responseArgs(++order, apps))
									}
						} else {
							Map bArgs	= key.responseArgs(++order, value)
							EvaluationResponse.totalizeBenefit(key, pa, value, bArgs)
							addBenefit(pa, promo, value, bArgs)
						}
					}

			if(pa.getPromotionBase().isReportParticipants()){
				if(hasCombo(pa.getPromotionBase())) addConditionParticipantsNotInCombo(pa, promo) else addConditionParticipants(pa, promo)
			}
		}
	}

	/**
	 * In promotion cache mode only the comma-joined item codes are sent; otherwise each non-empty
	 * collection of the suggestion ticket contributes its keys as a sequence list.
	 */
	void addSuggestions(Document doc, Element root) {
		Element suggestionsTag = XMLWriteHelper.createElement(doc, root, "suggestions")
		suggestions.each { suggestion ->
			LinkedHashMap args = [
					"id"	: suggestion.getKey().getName(),
					"descriptor": suggestion.getValue().getDescriptorForSuggestion()
			]
			if(suggestion.getKey().getCode()) 
				args["code"] = suggestion.getKey().getCode()
			
			Ticket ticket = suggestion.getValue().getTicket()
			if(Configuration.isIsPromotionCacheMode()) {
				if ( ticket.getItems() ){
					args["item-codes"] = ticket.getItems().collect{ key, itm -> itm?.getCode()}.join(',')
				}
			}else {
				if ( ticket.getItems() ){
					// Keys are joined in map order, for example items keyed 1 and 3 give "1,3".
					args["item-seq"]     = ticket.getItems().keySet().collect{it as String}.join(',')
				}
				if ( ticket.getCoupons() ){
					args["coupon-seq"]   = ticket.getCoupons().keySet().collect{it as String}.join(',')
				}
				if ( ticket.getPayments() ){
					args["payment-seq"]  = ticket.getPayments().keySet().collect{it as String}.join(',')
				}
				if ( ticket.getCustomers() ){
					args["customer-seq"] = ticket.getCustomers().keySet().collect{it as String}.join(',')
				}
				if ( ticket.getEvents() ){
					args["event-seq"]    = ticket.getEvents().keySet().collect{it as String}.join(',')
				}
				if ( ticket.getLoyaltycards() ){
					args["loyaltycard-seq"]    = ticket.getLoyaltycards().keySet().collect{it as String}.join(',')
				}
			}

			XMLWriteHelper.createElement(doc, suggestionsTag, "promo", args)
		}
	}

	/**
	 * Unlike the XML variant, this one ignores cache mode and always sends sequence lists under
	 * camelCase keys.
	 */
	void addSuggestions(EmbeddedResponse er) {
		suggestions.each { suggestion ->
			LinkedHashMap args = [
					"id"	: suggestion.getKey().getName(),
					"descriptor": suggestion.getValue().getDescriptorForSuggestion()
			]
			if(suggestion.getKey().getCode())
				args["code"] = suggestion.getKey().getCode()

			Ticket ticket = suggestion.getValue().getTicket()
			if ( ticket.getItems() ){
				args["itemSeq"] = ticket.getItems().keySet().collect{it as String}.join(',')
			}
			if ( ticket.getCoupons() ){
				args["couponSeq"] = ticket.getCoupons().keySet().collect{it as String}.join(',')
			}
			if ( ticket.getPayments() ){
				args["paymentSeq"] = ticket.getPayments().keySet().collect{it as String}.join(',')
			}
			if ( ticket.getCustomers() ){
				args["customerSeq"] = ticket.getCustomers().keySet().collect{it as String}.join(',')
			}
			if ( ticket.getEvents() ){
				args["eventSeq"] = ticket.getEvents().keySet().collect{it as String}.join(',')
			}
			if ( ticket.getLoyaltycards() ){
				args["loyaltycardSeq"] = ticket.getLoyaltycards().keySet().collect{it as String}.join(',')
			}

			// Coerced from the map, so every key built above must exist as an ERSuggestion
			// property.
			EmbeddedResponse.ERSuggestion xsuggestion = args as EmbeddedResponse.ERSuggestion
			er.getSuggestions().add(xsuggestion)
		}
	}

    protected void addConditionParticipants(PromotionApply pa, Element promo, Document doc) {
        // The container is created even when no condition elements follow, unlike the not-in-combo
        // variant.
        Element condps = XMLWriteHelper.createElement(doc, promo, "conditionParticipants")
        pa.getConditionAppliedElements().each { t ->
            t.getAllElements().each {
                // The tag is the element's class simple name in lower case, for example an Item
                // becomes "item"; attributes are its original values for this ticket's key.
                String tagName = it.getClass().getSimpleName().toLowerCase()
                XMLWriteHelper.createElement(doc, condps, tagName, it.getOriginalValues(ticket.getKeyTicket()))
            }
        }
    }

	protected void addConditionParticipants(PromotionApply pa, EmbeddedResponse.ERPromo promo) {
		pa.getConditionAppliedElements().each {t ->
			t.getAllElements().each{
				List conditionParticipants = promo.getConditionParticipants()
				EmbeddedResponse.ERConditionParticipants participants = new EmbeddedResponse.ERConditionParticipants()
				participants.setType(it.getClass().getSimpleName().toLowerCase())
				participants.setAttributes(it.getOriginalValues(ticket.getKeyTicket()))
				conditionParticipants.add(participants)
			}
		}
	}

    protected void addConditionParticipantsNotInCombo(PromotionApply pa, Element promo, Document doc) {
        // The promotion's closure computes, from this response's ticket, the condition elements
        // left outside the combo; the container is written only when that set is non-empty.
        Ticket t = ((ModularPromotion) pa.getPromotionBase()).getConditionElementsNotInComboClosure().call(ticket)
        if (!t.getAllElements().isEmpty()) {
            Element condps = XMLWriteHelper.createElement(doc, promo, "conditionParticipants")
            t.getAllElements().each {
                String tagName = it.getClass().getSimpleName().toLowerCase()
                XMLWriteHelper.createElement(doc, condps, tagName, it.getOriginalValues(ticket.getKeyTicket()))
            }
        }
    }

	protected void addConditionParticipantsNotInCombo(PromotionApply pa, EmbeddedResponse.ERPromo promo) {
		Ticket t = ((ModularPromotion) pa.getPromotionBase()).getConditionElementsNotInComboClosure().call(ticket)
		if (!t.getAllElements().isEmpty()) {
			t.getAllElements().each {
				EmbeddedResponse.ERConditionParticipants cp = new EmbeddedResponse.ERConditionParticipants()
				cp.setType(it.getClass().getSimpleName().toLowerCase())
				cp.setAttributes(it.getOriginalValues(ticket.getKeyTicket()))
				promo.getConditionParticipants().add(cp)
			}
		}
	}

   	/**
   	 * For each condition ticket, its participants are written in a fixed order: customers, items,
   	 * coupons, events, payments, loyalty cards.
   	 */
   	protected static void addComboParticipants(List<Ticket> conditionAppliedElements, Element promo, Document doc){
       Element participants = XMLWriteHelper.createElement(doc, promo, "comboParticipants")
       conditionAppliedElements.each{ t ->
           t.getCustomers().each{ it.getValue().buildXml(doc, participants) }
           t.getItems().each{ it.getValue().buildXml(doc, participants) }
           t.getCoupons().each{ it.getValue().buildXml(doc, participants) }
           t.getEvents().each{ it.getValue().buildXml(doc, participants) }
           t.getPayments().each{ it.getValue().buildXml(doc, participants) }
           t.getLoyaltycards().each{ it.getValue().buildXml(doc, participants) }
       }
	}

	static boolean hasCombo(PromotionBase promotionBase) {
		// Only modular promotions can be combos; any other promotion type is never treated as one.
		return promotionBase instanceof ModularPromotion && promotionBase.isHasCombo()
	}

	protected void addBenefit(PromotionApply pa, Document doc, Node parent, List<BenefitApply> benefitAppliedElements, Map<String, String> args) {
		// Groovy truth removes nro when it is null or empty, so no empty attribute is emitted.
		if(!args["nro"]){
			args.remove("nro")
		}
		Element benefit = XMLWriteHelper.createElement(doc, parent, "benefit", args)
		Element apply = XMLWriteHelper.createElement(doc, benefit, "apply")

		// Combo participants are narrowed to the group of these applies by getComboParticipants.
		if(pa.getPromotionBase().isReportParticipants() && hasCombo(pa.getPromotionBase())) addComboParticipants(getComboParticipants(benefitAppliedElements,pa), benefit, doc)
		// Dummy applies count for grouping but never produce an item row.
		benefitAppliedElements.grep{!it.isDummy()}.each { ap ->
			LinkedHashMap apArgs = ["xprice"          : Configuration.format(ap.getXprice()),
						  "qty"             : Configuration.formatCountable(ap.getQty()),
						  "magnitude"       : Configuration.formatCountable(ap.getMagnitude()),
						  "value"           : Configuration.format(ap.getValue()),
						  "valueWithTaxes"  : Configuration.format(ap.getValueWithTaxes()),
						  "seq"             : ap.getSeq().toString()]
			// minimumApplied and stagger are optional attributes, added only when non-empty or
			// non-zero.
			if( ap.getMinimumApplied() && ap.getMinimumApplied() != "" ){
				apArgs.put("minimumApplied",ap.getMinimumApplied())
			}
			if (ap.getStaggeredValue()) {
				apArgs.put("stagger", Configuration.format(ap.getStaggeredValue().doubleValue()))
			}
			// Runs before the item is added; redeem options attach to the benefit element itself,
			// not to the apply.
			addBenefitExtraTags(ap, doc, benefit)
			// The benefit can add its own type-specific attributes before the item element is
			// created from apArgs.
			ap.getBenefit().addAdditionalArgsToBenefitApply(ap, apArgs)
			XMLWriteHelper.createElement(doc, apply, "item", apArgs)
		}
	}

	/**
	 * Redeem options are listed only while the apply has no selected option, only once per benefit
	 * element, and only for options flagged as applying.
	 */
	final void addBenefitExtraTags(BenefitApply ap, Document doc, Element benefit) {
		//if the benefit has redeem options, we should add them to the benefit section
		if(ap instanceof RedeemWithOptionBenefitApply && StringUtils.isBlank(ap.getRedeemSelectedOption())) {
			// A benefit with several applies passes here once per apply, so existing children are
			// checked to avoid duplicate redeemOptions blocks.
			boolean redeemOptionsAlreadyAdded = benefit.getChildNodes().any{ Node child -> child.getNodeName() == 'redeemOptions' }
			if(!redeemOptionsAlreadyAdded) {
				RedeemWithOptionsBenefit rwob = (RedeemWithOptionsBenefit) ap.getBenefit()
				Collection rwopList = rwob.getRedeemOptions().values().grep{it.isApply()}
				if(rwopList.size() > 0) {
					Element redeemOptions = XMLWriteHelper.createElement(doc, benefit, "redeemOptions")
					rwopList.each { RedeemOption ro ->
						XMLWriteHelper.createElement(doc, redeemOptions, "option", ro.toMap())
					}
				}
			}
		}
	}



	protected void addBenefit(PromotionApply pa, EmbeddedResponse.ERPromo promo, List<BenefitApply> benefitAppliedElements, Map<String, String> args) {
		if(!args["nro"]){
			args.remove("nro")
		}
		// Mirrors the XML addBenefit: nro handling, combo participants, dummy filtering and the
		// same apply attributes.
		EmbeddedResponse.ERBenefit benefit = new EmbeddedResponse.ERBenefit()
		benefit.getAttributes().putAll(args)
		promo.getBenefits().add(benefit)

		if(pa.getPromotionBase().isReportParticipants() && hasCombo(pa.getPromotionBase()))
			benefit.getComboParticipants().addAll(getComboParticipants(benefitAppliedElements,pa))

		benefitAppliedElements.grep{!it.isDummy()}.each {ap ->
			LinkedHashMap apArgs = ["xprice"          : Configuration.format(ap.getXprice()),
						  "qty"             : Configuration.formatCountable(ap.getQty()),
						  "magnitude"       : Configuration.formatCountable(ap.getMagnitude()),
						  "value"           : Configuration.format(ap.getValue()),
						  "valueWithTaxes"  : Configuration.format(ap.getValueWithTaxes()),
						  "seq"             : ap.getSeq().toString()]
			if( ap.getMinimumApplied() && ap.getMinimumApplied() != "" ){
				apArgs.put("minimumApplied",ap.getMinimumApplied())
			}
			if (ap.getStaggeredValue()) {
				apArgs.put("stagger", Configuration.format(ap.getStaggeredValue().doubleValue()))
			}
			addBenefitExtraTags(ap, benefit)
			ap.getBenefit().addAdditionalArgsToBenefitApply(ap, apArgs)
			// The redeem option's keys are renamed to the embedded apply's fields; keys it has no
			// field for are left out.
			EmbeddedResponse.ERApply apply = new EmbeddedResponse.ERApply()
			apArgs.each { key, value ->
				String field = EMBEDDED_APPLY_FIELDS[key] ?: key
				if (apply.hasProperty(field)) apply[field] = value
			}
			benefit.getApplies().add(apply)
		}
	}

	final void addBenefitExtraTags(BenefitApply ap, EmbeddedResponse.ERBenefit benefit) {
		//if the benefit has redeem options, we should add them to the benefit section
		if(ap instanceof RedeemWithOptionBenefitApply && StringUtils.isBlank(ap.getRedeemSelectedOption())) {

			// Here a non-empty redeem options list on the embedded benefit plays the role of the
			// existing child element in the XML variant.
			boolean redeemOptionsAlreadyAdded = benefit.getRedeemOptions()?.size() > 0
			if(!redeemOptionsAlreadyAdded) {
				RedeemWithOptionsBenefit rwob = (RedeemWithOptionsBenefit) ap.getBenefit()
				List options = []
				Collection rwopList = rwob.getRedeemOptions().values().grep{it.isApply()}
				if(rwopList.size() > 0) {
					rwopList.each { RedeemOption ro ->
						EmbeddedResponse.ERRedeemOption option = new EmbeddedResponse.ERRedeemOption()
						option.setOption(ro.toMap())
						options << option
					}
					benefit.setRedeemOptions(options)
				}
			}
		}
	}

	/**
	 * With no applies, every condition ticket is returned; otherwise only those whose benefit
	 * group equals the first apply's group, which matches every apply on the per-group path.
	 */
	private List<Ticket> getComboParticipants(List<BenefitApply> benefitAppliedElements, PromotionApply pa) {
		return benefitAppliedElements.isEmpty() ?
				pa.getConditionAppliedElements() :
				pa.getConditionAppliedElements().findAll{it.getBenefitGroup() == benefitAppliedElements[0].getGroup()}
	}

    /**
     * Builds a header-only message; a null ticket gives '0' for store, terminal and messageId, and
     * the optional fields are skipped.
     */
    static String error(int ack, int mapVersion, Ticket ticket) {
        Document doc = XMLWriteHelper.createDocument()

        LinkedHashMap fields = [
                engine    : Configuration.getEngineVersion(),
                store     : ticket ? ticket.getStore() : '0',
                terminal  : ticket ? ticket.getTerminal() : '0',
                mapversion: mapVersion as String,
                ack       : ack as String,
                messageId : ticket? ticket.getMessageid() : '0'
        ]

		if(ticket){
			if( ticket.getCompanyId() && ticket.getCompanyId() != "-" ){
				fields.put("companyId",ticket.getCompanyId())
			}
			if( StringUtils.isNotBlank( ticket.getChannel() ) ){
				fields.put("channel",ticket.getChannel())
			}
			if( StringUtils.isNotBlank( ticket.getTenderGroupCode() ) ){
				fields.put("tenderGroupCode",ticket.getTenderGroupCode())
			}
		}

        XMLWriteHelper.createElement(doc, doc, "message", fields)
        return XMLWriteHelper.docToString(doc)
    }

	/**
	 * A header-only success message with ack 0, offline set to true and the given transaction id;
	 * mapversion falls back to '0' without a ticket.
	 */
	static String offlineSuccess(Ticket ticket, String transactionId) {
		Document doc		 = XMLWriteHelper.createDocument()
		LinkedHashMap fields = [
				engine    : Configuration.getEngineVersion(),
				store     : ticket ? ticket.getStore() : '0',
				terminal  : ticket ? ticket.getTerminal() : '0',
				mapversion: ticket ? Integer.toString(ticket.getMapVersion()) : '0',
				ack       : ResponseCodes.OPERATION_OK as String,
				offline   : 'true',
				messageId : ticket? ticket.getMessageid() : '0',
				transaction: transactionId
		]

		if(ticket){
			if( ticket.getCompanyId() && ticket.getCompanyId() != "-" ){
				fields.put("companyId",ticket.getCompanyId())
			}
			if( StringUtils.isNotBlank( ticket.getChannel() ) ){
				fields.put("channel",ticket.getChannel())
			}
			if( StringUtils.isNotBlank( ticket.getTenderGroupCode() ) ){
				fields.put("tenderGroupCode",ticket.getTenderGroupCode())
			}
		}

		XMLWriteHelper.createElement(doc, doc, "message", fields)
		return XMLWriteHelper.docToString(doc)
	}

	/**
	 * Uses this response's ticket directly rather than the cached original that toXml prefers.
	 */
	String pricesResponse(){
		Document doc = XMLWriteHelper.createDocument()
		try{
			Element root = XMLWriteHelper.createElement(doc, doc, "message", getHeader())
			createPricesResponse(ticket, doc, root)
			return XMLWriteHelper.docToString(doc)
		}catch(Exception ex){
			if(log.isLoggable(Level.SEVERE)) log.severe("EvaluationResponse.ToString():${ex.getMessage()}\n"+ExceptionHelper.stacktrace(ex))
			return EvaluationResponse.error(ResponseCodes.EVALUATION_ERROR, 0, ticket)
		}
	}

	/**
	 * Only rewrites keys that responseArgs already placed in args, so a benefit without a qty or
	 * totalpoints key keeps its values.
	 */
	static void totalizeBenefit(BenefitBase benefit, PromotionApply pa, List<BenefitApply> benefitAppliedElements, Map<String, String> args) {
		String fldTotalPoints = "totalpoints"
		String fldQty         = "qty"
		String fldAmount      = "amount"
		boolean isCombo 	    = hasCombo(pa.getPromotionBase())
		//Filtering dummies so they are not considered on qty calculation
		List realBenefitAppliedElements = benefitAppliedElements.grep{!it.isDummy()}
		// When every apply is a dummy, the per-benefit values from responseArgs are left
		// unchanged.
		if(!realBenefitAppliedElements) return
		if(args.containsKey(fldQty)) {
			if(benefit.benefitType == CalculatedCouponBenefit.CALCULATED_COUPON_BENEFIT) {
				args.putAll((benefit as CalculatedCouponBenefit).calculateQuantityAndAmount(isCombo,
						realBenefitAppliedElements, fldQty, fldAmount))
			} else if(benefit.benefitType == GiftBenefit.BENEFIT_TYPE) {
				double total = GiftBenefit.totalizedQty(benefit.qty, realBenefitAppliedElements, isCombo)
				args.put(fldQty, Configuration.formatCountable(total))
			}else {
				double total = 0
				// benefit.qty must parse as a number; a parse failure propagates to the caller's
				// catch and becomes an error response.
				Double multiplier = Double.parseDouble(benefit.qty)
				if (isCombo) {
					// A combo counts distinct groups: applies in groups A, A, B with qty "2" give
					// 2 × 2 = 4.
					total = realBenefitAppliedElements.groupBy { it.group }.size() * multiplier
				} else {
					// Otherwise each apply adds qty × stagger when staggered, or else qty ×
					// multiplier: qty 3 unstaggered plus qty 1 at stagger 5, with multiplier 2,
					// gives 6 + 5 = 11.
					total = realBenefitAppliedElements.sum{app -> app.getStaggeredValue()? (app.getQty()*app.getStaggeredValue()) : app.getQty() * multiplier} as Double
				}
				args.put(fldQty, Configuration.formatCountable(total))
			}
		}
		if (isCombo && args.containsKey(fldTotalPoints)) {
			// Combo points are the plain sum of the real applies' points.
			double total	= realBenefitAppliedElements.sum{ it.points } as double
			args.put(fldTotalPoints, Configuration.format(total))
		}
	}

	boolean isNullStr(String str) {
		// Treats the literal text "null" the same as a null reference.
		return str==null || "null".equals(str)
	}

	
	/** Prices of the given ticket, or of this response's ticket **/
	List<Item> getPrices(Ticket ticket){
		// A null argument falls back to this response's ticket.
		Ticket tkt = ticket?:this.ticket
		return PriceListManager.instance.getTicketPrices(tkt)
	}
	List<Item> getPrices(){
		return getPrices(null)
	}

	
	protected void createPricesResponse(Ticket origTicket, Document doc, Element root){
		EmbeddedResponse er = new EmbeddedResponse()
		createPricesResponse(origTicket, er)
		// Without any price items the prices element is left out of the XML.
		if(!(er.prices && er.prices.items)) return

		LinkedHashMap attributes = [:]
		// A missing last-update date is written as "-".
		attributes.put("lastUpdate", er.getPrices()?.getLastUpdate()!=null? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(er.getPrices().getLastUpdate()): "-")
		Element prices = XMLWriteHelper.createElement(doc, root, "prices", attributes)
		for (Item item : er.getPrices()?.getItems() ) {
			item.buildXmlPriceResponse(doc, prices)
		}
	}

	protected void createPricesResponse(Ticket origTicket, EmbeddedResponse er){
		// A null or empty price list is normalized to an empty list, so the embedded response
		// always carries a price info object.
		List items = getPrices(origTicket)
		if(!items || items.size()==0) {
			items = []
		}
		er.setPrices(new EmbeddedResponse.ERPriceInfo())
		// The last-update date comes from PriceListManager as a whole, not from the ticket.
		Date lastUpdate = PriceListManager.getLastUpdate()
		er.getPrices().setLastUpdate(lastUpdate)
		er.getPrices().setItems(items)
	}

    /**
     * Collects one entry for every limit status of every optional apply's ticket, then writes a
     * limitBalances element only when at least one exists.
     */
    protected void createLimitsResponse(List<OptionalApply> opApplies, Document doc, Element root) {
        ArrayList list = new ArrayList<>()
        opApplies.each { op ->

            if(op.getTicket().getLimitBalances()) {
                op.getTicket().getLimitBalances().each { String key, Set<LimitStatus> entry ->
                    entry.each { LimitStatus lsm ->

						double balance = lsm.getMaxValue() - lsm.getCurrentValue()

                        Map args = [
                                id: lsm.limitId,
                                amount: Configuration.format(balance < 0 ? 0 : balance),
                                max: Configuration.format(lsm.getMaxValue().doubleValue()),
                                promotionName: lsm.promotionName
                        ]
                        list.add(args)

                    }
                }
            }

        }
        if(list.size() > 0) {
            Element limitBalancesTag = XMLWriteHelper.createElement(doc, root, "limitBalances")
            list.each { Map<String, String> args ->
                XMLWriteHelper.createElement(doc, limitBalancesTag, "limit", args)
            }
        }
    }
}
