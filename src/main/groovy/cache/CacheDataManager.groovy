/*
 * The engine's memory: the tickets by key, the promotion maps read from the maps folder, the
 * catalog redeem tables and the customers' limit status; and the evaluation of a ticket.
 */
package cache

import catalog.Customer
import catalog.Ticket
import engine.benefit.BenefitBase
import engine.benefit.LimitStatus
import engine.promotion.ModularPromotion
import engine.promotion.Suggestion
import engine.response.BenefitApply
import engine.response.EvaluationResponse
import engine.response.OptionalApply
import engine.response.ResponseCodes
import groovy.util.logging.Log
import maps.MapBase
import redeem.CatalogRedeemList

import java.util.concurrent.ConcurrentHashMap

@Log
class CacheDataManager {

    static Map<String, Ticket> tickets = new ConcurrentHashMap<String, Ticket>()
    static Map<String, CatalogRedeemList> catalogRedeemBuffer = new ConcurrentHashMap<String, CatalogRedeemList>()
    /** Per customer id, the status of each of its limits by limit id (the benefit number). */
    static Map<String, Map<String, LimitStatus>> limitsStatus = new ConcurrentHashMap<String, Map<String, LimitStatus>>()
    /** The benefit types whose applies give points. */
    static List<String> pointsTypeBenefits = ["LoyaltyBenefit", "PercentLoyaltyBenefit", "FactorLoyaltyBenefit"]
    static Map<String, MapBase> maps = [:]
    private static long mapsLoaded

    /** The cached ticket of the message's key; a new one when there is none or initTck is set. */
    static Ticket getTicket(Map msg, boolean initTck) {
        String key = Configuration.getTicketKey(msg)
        Ticket ticket = initTck ? null : tickets[key]
        if (ticket == null) {
            ticket = new Ticket(keyTicket: key, initTck: initTck)
            ticket.keyMap = msg['map'] ?: msg['company-id'] ?: msg['companyId']
        }
        return ticket
    }

    static void saveTicket(String key, Ticket ticket) {
        tickets[key] = ticket
    }

    /** The map of the ticket: the one named by its keyMap, else "default". */
    static synchronized MapBase getTicketMap(Ticket ticket) {
        loadMaps()
        return maps[ticket.keyMap] ?: maps['default']
    }

    /** (Re)reads the maps folder when a script changed, unless loading is paused. */
    static synchronized void loadMaps() {
        File folder = new File(Configuration.mapsFolder)
        File[] scripts = folder.listFiles({ File f -> f.name.endsWith('.groovy') } as FileFilter) ?: new File[0]
        long newest = scripts ? scripts*.lastModified().max() : 0L
        if (Configuration.mapsLoadPaused || newest <= mapsLoaded) {
            return
        }
        Map<String, MapBase> loaded = [:]
        scripts.each { File script ->
            try {
                MapBase map = (MapBase) new GroovyShell(CacheDataManager.classLoader).evaluate(script)
                map.name = map.name ?: script.name - '.groovy'
                loaded[script.name - '.groovy'] = map
            } catch (Exception e) {
                log.severe("loadMaps: ${script}: ${e.message}")
            }
        }
        maps = loaded
        mapsLoaded = newest
    }

    static EvaluationResponse evaluateBase(Ticket ticket) {
        EvaluationResponse er = new EvaluationResponse(ticket: ticket)
        MapBase map = getTicketMap(ticket)
        if (map == null) {
            er.ack = ResponseCodes.EVALUATION_ERROR
            return er
        }
        ticket.mapVersion = map.version
        List<OptionalApply> applies = [new OptionalApply(ticket: ticket.cloneTicket())]
        er.optionalApplies = map.function.evaluate(applies, map)
        map.promotions.each { ModularPromotion promotion ->
            Suggestion suggestion = promotion.suggestion(ticket)
            if (suggestion) er.suggestions[promotion] = suggestion
        }
        return er
    }

    static List<OptionalApply> evaluateAsCollection(Ticket ticket) {
        return evaluateBase(ticket).optionalApplies
    }

    static String evaluate(Ticket ticket) {
        return evaluateBase(ticket).toXml()
    }

    private static List<String> customerIds(Ticket ticket) {
        return ticket.customers.values().collect { Customer c -> c.id }.findAll { it }
    }

    /** A limit is blacklisted for the ticket when one of its customers has used it all. */
    static boolean benefitIsOnBlackList(String nro, Ticket ticket) {
        return customerIds(ticket).any { String id ->
            LimitStatus status = limitsStatus[id]?.get(nro)
            status != null && status.currentValue >= status.maxValue
        }
    }

    /** Copies the customers' status of the benefit's limit onto the ticket. */
    static void prepareInfoLimitsByBenefit(BenefitBase benefit, Ticket ticket) {
        if (!benefit.hasLimit || ticket.limitBalances.containsKey(benefit.benefitNumber)) {
            return
        }
        Set<LimitStatus> balances = customerIds(ticket).collect { limitsStatus[it]?.get(benefit.benefitNumber) }.findAll { it }.collect { LimitStatus s ->
            new LimitStatus(limitId: s.limitId, cacheKey: s.cacheKey, promotionName: s.promotionName, maxValue: s.maxValue, currentValue: s.currentValue)
        } as Set<LimitStatus>
        if (balances) {
            ticket.limitBalances[benefit.benefitNumber] = balances
        }
    }

    /** Cuts the apply to what is left of the benefit's limits and counts it as used. */
    static void verifyBenefitPartialLimited(BenefitApply apply, BenefitBase benefit, Ticket ticket) {
        Set<LimitStatus> balances = ticket.limitBalances[benefit.benefitNumber]
        if (!balances) {
            return
        }
        double left = balances.collect { it.maxValue - it.currentValue }.min() as double
        if (apply.value > left) {
            apply.value = Math.max(0d, left)
            benefit.limitApplied = true
        }
        balances.each { it.currentValue += apply.value }
    }

    /** The apply is not performed when a limit of the benefit is used up. */
    static void verifyBenefitTotalLimited(BenefitApply apply, BenefitBase benefit, Ticket ticket) {
        Set<LimitStatus> balances = ticket.limitBalances[benefit.benefitNumber]
        if (balances?.any { it.currentValue >= it.maxValue }) {
            apply.performApply = false
        }
    }
}
