/*
 * Fetches from the console the limit status of the ticket's customers and keeps it in the cache,
 * so that benefits whose limit is used up are left out.
 */
package transactions

import cache.CacheDataManager
import catalog.Customer
import catalog.Ticket
import communication.PromoCentralClient
import engine.benefit.LimitStatus
import groovy.json.JsonOutput
import groovy.util.logging.Log

/**
 * Fetches limits for every customer of the ticket that has an id and replaces that customer's
 * entry in the static limitsStatus cache. A failing call or a non-XML reply leaves that customer's
 * earlier status in place.
 */
@Log
class ProcessorAsyncBlackList implements Runnable {

    Ticket ticket
    boolean onlyCustomer

    @Override
    void run() {
        PromoCentralClient client = new PromoCentralClient()
        try {
            ticket.customers.values().each { Customer customer ->
                if (!customer.id) {
                    return
                }
                ConsoleRemoteResponse response = client.sendMessage(JsonOutput.toJson([customer: customer.id, store: ticket.store]), "limits")
                if (response.httpCode != 200 || !response.content?.trim()?.startsWith('<')) {
                    return
                }
                Map<String, LimitStatus> status = [:]
                // The '**' search finds limit elements at any depth. A missing current counts as
                // 0, and a repeated id keeps the last one.
                new XmlSlurper().parseText(response.content).'**'.findAll { it.name() == 'limit' }.each { limit ->
                    String id = limit.@id.text()
                    status[id] = new LimitStatus(limitId: id, cacheKey: customer.id, promotionName: limit.@promotion.text(),
                        maxValue: limit.@max.text().toDouble(), currentValue: (limit.@current.text() ?: '0').toDouble())
                }
                // The whole map for the customer is replaced, so a reply without limit elements
                // stores an empty status.
                CacheDataManager.limitsStatus[customer.id] = status
            }
        } catch (Exception e) {
            log.severe("ProcessorAsyncBlackList.run: ${e.message}")
        } finally {
            // The client is shut down even when a request or parse has failed.
            client.shutdown()
        }
    }
}
