/*
 * STAND-IN for the outside loyalty server ("console"); not part of the engine. A small working
 * replacement written from the engine's callers: it serves POST <base>/<method> with the JSON
 * transaction the engine sends, keeps customers, cards, points, limits and transactions in
 * memory (seeded from stubs/console-data.json) and answers computed XML
 * (<message ack transactionId><loyalty>...</loyalty></message>).
 * Start: mvn -B -q test-compile exec:java -Dexec.mainClass=ConsoleStub -Dexec.classpathScope=test
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import groovy.json.JsonSlurper
import groovy.util.logging.Log
import groovy.xml.MarkupBuilder

@Log
class ConsoleStub {

    static final int OK = 0
    static final int ERROR = 4
    static final int NOT_ORIGINAL = 6

    Map<String, Map> customers = [:]
    Map<String, Map> cards = [:]
    List<Map> limits = []
    Map<String, Map> redeemTable = [:]
    Map<String, Map> transactions = [:]
    HttpServer server

    ConsoleStub(File data = new File('stubs/console-data.json')) {
        Map seed = new JsonSlurper().parse(data) as Map
        seed.customers.each { customers[it.id] = new LinkedHashMap(it) }
        seed.cards.each { cards[it.id] = new LinkedHashMap(it) }
        seed.limits.each { limits << new LinkedHashMap(it) }
        seed.redeemTable.each { redeemTable[it.code] = new LinkedHashMap(it) }
    }

    /** Listens on the port (0: a free one) under the path /console. */
    ConsoleStub start(int port) {
        server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.createContext('/console') { HttpExchange ex ->
            String method = ex.requestURI.path.tokenize('/').last()
            byte[] out = answer(method, ex.requestBody.getText('UTF-8')).getBytes('UTF-8')
            ex.responseHeaders.add('Content-Type', 'text/xml;charset=utf-8')
            ex.sendResponseHeaders(200, out.length)
            ex.responseBody.withStream { it.write(out) }
        }
        server.start()
        log.info("Console stand-in listening on port ${server.address.port}")
        this
    }

    int getPort() {
        server.address.port
    }

    void stop() {
        server.stop(0)
    }

    synchronized String answer(String method, String body) {
        Map tx = new JsonSlurper().parseText(body) as Map
        Map ticket = tx.transactionTicket as Map ?: [:]
        List<Map> ticketCards = (ticket.loyaltycards ?: []) as List<Map>
        String customerId = ((ticket.customers ?: []) as List<Map>).find { it.customer_id }?.customer_id
        switch (method) {
            case 'limits':
                return reply(OK, null) { xml -> limits.findAll { it.customer == tx.customer }.each { limitXml(xml, it) } }
            case 'loyaltyValidation':
                List unknown = ticketCards*.card_id.findAll { !cards[it] }
                if (customerId && !customers[customerId]) {
                    unknown << customerId
                }
                if (unknown) {
                    return reply(ERROR, tx.transactionId) { xml -> unknown.each { xml.error(code: 'NOT_FOUND', id: it) } }
                }
                return reply(OK, tx.transactionId) { xml ->
                    if (customerId) {
                        customerXml(xml, customerId)
                    }
                    ticketCards.each { cardXml(xml, cards[it.card_id]) }
                }
            case 'loyaltyActivation':
                return withCards(tx, ticketCards, 1) { List<Map> found -> found*.status = 'ACTIVE' }
            case 'loyaltyAssign':
                if (!customers[customerId]) {
                    return reply(ERROR, tx.transactionId) { xml -> xml.error(code: 'NOT_FOUND', id: customerId) }
                }
                return withCards(tx, ticketCards, 1) { List<Map> found -> found*.customer = customerId }
            case 'loyaltyTransfer':
                return withCards(tx, ticketCards, 2) { List<Map> found ->
                    found[1].points += found[0].points
                    found[0].points = 0
                }
            case 'loyaltyVoid':
                return withCards(tx, ticketCards, 1) { List<Map> found -> found*.status = 'VOID' }
            case 'total':
                tx.points = (tx.benefits ?: []).sum { it.points ?: 0 } ?: 0
                tx.card = ticketCards ? cards[ticketCards[0].card_id] : null
                tx.customer = customerId
                tx.transactionStatus = tx.autoCommit ? 'COMMIT' : 'OPEN'
                if (tx.card) {
                    tx.card.points += tx.points
                }
                tx.benefits.each { Map b ->
                    limits.findAll { it.customer == customerId && it.promotion == b.promotion }.each { it.current += b.value ?: 0 }
                }
                transactions[tx.transactionId] = tx
                return reply(OK, tx.transactionId) { xml -> if (tx.card) { cardXml(xml, tx.card) } }
            case 'commit':
            case 'rollback':
                Map open = transactions.values().toList().reverse().find { it.store == tx.store && it.terminal == tx.terminal && it.transactionStatus == 'OPEN' }
                if (!open) {
                    return reply(ERROR, tx.transactionId) { xml -> xml.error(code: 'NO_OPEN_TRANSACTION') }
                }
                if (method == 'rollback') {
                    reverse(open)
                }
                open.transactionStatus = method == 'commit' ? 'COMMIT' : 'ROLLBACK'
                return reply(OK, open.transactionId) { xml -> if (open.card) { cardXml(xml, open.card) } }
            case 'voidTotal':
            case 'transactionRequest':
                Map original = transactions[tx.originalTransaction]
                if (!original && (method == 'transactionRequest' || tx.originalTransaction != '0')) {
                    return reply(NOT_ORIGINAL, tx.transactionId) { xml -> xml.error(code: 'NOT_FOUND', id: tx.originalTransaction) }
                }
                if (method == 'voidTotal' && original) {
                    if (original.transactionStatus == 'VOID') {
                        return reply(NOT_ORIGINAL, tx.transactionId) { xml -> xml.error(code: 'ALREADY_VOID', id: original.transactionId) }
                    }
                    reverse(original)
                    original.transactionStatus = 'VOID'
                }
                return reply(OK, original?.transactionId ?: tx.transactionId) { xml ->
                    if (original) {
                        xml.transaction(id: original.transactionId, status: original.transactionStatus, points: original.points)
                        if (original.card) {
                            cardXml(xml, original.card)
                        }
                    }
                }
            case 'catalogRedeemValidation':
                return reply(OK, tx.transactionId) { xml ->
                    xml.redeemTable {
                        ((ticket.items ?: []) as List<Map>)*.product_id.unique().findAll { redeemTable[it] }.each {
                            Map row = redeemTable[it]
                            xml.item(code: row.code, points: row.points, discountValue: row.discountValue, discountType: row.discountType)
                        }
                    }
                }
        }
        return reply(ERROR, tx.transactionId) { xml -> xml.error(code: 'UNKNOWN_METHOD', id: method) }
    }

    private String withCards(Map tx, List<Map> ticketCards, int needed, Closure change) {
        List<Map> found = ticketCards.collect { cards[it.card_id] }
        if (found.size() < needed || found.contains(null)) {
            return reply(ERROR, tx.transactionId) { xml -> xml.error(code: 'NOT_FOUND', id: ticketCards*.card_id.join(',')) }
        }
        change(found)
        return reply(OK, tx.transactionId) { xml -> found.each { cardXml(xml, it) } }
    }

    private void reverse(Map transaction) {
        if (transaction.card) {
            transaction.card.points -= transaction.points
        }
        transaction.benefits.each { Map b ->
            limits.findAll { it.customer == transaction.customer && it.promotion == b.promotion }.each { it.current -= b.value ?: 0 }
        }
    }

    private void customerXml(MarkupBuilder xml, String id) {
        xml.customer(id: id, name: customers[id].name) {
            cards.values().findAll { it.customer == id }.each { cardXml(xml, it) }
            limits.findAll { it.customer == id }.each { limitXml(xml, it) }
        }
    }

    private static void cardXml(MarkupBuilder xml, Map card) {
        xml.loyaltycard(id: card.id, type: card.type, customer: card.customer, amount: card.points, status: card.status)
    }

    private static void limitXml(MarkupBuilder xml, Map limit) {
        xml.limit(id: limit.id, promotion: limit.promotion, max: limit.max, current: limit.current)
    }

    private static String reply(int ack, def transactionId, Closure loyalty) {
        StringWriter out = new StringWriter()
        MarkupBuilder xml = new MarkupBuilder(out)
        Map attrs = [ack: ack]
        if (transactionId) {
            attrs.transactionId = transactionId
        }
        xml.message(attrs) {
            xml.loyalty { loyalty(xml) }
        }
        out.toString()
    }

    static void main(String[] args) {
        new ConsoleStub().start((System.getProperty('console.port') ?: '8091') as int)
        Thread.currentThread().join()
    }
}
