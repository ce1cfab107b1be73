/*
 * Talks to the loyalty console: posts a message to <console.url>/<method> and returns its reply.
 * When the console can't be reached the reply is an error message with the loyalty error ack.
 */
package communication

import cache.Configuration
import engine.response.ResponseCodes
import groovy.util.logging.Log
import transactions.ConsoleRemoteResponse

@Log
class PromoCentralClient {

    ConsoleRemoteResponse sendMessage(String message, String method) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("${Configuration.consoleUrl}/${method}").openConnection()
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 5000
            connection.readTimeout = 30000
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.outputStream.withWriter("UTF-8") { it << message }
            int code = connection.responseCode
            InputStream body = code < 400 ? connection.inputStream : connection.errorStream
            return new ConsoleRemoteResponse(httpCode: code, content: body?.getText("UTF-8") ?: "")
        } catch (IOException e) {
            log.severe("PromoCentralClient.sendMessage(${method}): ${e.message}")
            return new ConsoleRemoteResponse(httpCode: 503, content: "<message ack=\"${ResponseCodes.LOYALTY_ERROR}\"/>")
        }
    }

    void shutdown() {
    }
}
