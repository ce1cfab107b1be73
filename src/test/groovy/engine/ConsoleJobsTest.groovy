/*
 * Runs the console jobs end to end against a ConsoleStub. Before each test the stub is started and
 * Configuration.consoleUrl is pointed at it, and after each test it is stopped. Every message goes
 * through RequestInterpreter for store 5, terminal 1, with a fresh init-tck. Each test checks both
 * the parsed XML answer and what the stub recorded in its transactions, cards and limits. The
 * expected names, balances and limits are the ones the assertions take the stub to hold for
 * customers C1 and C2 and for cards 900001 to 900003.
 */
package engine

import cache.CacheDataManager
import cache.Configuration

import engine.interpreter.RequestInterpreter

import org.junit.After
import org.junit.Before
import org.junit.Test

class ConsoleJobsTest {

    ConsoleStub console
    /**
     * JUnit 4 builds a new instance for each test, so this counter starts again at 0. The first
     * message of a test therefore carries message-id 1. Transaction ids are
     * store_terminal_messageid, so a finish sent first gets id 5_1_1, which is the
     * TOTAL_5_1_1.json name the offline test expects.
     */
    int messageId = 0

    @Before
    void startConsole() {
        // Starts the stub on port 0 and then reads console.port back into the URL, so the URL
        // always names whatever port the stub reports.
        console = new ConsoleStub().start(0)
        Configuration.consoleUrl = "http://localhost:${console.port}/console"
    }

    @After
    void stopConsole() {
        console.stop()
    }

    /**
     * Builds the message, evaluates it synchronously and parses the answer. attrs is pasted into
     * the tag as raw text, so it must already be valid attribute syntax. messageId is
     * pre-incremented, so every call in a test has a distinct message-id.
     */
    def send(String status, String children, String attrs = '') {
        String text = "<message status=\"${status}\" store=\"5\" terminal=\"1\" message-id=\"${++messageId}\" " +
            "init-tck=\"true\" ${attrs}>${children}</message>"
        return new XmlSlurper().parseText(new RequestInterpreter().interpret(text).evaluate())
    }

    static String card(String id, int seq = 1) {
        "<loyaltycard-add seq=\"${seq}\" card_id=\"${id}\" card_type=\"points\"/>"
    }

    static final String CUSTOMER = '<customer-add seq="1" customer_id="C1"/>'
    static final String ITEM = '<product-add seq="1" product_id="1001" product_qty="1" price="100"/>'

    @Test
    void loyaltyvalidationAnswersTheCustomerAndCardBalance() {
        // C1 plus card 900001 should be answered with ack 0, the customer's name and the card
        // balance that the stub holds.
        def root = send('loyaltyvalidation', CUSTOMER + card('900001'))
        assert root.@ack.text() == '0'
        assert root.loyalty.customer.@name.text() == 'Ana'
        assert root.loyalty.loyaltycard.@amount.text() == '500'
    }

    @Test
    void unknownCardAndUnreachableConsoleGiveTheLoyaltyError() {
        def root = send('loyaltyvalidation', card('123'))
        // An unknown card answers ack 4, and the error names the card id. With the stub stopped,
        // an otherwise valid activation also answers ack 4.
        assert root.@ack.text() == '4'
        assert root.loyalty.error.@id.text() == '123'
        console.stop()
        assert send('loyaltyactivation', card('900003')).@ack.text() == '4'
        // Restarts the stub so that stopConsole still has a running stub to stop. The URL is not
        // updated, but no further message is sent in this test.
        console.start(0)
    }

    @Test
    void limitsCutAPartlyUsedBenefitAndLeaveOutAUsedUpOne() {
        String attrs = 'inform-limit-balances="true"'
        // With the same item, the free sale gives a 10.00 discount. C1's limit lets only 5.00
        // through and reports 0.00 left. C2's limit is used up, so the promotion disappears from
        // the answer instead of showing 0.
        def partly = send('sale', CUSTOMER + ITEM, attrs)
        assert partly.optional.promo.benefit.apply.item.@value.text() == '5.00'
        assert partly.limitBalances.limit.@amount.text() == '0.00'
        def usedUp = send('sale', '<customer-add seq="1" customer_id="C2"/>' + ITEM, attrs)
        assert usedUp.@ack.text() == '0' && usedUp.optional.promo.size() == 0
        def free = send('sale', ITEM)
        assert free.optional.promo.benefit.apply.item.@value.text() == '10.00'
    }

    @Test
    void contractDiscountStaysWithinWhatIsLeftOfTheCustomersLimit() {
        // Item 1212 gets 10.00 for C1 and no benefit at all without a customer, so this discount
        // exists only within a customer's remaining limit.
        def root = send('sale', CUSTOMER + '<product-add seq="1" product_id="1212" product_qty="1" price="100"/>')
        assert root.optional.promo.benefit.apply.item.@value.text() == '10.00'
        assert send('sale', '<product-add seq="1" product_id="1212" product_qty="1" price="100"/>').optional.promo.benefit.size() == 0
    }

    @Test
    void loyaltyvalidationFetchesTheCustomersLimits() {
        // The limits cache is static and shared by all tests. Clearing it first shows that C2's
        // status, with current value 15, was fetched by this loyaltyvalidation and was not left
        // over from an earlier test.
        CacheDataManager.limitsStatus.clear()
        send('loyaltyvalidation', '<customer-add seq="1" customer_id="C2"/>')
        assert CacheDataManager.limitsStatus['C2']['1'].currentValue == 15.0
    }

    @Test
    void emptyLoyaltyvalidationIsRejectedBeforeTheConsole() {
        // A loyaltyvalidation with only an item, and no customer or card, answers ack 5 without
        // the stub being asked.
        assert send('loyaltyvalidation', ITEM).@ack.text() == '5'
    }

    @Test
    void finishCommitThenReturnfinishVoidsTheTransaction() {
        // The id from finish is reused by commit and transactionrequest. Both are sent from the
        // same store and terminal and carry no item, yet they refer to the open transaction. C1's
        // limit goes from the finish's 15 back to 10 when the returnfinish voids it.
        def total = send('finish', CUSTOMER + ITEM)
        String id = total.@transactionId.text()
        assert total.@ack.text() == '0' && console.transactions[id].transactionStatus == 'OPEN'
        assert console.limits.find { it.customer == 'C1' }.current == 15.0
        assert send('commit', '').@transactionId.text() == id
        assert console.transactions[id].transactionStatus == 'COMMIT'
        def request = send('transactionrequest', '', "original_transaction=\"${id}\"")
        assert request.loyalty.transaction.@status.text() == 'COMMIT'
        assert send('returnfinish', ITEM, "original_transaction=\"${id}\"").@ack.text() == '0'
        assert console.transactions[id].transactionStatus == 'VOID'
        assert console.limits.find { it.customer == 'C1' }.current == 10.0
        // A second returnfinish on an already voided transaction, or an original_transaction
        // without the store_terminal underscore shape, answers ack 6.
        assert send('returnfinish', ITEM, "original_transaction=\"${id}\"").@ack.text() == '6'
        assert send('returnfinish', ITEM, 'original_transaction="nounderscore"').@ack.text() == '6'
    }

    @Test
    void rollbackGivesBackTheOpenTransaction() {
        // Two units of 3003 add 10 points to card 900002, taking it from 40 to 50. Rollback takes
        // them back. A second rollback finds no open transaction and answers ack 4.
        String id = send('finish', card('900002') + '<product-add seq="1" product_id="3003" product_qty="2" price="5"/>').@transactionId.text()
        assert console.cards['900002'].points == 50
        assert send('rollback', '').@transactionId.text() == id
        assert console.cards['900002'].points == 40
        assert console.transactions[id].transactionStatus == 'ROLLBACK'
        assert send('rollback', '').@ack.text() == '4'
    }

    @Test
    void finishexAndAutoCommitAtOnce() {
        // finishex and auto commit in one message. With auto-cards="all", C1's card 900001 is
        // attached to the committed transaction. A second customer in the same ticket still
        // answers ack 0.
        String id = send('finishex', ITEM).@transactionId.text()
        assert console.transactions[id].transactionStatus == 'COMMIT'
        def auto = send('auto', CUSTOMER + ITEM, 'auto-cards="all"')
        assert auto.@ack.text() == '0'
        Map tx = console.transactions[auto.@transactionId.text()]
        assert tx.transactionStatus == 'COMMIT' && tx.card.id == '900001'
        assert send('auto', CUSTOMER + '<customer-add seq="2" customer_id="C2"/>' + ITEM, 'auto-cards="all"').@ack.text() == '0'
        assert send('loyaltyvalidationex', CUSTOMER).@ack.text() == '0'
    }

    @Test
    void offlineAndCompatibilityFinish() {
        // In offline mode the finish is written to the temporary folder as one JSON file and
        // nothing reaches the stub. compatibilityMode is static, so it is reset in the finally
        // block to keep it out of later tests.
        File folder = File.createTempDir()
        Configuration.offlineFolder = folder.path
        assert send('finish', ITEM, 'offline="true"').@offline.text() == 'true'
        assert folder.listFiles()*.name == ['TOTAL_5_1_1.json']
        assert console.transactions.isEmpty()
        Configuration.compatibilityMode = true
        try {
            def merged = send('finish', ITEM)
            assert merged.@ack.text() == '0' && merged.optional.promo.@id.text() == 'TEN_OFF'
        } finally {
            Configuration.compatibilityMode = false
        }
    }

    @Test
    void cardJobsChangeTheCards() {
        // Activation sets card 900003 to ACTIVE, assign links it to C2, and transfer moves all of
        // 900001's balance to 900002, leaving 0 and 540. Void sets 900002 to VOID. A transfer with
        // a single card answers ack 4.
        assert send('loyaltyactivation', card('900003')).loyalty.loyaltycard.@status.text() == 'ACTIVE'
        assert send('loyaltyassign', '<customer-add seq="1" customer_id="C2"/>' + card('900003')).@ack.text() == '0'
        assert console.cards['900003'].customer == 'C2'
        def transfer = send('loyaltytransfer', card('900001') + card('900002', 2))
        assert transfer.loyalty.loyaltycard*.@amount*.text() == ['0', '540']
        assert send('loyaltyvoid', card('900002')).loyalty.loyaltycard.@status.text() == 'VOID'
        assert send('loyaltytransfer', card('900001')).@ack.text() == '4'
    }

    @Test
    void catalogredeemvalidationFillsTheRedeemBuffer() {
        // Of the two items, only 1001 has a row in the redeem table, costing 100 points. The row
        // lands in the static catalogRedeemBuffer, which is searched by content because its key is
        // not known here.
        def root = send('catalogredeemvalidation', ITEM + '<product-add seq="2" product_id="3003" product_qty="1" price="5"/>')
        assert root.@ack.text() == '0'
        def buffer = CacheDataManager.catalogRedeemBuffer.values().find { it.items['1001'] }
        assert buffer.items['1001'].points == 100.0 && !buffer.items['3003']
    }

    @Test
    void catalogRedeemSpendsCardPointsAsTheRedeemTablePricesItWhenThereAreEnough() {
        // Terminal 2 has never been validated, so its sale carries the redeem promotion with a
        // 0.00 discount.
        String unvalidated = '<message status="sale" store="5" terminal="2" init-tck="true"><product-add seq="1" product_id="1515" product_qty="2" price="50"/></message>'
        def root = new XmlSlurper().parseText(new RequestInterpreter().interpret(unvalidated).evaluate())
        assert root.@ack.text() == '0' && root.optional.promo.benefit.@discountAmount.text() == '0.00'
        ['500': '20.00', '150': '0.00'].each { points, discount ->
            send('catalogredeemvalidation', '<product-add seq="1" product_id="1515" product_qty="2" price="50"/>' +
                "<loyaltycard-add seq=\"1\" card_id=\"900001\" card_type=\"points\" amount=\"${points}\"/>")
            // This follow-up sale has no children and no init-tck, so it evaluates the ticket the
            // validation just built on terminal 1. Card amount 500 is enough for a 20.00 discount,
            // while 150 is not and gives 0.00.
            String sale = '<message status="sale" store="5" terminal="1"/>'
            def benefit = new XmlSlurper().parseText(new RequestInterpreter().interpret(sale).evaluate()).optional.promo.benefit
            assert benefit.@discountAmount.text() == discount
        }
    }
}
