/*
 * Base class for ticket benefits: it picks the ticket items a benefit covers, builds one
 * BenefitApply per item, enforces limits and customer balances, and turns the result into a
 * response map. process drives the flow. It prepares limit data, selects items through
 * getBenefitSet and getAllBenefitSet, drops non-discountable items for monetary benefits, then
 * sends them to processProrrated or processProportional. Last, it checks total count limits and
 * writes limit balances back to the cache. Subclasses override hooks such as
 * calculateProportionalAppliedValue, getTotalBenefit, isMonetary, ignoreLimits and
 * isInvalidBalance. The ticket's trx limit map, its limit balances and the customer's balances are
 * shared and mutated while items are processed.
 */
package engine.benefit

import cache.CacheDataManager
import cache.Configuration

import catalog.Customer
import catalog.Item
import catalog.Ticket
import catalog.base.ItemBase

import engine.response.BenefitApply
import engine.response.DummyBenefitApply

import groovy.transform.CompileStatic
import groovy.util.logging.Log

import helpers.TicketHelper

import org.apache.commons.lang.StringUtils

@Log
@CompileStatic
abstract class BenefitBase implements IBenefitBase, Serializable {

    String benefitNumber = ""

    String displayMessage = ""

    String TLOGMessage = ""

    String printerMessage = ""

    String applicationMethod = ""

    /**
     * Kept private so setProrationMethod can restrict it to the three accepted methods.
     */
    private String prorationMethod = "proportional"

    String applicationPriceType = "benefited-price"

    String orderCriteria = "normal"

    String max = "-1"

    String attribute = "qty"

    /**
     * The value "-1" means no minimum; any other non-empty value is passed to
     * TicketHelper.applyMinimumToBenefit for monetary benefits.
     */
    String min = "-1"

    String account

    String name

    String benefitType

    String value

    String type

    /**
     * Empty means a price-based benefit: only then is the xprice sum computed and the prorated
     * path allowed.
     */
    private String unit = ""

    String qty

    String financialProviderName

    String financialProviderValueType

    String financialProviderValue

    String creditProviderName

    String creditProviderValueType

    String creditProviderValue

    /**
     * Chooses processProrrated only together with an empty unit and a non-proportional proration
     * method.
     */
    boolean isProrrateable = false

    /**
     * Its getCriteria() sorts the selected items in getAllBenefitSet, so it must be set before any
     * ticket is processed.
     */
    OrderCriteria benefitItemsOrderCriteria

    /**
     * When non-null, getBenefitSet trims the selected items down to this amount of the attribute
     * in benefitedItemsAttr.
     */
    Double benefitedItemsMax = null

    int benefitedItemsAttr = -1

    Double benefitedItemsMin = null

    /**
     * Predicate given to findAll over the ticket's items; it decides which items the benefit
     * covers.
     */
    Closure<Boolean> benefitedItemsSet

    /**
     * Extra attributes, copied as strings into the response map; the "balance" key names the
     * customer balance used by updateTicketCustomerBalances.
     */
    Map additionalAttributes = [:]

    boolean hasLimit = false

    String recoveryType = ""

    String recoveryValue = "0"

    /**
     * process sets this to true whenever it returns applies; nothing in this class sets it back to
     * false.
     */
    boolean performApply = true

    boolean hasCountTypeLimit = false

    /**
     * Reset at the start of each process call and set when an item is rejected in
     * processProportional; responseArgs reports it.
     */
    boolean limitApplied = false

    /**
     * A value above zero switches points limit checks from the transaction key to the per-benefit
     * key.
     */
    private double trxPointsLimit = 0

    boolean ignorePaidInPoints = false

    boolean prorateBCP = false

    /**
     * Maps an old attribute key to its new key for fixNaming.
     */
    protected Map<String, String> renames

    /**
     * A non-empty list turns on price sorting in getBenefitSet and step values in
     * createBenefitApply.
     */
    List<StaggeredStep> staggered = []

    String staggeredUnit = ""

    /**
     * Values other than "qty" and "magnitude" become "", which marks a price-based benefit.
     */
    public void setUnit(String u) {
        this.unit = (u in ["qty", "magnitude"]) ? u : ""
    }

    public String getUnit() {
        return unit
    }

    /**
     * Unknown values fall back to the default, so "random" is stored as "proportional".
     */
    public void setProrationMethod(String value) {
        this.prorationMethod = (value in ["most-expensive-first", "cheapest-first"]) ? value : "proportional"
    }

    public String getProrationMethod() {
        prorationMethod
    }

    /**
     * Parses the configured text; a null or non-numeric value throws here.
     */
    public void setTrxPointsLimit(String limit) {
        trxPointsLimit = limit.toDouble()
    }

    public double getTrxPointsLimit() {
        return trxPointsLimit
    }

    /**
     * Builds an ordered response map for one applied benefit; baseAmount sums the rounded xprice
     * of each apply, starting from 0.0, so an empty list yields a formatted zero.
     */
    public Map responseArgs(Integer index, List<BenefitApply> benefitAppliedElements) {
        LinkedHashMap map = [
            TLOGMessage: TLOGMessage,
            account: account,
            order: index.toString(),
            benefitType: benefitType,
            applicationMethod: applicationMethod,
            displayMessage: displayMessage,
            printerMessage: printerMessage,
            baseAmount:Configuration.format((Double) benefitAppliedElements.sum(0.0d) { BenefitApply b -> Configuration.roundDecimal(b.getXprice()) })
        ]

        // Provider fields are emitted only when all three are non-empty strings.
        if (financialProviderName && financialProviderValueType && financialProviderValue) {
            map.put("financialProviderName", financialProviderName)
            map.put("financialProviderValueType", financialProviderValueType)
            map.put("financialProviderValue", financialProviderValue)
        }

        // recoveryValue defaults to "0", a non-empty and so truthy string, so recovery fields
        // appear whenever recoveryType is not blank.
        if (StringUtils.isNotBlank(recoveryType) && recoveryValue) {
            map.put("recoveryType", recoveryType)
            map.put("recoveryValue", recoveryValue)
        }

        if (creditProviderName && creditProviderValueType && creditProviderValue) {
            map.put("creditProviderName", creditProviderName)
            map.put("creditProviderValueType", creditProviderValueType)
            map.put("creditProviderValue", creditProviderValue)
        }

        if (qty != null) {
            // qty is parsed as a double; a non-numeric value throws NumberFormatException.
            map["qty"] = Configuration.formatCountable(Double.parseDouble(qty))
        }
        // benefitNumber defaults to "", so "nro" is present unless it was set to null.
        if (benefitNumber != null) {
            map["nro"] = benefitNumber
        }
        if (name != null) {
            map["name"] = name
        }
        if (hasLimit) {
            map["hasLimit"] = hasLimit.toString()
        }

        // Added after the fixed keys, so an additional attribute with the same name overwrites the
        // earlier entry.
        additionalAttributes.each { aa ->
            map.put(aa.key.toString(), aa.value.toString())
        }
        if (limitApplied) {
            map.put("limitApplied", limitApplied.toString())
        }
        if (ignorePaidInPoints) {
            map.put("ignorePaidInPoints", "true")
        }
        return map
    }

    static final String TYPE_STR = "string"

    static final String TYPE_BOOL = "boolean"

    /**
     * Declares whether each recognized attribute name holds a string or a boolean.
     */
    static final HashMap<String, String> fixedAttributes = [
        displayMessage: TYPE_STR,
        printerMessage: TYPE_STR,
        TLOGMessage: TYPE_STR,
        account: TYPE_STR,
        applicationMethod: TYPE_STR,
        prorationMethod: TYPE_STR,
        orderCriteria: TYPE_STR,
        max: TYPE_STR,
        attribute: TYPE_STR,
        min: TYPE_STR,
        applicationPriceType: TYPE_STR,
        name: TYPE_STR,
        unit: TYPE_STR,
        percent: TYPE_STR,
        qty: TYPE_STR,
        factor: TYPE_STR,
        newprice: TYPE_STR,
        amount: TYPE_STR,
        value: TYPE_STR,
        type: TYPE_STR,
        hasLimit: TYPE_BOOL,
        recoveryType: TYPE_STR,
        recoveryValue: TYPE_STR,
        trxPointsLimit: TYPE_STR,
        externalAmount:TYPE_BOOL,
        prorateBCP:TYPE_BOOL,
        ignorePaidInPoints:TYPE_BOOL
    ]

    /**
     * Moves additionalAttributes values from each old key to its renamed key in place; an existing
     * value under the new key is overwritten.
     */
    public void fixNaming() {
        if (renames != null) {
            renames.each { key, value ->
                if (additionalAttributes.containsKey(key)) {
                    additionalAttributes.put(value, additionalAttributes[key])
                    additionalAttributes.remove(key)
                }
            }
        }
    }

    /**
     * Items come back in the order from benefitItemsOrderCriteria; staggered benefits are
     * re-sorted by original xprice unless proration is proportional. The final flag is true only
     * when the cap attribute is XPRICE and the benefit uses original prices.
     */
    public Collection<Item> getBenefitSet(Ticket ticket){
        Collection<Item> res = getAllBenefitSet(ticket)

        if(staggered) {
            if(prorationMethod == "most-expensive-first"){
                res = res.sort{a,b-> b.getXpriceOriginal() <=> a.getXpriceOriginal()  }
            }else if(prorationMethod == "cheapest-first"){
                res = res.sort{a,b-> a.getXpriceOriginal() <=> b.getXpriceOriginal()  }
            }
        }

        if (benefitedItemsMax != null) {
            res = TicketHelper.buildPartialBenefitedSet(res, benefitedItemsMax, benefitedItemsAttr, (benefitedItemsAttr == ItemBase.XPRICE && applicationPriceType == "original-price" ))
        }

        return res
    }

    /**
     * Returns an empty list when the benefit is blacklisted for this ticket (limits on and not
     * ignored) or the balance check fails; otherwise it filters the items with benefitedItemsSet
     * and sorts them.
     */
    public Collection<Item> getAllBenefitSet(Ticket ticket){
        Collection<Item> res = []

        if (!ignoreLimits() && hasLimit && CacheDataManager.benefitIsOnBlackList(this.benefitNumber, ticket)) {
            log.fine("Limite: Lista Negra Aplicada:${this.benefitNumber}")
            return res
        }

        if(isInvalidBalance(ticket)){
            log.fine("benefit: ${benefitNumber} has balance but don't match with customer's balance")
            return res
        }

        res = ticket.getItems().values().findAll(this.benefitedItemsSet).sort(benefitItemsOrderCriteria.getCriteria())
        return res
    }

    /**
     * Runs one benefit over a ticket and returns its applies; exceptions are logged and rethrown.
     */
    public List<BenefitApply> process(Ticket ticket) {
        List<BenefitApply> res = []
        // Reuses an existing group id, so every benefit processed on the same ticket shares one
        // group; a new id is only created for the first one.
        ticket.benefitGroup = ticket.getBenefitGroup() ?: UUID.randomUUID().toString()
        try {
                CacheDataManager.prepareInfoLimitsByBenefit(this, ticket)
                this.limitApplied = false
                Collection<Item> l = this.getBenefitSet(ticket)
                // The discountable flag is compared as the string "true".
                if(isMonetary()) {
                    l = l.findAll { it.discountable == "true" }
                }
                if (l.isEmpty()) {
                    return res
                }
                // Prorated distribution: most-expensive-first sorts by unit price descending;
                // cheapest-first sorts ascending.
                if (isProrrateable && unit == "" && prorationMethod != "proportional") {
                    if (prorationMethod == "most-expensive-first") {
                        processProrrated(l.sort { a, b -> b.getUnitprice() <=> a.getUnitprice() }, ticket.getBenefitGroup(), res, ticket)
                    } else {
                        processProrrated(l.sort { it.getUnitprice() }, ticket.getBenefitGroup(), res, ticket)
                    }
                } else {
                    processProportional(l, ticket.getBenefitGroup(), res, ticket)
                }

                // A reached total count limit discards every apply built above and skips the limit
                // balance update.
                if(hasCountTypeLimit && isCountTypeLimited(ticket)) {
                    return []
                }
                updateTicketLimitBalances(ticket)
                if(res.size() > 0) performApply = true
        } catch (Exception ex) {
            log.severe("${this.getClass().getName()}.process:${ex.message}-${ticket.toString()}")
            throw ex
        }
        return res
    }

    /**
     * Builds applies for items one at a time, passing xpSum (total price of all items) and xp
     * (price of items already applied) to calculateProportionalAppliedValue so a subclass can
     * split a value by share.
     */
    public void processProportional(Collection<Item> items, String uid, List<BenefitApply> res, Ticket ticket) {
        try {
            BenefitApply benefitAppliedElement
            Double xpSum = 0.0d
            // An empty collection only logs; the loop below then does nothing.
            if (!items) {
                log.severe("no se encontraron items para procesar: benefit:${this.getBenefitNumber()} ticket:${ticket.getStore()}_${ticket.getTerminal()}")
            }

            // xpSum stays 0 for qty or magnitude units, so subclasses must not rely on it there.
            if (this.unit == "" && items.size() > 0) {
                xpSum = getXPriceSum(items)
            }

            Double staggeredStepValue = calculateStaggeredStepValue(ticket)

            double xp = 0
            // The return inside this closure only ends the current item, so items after a rejected
            // one are still visited.
            items.each { Item item ->
                double xpToUse = this.applicationPriceType == "original-price" ? item.getUnitXPriceOriginal()*item.getQty() : item.getXprice()

                // The xprice used is the original unit price times qty for "original-price", else
                // the current xprice.
                benefitAppliedElement = createBenefitApply(uid, item, xpToUse, ticket, xpSum, staggeredStepValue)

                // When the context rejects the item, no value is computed and the apply's own
                // performApply flag decides below.
                boolean ticketContextApply = itemApplyContext(item, benefitAppliedElement, ticket)

                if(ticketContextApply) {

                    calculateProportionalAppliedValue(benefitAppliedElement, item, xpToUse, xpSum, xp, ticket)
                    if(benefitAppliedElement.isPerformApply()) {
                        updateBenefitContext(benefitAppliedElement, item, ticket)
                    }
                }

                if (benefitAppliedElement.isPerformApply()) {

                    // a configured minimum only applies to monetary benefits
                    if (isMonetary() && getMin() && getMin() != "-1") {
                        // The minimum is only used when it is set and not "-1".
                        TicketHelper.applyMinimumToBenefit(benefitAppliedElement, getMin())
                    }
                    calculateValueWithTaxes(item, benefitAppliedElement)
                    benefitAppliedElement.setBenefit(this)
                    res << benefitAppliedElement
                    // Only accepted items add to the running price passed as xpPartial for the
                    // next item.
                    xp += xpToUse
                } else {
                    setLimitApplied(true)
                    log.severe("limiteAplicado!: benefit:${this.getBenefitNumber()} ticket:${ticket.getStore()}_${ticket.getTerminal()}")
                    return
                }
            }
        } catch (Exception ex) {
            log.severe("${this.getClass().getName()}.processProportional:${ex.message}}")
            throw ex
        }
    }

    /**
     * Copies the item's identity, quantity and magnitude into a fresh apply; a null or zero step
     * value is not stored because Groovy truth treats both as false.
     */
    public BenefitApply createBenefitApply(String uid, Item item, double xpToUse, Ticket ticket, double xpSum, Double staggeredStepValue = null) {
        BenefitApply benefitAppliedElement = new BenefitApply()
        benefitAppliedElement.setGroup(uid)
        benefitAppliedElement.setSeq(item.getSequence())
        benefitAppliedElement.setQty(item.getQty())
        benefitAppliedElement.setSeqOriginal(item.getSeqOriginal())
        benefitAppliedElement.setMagnitude(item.getMagnitude())
        benefitAppliedElement.setXprice(xpToUse)
        benefitAppliedElement.setSubTicketIdentifier(ticket.getSubTicketIdentifier())

        if (staggeredStepValue) {
            benefitAppliedElement.setStaggeredValue(staggeredStepValue)
        }

        return benefitAppliedElement
    }

    // Default: leaves the ticket unchanged.
    public Ticket updateBenefitContext(BenefitApply benefitApply, Item item, Ticket ticket){
        return ticket
    }

    // Default: every item applies.
    public boolean itemApplyContext(Item item, BenefitApply ba, Ticket ticket){
        return true
    }

    /**
     * Scales the apply value by the ratio of tax-inclusive price to xprice. Example:
     * priceWithTaxes 121, xprice 100, value 10 gives 12.1. For a partial quantity, apply qty 1 of
     * item qty 2 with priceWithTaxes 242 uses 121.
     */
    public void calculateValueWithTaxes(Item item, BenefitApply benefitApply) {
        boolean useTaxes = item.getTaxes() != 0
        if (useTaxes) {
            double xpUsed = benefitApply.getXprice()
            double itemPriceWithTaxes = item.getPriceWithTaxes()
            if (item.getQty() != benefitApply.getQty()) {
                itemPriceWithTaxes = (benefitApply.getQty() * item.getPriceWithTaxes()) / item.getQty()
                // Falls back to the apply's xprice when the pro-rating division gives NaN.
                if (itemPriceWithTaxes.isNaN()) {
                    itemPriceWithTaxes = benefitApply.getXprice()
                }
            }
            benefitApply.setValueWithTaxes((itemPriceWithTaxes * benefitApply.getValue()) / xpUsed)
        } else {
            benefitApply.setValueWithTaxes(benefitApply.getValue())
        }
        // A zero xprice with a zero value gives NaN, stored as 0.
        if (benefitApply.getValueWithTaxes().isNaN()) {
            benefitApply.setValueWithTaxes(0)
        }
    }

    /**
     * Subclasses set the real value; the limit and balance checks must run after the value is set,
     * since they cap or reject it.
     */
    public void calculateProportionalAppliedValue(BenefitApply benefitAppliedElement, Item item, double xpToUse, double xpSum, double xpPartial, Ticket ticket) {
        // the base implementation applies no value
        benefitAppliedElement.setValue(0)
        checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
        updateTicketCustomerBalances(benefitAppliedElement, ticket)
    }

    /**
     * Runs count limits through CacheDataManager when hasLimit is set; points-type benefits are
     * then checked against the transaction limit for their type, or the per-benefit limit when
     * trxPointsLimit is positive.
     */
    public void checkPartialAccumulatedLimits(BenefitApply benefitAppliedElement, Ticket ticket) {

        if (hasLimit && !ignoreLimits()) {
            CacheDataManager.verifyBenefitPartialLimited(benefitAppliedElement, this, ticket)
        }

        if (!ignoreLimits() && (benefitType in CacheDataManager.pointsTypeBenefits)) {
            if (trxPointsLimit <= 0) {
                checkTransactionLimits(benefitAppliedElement, ticket, type)
            } else {
                checkTransactionLimitsByBenefit(benefitAppliedElement, ticket, benefitNumber, type)
            }
        }
    }

    /*
     * Checks the total limits against a temporary benefit apply.
     */
    public boolean isCountTypeLimited(Ticket ticket){
        boolean isCountLimited = false
        if(hasLimit && !ticket.isHasToIgnoreLimits()){
            // A throwaway apply is used so only its performApply flag is read.
            BenefitApply tempBenefitApply = new BenefitApply()
            CacheDataManager.verifyBenefitTotalLimited(tempBenefitApply, this, ticket)
            isCountLimited = !tempBenefitApply.isPerformApply()
        }

        return isCountLimited
    }

    /**
     * Spends the total from getTotalBenefit across items in the given order, each capped at its
     * price. Example: total 15 and prices 10, 8, 6 give 10, 5, then a DummyBenefitApply with value
     * 0. The base getTotalBenefit returns 0, so every item gets a dummy.
     */
    public void processProrrated(Collection<Item> items, String uid, List<BenefitApply> res, Ticket ticket) {
        try {
            BenefitApply benefitAppliedElement
            Double total = getTotalBenefit(ticket)
            items.each { Item item ->
                double xpToUse = this.applicationPriceType == "original-price" ? item.getUnitXPriceOriginal()*item.getQty() : item.getXprice()

                if (total == 0) {
                    benefitAppliedElement = new DummyBenefitApply()
                    benefitAppliedElement.setValue(0)
                } else {
                    benefitAppliedElement = new BenefitApply()

                    if(total >= xpToUse) {
                        benefitAppliedElement.setValue(xpToUse)
                        total -= xpToUse
                    } else {
                        benefitAppliedElement.setValue(total)
                        total = 0
                    }
                }

                benefitAppliedElement.setXprice(xpToUse)
                benefitAppliedElement.setGroup(uid)
                benefitAppliedElement.setSeq(item.getSequence())
                benefitAppliedElement.setSeqOriginal(item.getSeqOriginal())
                benefitAppliedElement.setQty(item.getQty())
                benefitAppliedElement.setMagnitude(item.getMagnitude())
                benefitAppliedElement.setBenefit(this)
                benefitAppliedElement.setSubTicketIdentifier(ticket?.getSubTicketIdentifier())


                checkPartialAccumulatedLimits(benefitAppliedElement, ticket)
                updateTicketCustomerBalances(benefitAppliedElement, ticket)

                // Unlike processProportional, a rejected item is only skipped here; limitApplied
                // is not set and later items continue.
                if (benefitAppliedElement.isPerformApply()) {
                    if (isMonetary() && getMin() && getMin() != "-1") {
                        TicketHelper.applyMinimumToBenefit(benefitAppliedElement,getMin())
                    }
                    calculateValueWithTaxes(item, benefitAppliedElement)
                    res << benefitAppliedElement
                }
            }
        } catch (Exception ex) {
            log.severe("${this.getClass().getName()}.processProrrated:${ex.message}}")
            throw ex
        }
    }


    /**
     * Returns the staggered step value for the ticket, or null when none applies.
     */
    public Double getTotalBenefitStaggered(Ticket ticket){
        return calculateStaggeredStepValue(ticket)
    }


    public double getTotalBenefit(Ticket ticket) {
        return 0.0 as double
    }

    public double getTotalBenefit(double xpSum) {
        return 0.0 as double
    }

    /**
     * Returns 0 for qty or magnitude units; callers guard against empty sets.
     */
    public double getXPriceSum(Collection<Item> itemSet) {
        double xp = 0
        if (this.unit == "") {
            if(this.applicationPriceType == "original-price"){
                xp = itemSet.sum{ Item it ->
                    it.getUnitXPriceOriginal() * it.getQty()
                } as double
            }else {
                xp = itemSet.sum { Item it ->
                    it.getXprice()
                } as double
            }
        }
        return xp
    }

    public void addAdditionalArgsToBenefitApply(BenefitApply benefitApply, Map<String, String> args) {
        // no operation by default
    }

    /**
     * Monetary benefits filter non-discountable items, apply the configured minimum and draw on
     * customer balances.
     */
    public boolean isMonetary() {
        return false
    }

    public void addAdditionalData(List<BenefitApply> applies, Map<String, String> additionalData) {
        // no operation by default
    }

    /**
     * Only for tickets with status "finish" (any case) and limits not ignored: copies each ticket
     * LimitStatus current value into the cached status with the same cache key and limit id;
     * entries missing in the cache are skipped.
     */
    public void updateTicketLimitBalances(Ticket ticket) {
        if (ticket.getStatus().equalsIgnoreCase("finish") && !ticket.isHasToIgnoreLimits()){
            Map limitBalances = ticket.getLimitBalances()
            if (limitBalances != null) {
                limitBalances.each { Map.Entry<String, Set<LimitStatus>> entryBase ->
                    entryBase.getValue().each { LimitStatus entry ->
                        Double currentValue = entry.getCurrentValue()
                        def limitsForCache = CacheDataManager.getLimitsStatus().get(entry.getCacheKey())
                        def limitStatus = limitsForCache?.get(entry.getLimitId())
                        if (limitStatus != null) {
                            limitStatus.setCurrentValue(currentValue)
                        }
                    }
                }
            }
        }
    }

    public boolean ignoreLimits() {
        return false
    }

    /**
     * The trx limit map holds the remaining points per key, with -1 meaning used up. A null or
     * zero entry means no check, and other negatives are ignored. Example: limit 50 and 30 points
     * leave 20; a next apply of 25 is capped at 20 and the key becomes -1; a third is rejected.
     */
    public void checkTransactionLimits(BenefitApply benefitAppliedElement, Ticket t, String key) {
        Double trxLimit = t.getTrxLimits().get(key)
        if (trxLimit) {
            if (trxLimit <= 0) {
                if (trxLimit == -1) {
                    benefitAppliedElement.setPerformApply(false)
                }
            } else {
                if (benefitAppliedElement.getPoints() >= trxLimit) {
                    benefitAppliedElement.setPoints(trxLimit)
                    t.getTrxLimits().put(key, -1 as double)
                } else {
                    t.getTrxLimits().put(key, (trxLimit - benefitAppliedElement.getPoints()))
                }
            }

        }
    }

    /**
     * The per-benefit remaining amount is first capped by the transaction remaining amount, then
     * the points are charged to both keys. Example: benefit 40, transaction 30 gives 30; 35 points
     * are capped at 30 and both keys become -1. A missing per-benefit entry skips the transaction
     * check too.
     */
    public void checkTransactionLimitsByBenefit(BenefitApply benefitAppliedElement, Ticket t, String bfkey,String trxKey) {
        Double bfLimit = t.getTrxLimits().get(bfkey)
        Double trxLimit = t.getTrxLimits().get(trxKey)
        if (bfLimit && trxLimit && bfLimit > trxLimit ) {
            bfLimit = trxLimit
        }
        if (bfLimit) {
            if (bfLimit <= 0) {
                if (bfLimit == -1) {
                    benefitAppliedElement.setPerformApply(false)
                }
            } else {
                if (benefitAppliedElement.getPoints() >= bfLimit) {
                    benefitAppliedElement.setPoints(bfLimit)
                    t.getTrxLimits().put(bfkey, -1 as double)
                    checkTransactionLimits(benefitAppliedElement,t,trxKey)
                } else {
                    t.getTrxLimits().put(bfkey, (bfLimit - benefitAppliedElement.getPoints()))
                    checkTransactionLimits(benefitAppliedElement,t,trxKey)
                }
            }
        }
    }

    /**
     * Computes the step from the full item set before benefitedItemsMax trimming, with the same
     * discountable filter as process.
     */
    public Double calculateStaggeredStepValue(Ticket ticket) {
        if (!staggered || staggered.size() == 0) {
            return null
        }

        Collection<Item> items = getAllBenefitSet(ticket)

        if(isMonetary()) {
            items = items.findAll { it.discountable == "true" }
        }

        return calculateStaggeredStepValue(items, ticket)
    }


    public Double calculateStaggeredStepValue (Collection<Item> items, Ticket ticket) {
        Double applyValue = null

        if (!staggered || staggered.size() == 0) {
            return applyValue
        }

        // Totals items by staggeredUnit, which is separate from unit: quantity, magnitude, or
        // xprice for any other value; the initial 0 makes an empty set total 0.
        double total = items.sum(0) { Item it ->
            if(getStaggeredUnit() == "qty"){
                return it.getQty()
            }else if(getStaggeredUnit() == "magnitude"){
                return it.getMagnitude()
            }
            return it.getXprice()
        } as Double

        total = StaggeredStep.adjustValueIfLimited(total, this, ticket)
        // The first step in list order whose range holds the rounded total wins; null is returned
        // when none does.
        for (StaggeredStep step: staggered) {
            if (step.isOnRange(Configuration.roundCountable(total))) {
                log.warning("[Staggered] benefitApply total by ${staggeredUnit} is: ${total} apply to staggeredStep: ${step.getNro()} by ${staggeredUnit} with range: [${step.getMin()} - ${step.getMax()}] stepValue to apply: ${step.getApplyValue()}")
                applyValue = step.getApplyValue()
                break
            }
        }
        return applyValue
    }

    /**
     * Caps a monetary apply at the customer's remaining balance named by the "balance" attribute
     * and deducts it. It returns early when there is no attribute, balances are ignored, or the
     * customer or the key is absent.
     */
    public void updateTicketCustomerBalances(BenefitApply benefitApply, Ticket ticket) {

        if(!isMonetary()) return

        String balanceKey = this.additionalAttributes["balance"]

        if(StringUtils.isBlank(balanceKey)) {
            return
        }

        if(ticket.isIgnoreBalances()){
            return
        }

        Customer customer = TicketHelper.getCustomer(ticket.getKeyTicket())
        if(!customer) {
            return
        }

        Double balanceValue = 0

        if(customer.getBalances()?.size() > 0 && customer.getBalances().containsKey(balanceKey)) {
            balanceValue = customer.getBalances().get(balanceKey)
        } else {
            return
        }

        if(balanceValue > 0) {

            log.info("--> [balance] customer: ${customer.getId()} balanceValue: ${balanceValue} for benefitApply seq: ${benefitApply.getSeq()} value: ${benefitApply.getValue()} points: ${benefitApply.getPoints()}")

            double taxesFactor = -1.0

            // The value-to-tax ratio is kept so valueWithTaxes can be rescaled after capping.
            // Example: balance 50, value 80, valueWithTaxes 96 gives value 50, valueWithTaxes 60,
            // balance 0.
            if(benefitApply.getValueWithTaxes() > 0.0001) {
                taxesFactor = benefitApply.getValue() / benefitApply.getValueWithTaxes()
            }

            if(benefitApply.getValue() > balanceValue) {
                benefitApply.setValue(balanceValue)
                benefitApply.setBalanceApplied(true)
            }
            if(taxesFactor > 0.0001) {
                benefitApply.setValueWithTaxes(benefitApply.getValue() / taxesFactor)
            }

            balanceValue -= benefitApply.getValue()

            customer.getBalances().put(balanceKey, balanceValue)
            log.info("<-- [balance] customer: ${customer.getId()} balanceValue: ${balanceValue} for benefitApply seq: ${benefitApply.getSeq()} value: ${benefitApply.getValue()} points: ${benefitApply.getPoints()}")
        }else{

            benefitApply.setValue(0)
            benefitApply.setValueWithTaxes(0)
            benefitApply.setPerformApply(false)
            benefitApply.setBalanceApplied(true)
            log.info("[balance] Benefit dont apply because customer: ${customer.getId()} actualBalance: ${balanceValue} for benefitApply seq: ${benefitApply.getSeq()} value: ${benefitApply.getValue()} points: ${benefitApply.getPoints()}")
        }
    }

    public boolean isInvalidBalance(Ticket ticket) {
        // true when the benefit's balance doesn't match the customer's; never by default
        return false
    }

}
