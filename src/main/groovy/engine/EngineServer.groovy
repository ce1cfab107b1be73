/*
 * The program's start: loads the settings and the maps, then serves terminals over HTTP on
 * Configuration.serverPort. Each POSTed body is a terminal's XML text, answered as text/xml.
 */
package engine

import cache.CacheDataManager
import cache.Configuration

import engine.interpreter.RequestInterpreter
import engine.operation.Operation
import engine.response.EvaluationResponse
import engine.response.ResponseCodes

import groovy.util.logging.Log

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.handler.AbstractHandler

@Log
class EngineServer extends AbstractHandler {

    /**
     * The maps are loaded before Jetty starts, so the first request already finds them; the caller
     * receives the running server.
     */
    static Server start(int port) {
        CacheDataManager.loadMaps()
        Server server = new Server(port)
        server.handler = new EngineServer()
        server.start()
        log.info("Engine listening on port ${server.URI.port}")
        server
    }

    static void main(String[] args) {
        // join blocks the main thread until the server stops.
        start(Configuration.serverPort).join()
    }

    @Override
    void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
        // Marking the request handled stops Jetty from passing it on; every target and HTTP method
        // is answered here the same way.
        baseRequest.handled = true
        String body = request.getReader().text
        response.contentType = 'text/xml;charset=utf-8'
        Operation operation = new RequestInterpreter().interpret(body)
        // When the body cannot be interpreted into an operation, the answer is an error with the
        // INPUT_ERROR ack.
        response.writer.write(operation ? operation.evaluate() : EvaluationResponse.error(ResponseCodes.INPUT_ERROR, 0, null))
    }
}
