/*
 * Picks and builds the operation class for a status string and gives shared timing logs.
 * classFromStatus turns a status such as commit into the class OperationCommit in this package and
 * caches it in a static map. Unknown statuses fall back to the default entry, OperationEvaluation.
 * When loyalty is disabled, every status except control is served by that default class.
 * Subclasses supply evaluate, which returns a json string, and evaluateBase, which returns a
 * response object.
 */
package engine.operation

import cache.Configuration

import catalog.Ticket

import engine.response.EvaluationResponse

import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger

/**
 * <p>
 * Classe abstrata que abstrai uma operação a ser feita para o posto de vendas usando o Tarifador.
 */
abstract class Operation {
    /** Tipo de operação a ser feita */
    String status

    /** Permite controlar se a operação vai ou não ser realizada dependendo da configuração */
    boolean requiresEvaluation

    /** Ticket a ser utilizado na operação */
    Ticket ticket

    /** Mapa de operações. Quanto o package operation for instanciado vai ser realizado o mapeamento das operações disponiveis */
    protected static Map<String, Class<? extends Operation>> operationMap = new ConcurrentHashMap<String, Class<? extends Operation>>()

    private static final transient Logger log = Logger.getLogger(Operation.class.name)

    /**
     * Mapeamento default de operaçoes
     */
    static {
        // Seeds the fallback class that classFromStatus uses when a lookup fails or loyalty is
        // disabled.
        operationMap.default = OperationEvaluation.class
    }

    static Operation makeOperationFromStatus(final String status) {
        // The resolved class must have a no-argument constructor, because newInstance is called
        // without arguments.
        return (Operation) classFromStatus(status).newInstance()
    }

    private static Class<? extends Operation> classFromStatus(final String status) {
        Class rtn = null
        String operation = status
        // The control status keeps its own class even when loyalty is disabled; an empty status
        // takes the default.
        if (!status || Configuration.isLoyaltyDisabled && status != 'control') {
            operation = 'default'
        }
        try {
            if (!operationMap.containsKey(operation)) {
                // A cache miss builds the class name by reflection, then stores the found class so
                // later calls skip the lookup.
                Class c = Class.forName(Operation.class.package.name + '.Operation' + operation.capitalize())
                operationMap.put(operation, c)
            }
            return operationMap[operation]
        } catch (Exception ex) {
            // Any exception during the lookup returns the default class, and nothing is cached for
            // that status.
            rtn = operationMap.get('default')
        }
        return rtn
    }

    abstract String evaluate()

    abstract EvaluationResponse evaluateBase()

    static long loggerTimeStart(final String operationName) {
        if (log.isLoggable(Level.INFO)) {
            log.info("-->${operationName}")
        }
        // The start time is returned even when INFO logging is off, so callers can always pass it
        // to loggerTimeStop.
        return System.currentTimeMillis()
    }

    static void loggerTimeStop(final String operationName, final long startTime = 0, String additional = null) {
        additional = additional ?: ''
        if (log.isLoggable(Level.INFO)) {
            // Groovy division gives fractional seconds; for example, 1500 ms elapsed logs as 1.5
            // seconds.
            log.info("<--${operationName} ${(System.currentTimeMillis() - startTime) / 1000} seconds $additional")
        }
    }
}
