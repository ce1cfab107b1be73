/*
 * Turns a customer's loyalty points or loyalty-card balance into a monetary discount spread over
 * the ticket's items. process reads the available balance, divides it by a factor to get money,
 * caps it at the items' price plus taxes, lets the base class build the applies, then deducts the
 * points used. calculateProportionalAppliedValue splits the discount per item and reduces
 * usedPoints when limits cut a share. responseArgs, getTotalBenefit and
 * addAdditionalData read the discountValue and usedPoints fields that process sets, so they depend
 * on it having run first.
 */
package engine.benefit

import cache.Configuration

import catalog.Customer
import catalog.Item
import catalog.Ticket

import engine.response.BenefitApply

import helpers.TicketHelper

import java.util.logging.Level
import java.util.logging.Logger

class RedeemPointsBenefit extends MonetaryBenefitBase {

	
	Double discountValue = 0
	Double factorValue = 0
	Double usedPoints = 0
	String factor = "0"
	
	private static final transient Logger log = Logger.getLogger( RedeemPointsBenefit.class.getName() )
	
	RedeemPointsBenefit() {
		benefitType = "RedeemPointsBenefit"
		isProrrateable = true
	}

	
	public void setFactor(String factor) {
		this.factor = factor
		this.factorValue = this.factor.toDouble()
	}

    public Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
		Map args = super.responseArgs(index, benefitAppliedElements)
		// Sums each apply's rounded value, so the reported amount can differ slightly from
		// discountValue.
		args["discountAmount"] = Configuration.format(benefitAppliedElements.sum(0.0d){Configuration.roundDecimal(it.getValue())})
		if (getUnit() != null)
			args.put('unit', getUnit())
		if (getType() != null)
			args.put('type', getType())
		args.put('factor', factor)
		args.put("usedPoints", usedPoints.toString())
		return args
	}
	
	@Override
	public List<BenefitApply> process(Ticket ticket){
		// The type "external" draws on the ticket customer's points; any other type draws on
		// loyalty cards of that type.
		boolean isExternal = "external".equals(getType())
		Customer usedCustomer = null
		List res = []
		if (isExternal){
			usedCustomer = TicketHelper.getCustomer(ticket.getKeyTicket())
			// A missing customer, or null or zero points, gives 0.
			discountValue = usedCustomer?.getPoints() ?: 0
		}
		else{
			discountValue = getAvailAmountForGivenCards(ticket,  getType() )
		}
		usedPoints = discountValue
		
		Collection benefitSets = getBenefitSet(ticket)
		Double stagVal = calculateStaggeredStepValue(ticket)
		// A nonzero staggered step value replaces the configured factor. Example: 500 points with
		// factor 10 give a discount of 50; if the items' xprice plus taxes is 30, the discount is
		// capped at 30 and usedPoints becomes 300.
		Double factorValueAux = (stagVal) ? stagVal :factorValue
			
			discountValue = discountValue / factorValueAux
			Double itemsXprice = benefitSets.sum(0){it.getXprice()}
			Double itemsTaxes = benefitSets.sum(0){it.getTaxes()}
			Double computedMaxValue = Math.min( discountValue, itemsXprice+itemsTaxes )
			if( computedMaxValue != discountValue ) {
				discountValue = computedMaxValue
				usedPoints = (discountValue) * factorValueAux
			}
			
			// The base class only builds applies when both points and money are nonzero.
			if (usedPoints != 0 && discountValue != 0){
				res = super.process(ticket)
			}
			
			if (usedPoints != 0 && discountValue != 0){
				if (isExternal && usedCustomer != null){
					// Points are deducted but never taken below zero.
					if (usedCustomer.getPoints() >= usedPoints)
						usedCustomer.points = usedCustomer.getPoints() - usedPoints
					else
						usedCustomer.setPoints(0)
				}
				else if (!isExternal){
					updateUsedCardAmount(ticket, getType(), usedPoints)
				}
			}
			else{
				if( log.isLoggable(Level.WARNING) ) {
					log.warning( "RedeemPointsBenefit:process:not applied, discountValue=${discountValue}, usedPoints=${usedPoints}")
				}
				res = []
			}
		
		return res
	}
	
	@Override
	public double getTotalBenefit(Ticket ticket ) {
		Double staggeredValue = getTotalBenefitStaggered( ticket )
		// A nonzero staggered total wins over the stored discount.
		return ( staggeredValue ) ? staggeredValue : discountValue
	}
		
	@Override
	public void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, 
												double xpSum, double xpPartial, Ticket ticket) {
		if( discountValue == 0 ) 
			return
		// The item's share of the discount as a difference of cumulative shares. Example: discount
		// 30, xpSum 100, xpPartial 40, xpToUse 20 gives 18 - 12 = 6.
		double avlVal = (discountValue * (xpPartial+xpToUse) / xpSum - discountValue * (xpPartial) / xpSum)
		if( item.getXpriceOriginal() < item.getPriceWithTaxes() ) {
			// For example, xpriceOriginal 100 and priceWithTaxes 121 give 121, so a share of 6
			// becomes about 4.96.
			double percentageOfTaxes = item.getPriceWithTaxes()*100 / item.getXpriceOriginal()
			benefitAppliedElement.setValue( (avlVal / percentageOfTaxes * 100 ) )
		} else {
			benefitAppliedElement.setValue( avlVal ) 
		}
		
		double valueBeforeLimits = benefitAppliedElement.getValue()
		checkPartialAccumulatedLimits( benefitAppliedElement, ticket )
		
		// When the limit check cut this element's value, the points for the cut are taken off
		// usedPoints; discountValue stays, so the later items' shares are not changed.
		if( benefitAppliedElement.getValue() != valueBeforeLimits ) {
			Double stagVal = benefitAppliedElement.getStaggeredValue() 
			Double factorValueAux = (stagVal) ? stagVal : factorValue
			usedPoints -= (valueBeforeLimits - benefitAppliedElement.getValue()) * factorValueAux
		}
		
		updateTicketCustomerBalances( benefitAppliedElement, ticket )			
	}
	
	@Override
	public void fixNaming() {
		super.fixNaming()
		if( additionalAttributes.containsKey( 'factor' ) ) {
			// Overrides the numeric factor only; the factor text sent in responses stays as it
			// was.
			factorValue = additionalAttributes[ 'factor' ].toString().toDouble()
		}		
	}

	@Override
	public void addAdditionalData(List<BenefitApply> applies, Map<String,String> additionalData) {
		super.addAdditionalData( applies, additionalData )
		
		additionalData.put( 'usedPoints', usedPoints.toString())
	}
	

	public static double getAvailAmountForGivenCards(Ticket ticket, String type){
		return TicketHelper.getCardTotalAmountByType( ticket.getKeyTicket(), type )
	}
	
	public static void updateUsedCardAmount(Ticket ticket, String type, double usedAmount){
		Double toCompute = usedAmount
		// Cards are drained in iteration order, and each takes what it can cover. Once toCompute
		// reaches 0, later cards lose nothing, and any amount beyond all cards' balances is
		// dropped.
		ticket.getLoyaltycards().values().findAll{type == it.getType()}.each{ card ->
			if ( card.getOriginalAmount() >= toCompute ){ // Have enough with this card
				card.originalAmount = card.getOriginalAmount() - toCompute
				toCompute = 0
			}
			else { // Must take over with next card
				toCompute = toCompute - (card.getOriginalAmount())
				card.setOriginalAmount(0)
			}
			
		}
	}

}
