package engine

import org.eclipse.jetty.server.Server
import org.junit.Test

class EngineServerTest {

    @Test
    void serverAnswersAPostedSale() {
        Server server = EngineServer.start(0)
        try {
            HttpURLConnection conn = (HttpURLConnection) server.URI.toURL().openConnection()
            conn.requestMethod = 'POST'
            conn.doOutput = true
            conn.outputStream.withWriter('UTF-8') {
                it << SaleEvaluationTest.sale('<product-add seq="1" product_id="1001" product_qty="1" price="100"/>')
            }
            assert conn.contentType.startsWith('text/xml')
            def root = new XmlSlurper().parseText(conn.inputStream.getText('UTF-8'))
            assert root.@ack.text() == '0'
            assert root.optional.promo.@id.text() == 'TEN_OFF'
        } finally {
            server.stop()
        }
    }
}
