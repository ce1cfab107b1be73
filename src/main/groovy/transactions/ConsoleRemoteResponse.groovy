/*
 * The console's reply to one message.
 */
package transactions

class ConsoleRemoteResponse implements Serializable {

    int httpCode
    String content
}
