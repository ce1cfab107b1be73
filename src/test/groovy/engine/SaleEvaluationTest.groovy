/*
 * Evaluates one sale of two items in-process and checks which of the default map's promotions
 * appear in the answer.
 */
package engine

import engine.interpreter.RequestInterpreter

import org.junit.Test

class SaleEvaluationTest {

    /**
     * This shared builder is also used by EngineServerTest. init-tck="true" starts a new ticket,
     * so earlier items on store 5, terminal 7 never leak in.
     */
    static String sale(String items) {
        return "<message status=\"sale\" company-id=\"1\" store=\"5\" terminal=\"7\" init-tck=\"true\">${items}</message>"
    }

    @Test
    void saleAnswersTheDiscountOfTheMatchingPromotion() {
        String xml = new RequestInterpreter().interpret(sale(
            '<product-add seq="1" product_id="1001" product_qty="1" price="100"/>' +
            '<product-add seq="2" product_id="3003" product_qty="1" price="50"/>')).evaluate()
        def root = new XmlSlurper().parseText(xml)
        assert root.@ack.text() == "0"
        assert xml.contains("TEN_OFF")
        // Only one unit of 3003 is sold here, and TWO_FOR must not appear, while 1001 at 100 still
        // triggers TEN_OFF.
        assert !xml.contains("TWO_FOR")
    }
}
