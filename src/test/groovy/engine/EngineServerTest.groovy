/*
 * Starts the real HTTP server on port 0 and posts raw XML to it, checking that the server answers
 * evaluations with text/xml over UTF-8. It also checks that an empty body yields an input-error
 * ack instead of a failed request.
 */
package engine

import groovy.util.slurpersupport.GPathResult

import org.eclipse.jetty.server.Server
import org.junit.Test

class EngineServerTest {

    /**
     * Writes the body, asserts the content type, then parses the reply. server.URI gives the
     * address the server actually bound to, so the port chosen at start is always the one used.
     */
    static GPathResult post(Server server, String body) {
        HttpURLConnection conn = (HttpURLConnection) server.URI.toURL().openConnection()
        conn.requestMethod = 'POST'
        conn.doOutput = true
        conn.outputStream.withWriter('UTF-8') { it << body }
        assert conn.contentType.startsWith('text/xml')
        new XmlSlurper().parseText(conn.inputStream.getText('UTF-8'))
    }

    @Test
    void serverAnswersAPostedSale() {
        // The server is stopped in finally, so a failed assertion does not leave the port bound
        // for later tests.
        Server server = EngineServer.start(0)
        try {
            def root = post(server, SaleEvaluationTest.sale('<product-add seq="1" product_id="1001" product_qty="1" price="100"/>'))
            assert root.@ack.text() == '0'
            assert root.optional.promo.@id.text() == 'TEN_OFF'
            // An empty request makes no operation and is answered as an input error.
            assert post(server, '').@ack.text() == '1'
        } finally {
            server.stop()
        }
    }
}
