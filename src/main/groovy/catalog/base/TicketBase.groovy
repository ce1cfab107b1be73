/*
 * The header values of a ticket as the terminal sends them in the message attributes.
 */
package catalog.base

abstract class TicketBase implements Serializable {

    String keyTicket
    String keyMap
    String companyId
    String store
    String terminal
    String channel
    String messageid
    String status
    String zone
    String subZone
    String tenderGroupCode
    String autoCards = ""
    String originalTransaction = ""
    String benefitGroup
    String subTicketIdentifier
    Date date = new Date()
    int mapVersion
    boolean offline
    boolean autoCommit
    boolean extendedResponse
    boolean initTck
    boolean isCombo
    boolean skipPointsInMdc
    boolean hasToIgnoreLimits
    boolean ignoreBalances
    boolean forceTotalPayment
    boolean forceParticipants
    boolean informLimitBalances
    Map<String, Set<engine.benefit.LimitStatus>> limitBalances = [:]
    Map<String, Double> trxLimits = [:]
    Map<String, String> valuesAsMap = [:]

    /** Message attributes that stand for another property name. */
    static final Map<String, String> ALIASES = ['company-id': 'companyId', company: 'companyId',
        'message-id': 'messageid', original_transaction: 'originalTransaction']

    /**
     * Each attribute is kept as text in valuesAsMap under its own name, then matched to a property
     * through ALIASES or by camel-casing each dash or underscore followed by a lowercase letter,
     * e.g. "tender-group-code" becomes tenderGroupCode and "auto_commit" becomes autoCommit.
     */
    void loadValues(Map attributes) {
        attributes?.each { key, value ->
            String name = key.toString()
            valuesAsMap[name] = value?.toString()
            String property = ALIASES[name] ?: name.replaceAll(/[-_]([a-z])/) { all, c -> c.toUpperCase() }
            MetaProperty mp = this.metaClass.getMetaProperty(property)
            // keyTicket is never set from the attributes, and null values or names with no
            // property only reach valuesAsMap.
            if (mp != null && value != null && property != 'keyTicket') {
                String text = value.toString()
                // Only boolean, int, Date and String properties are set; Groovy's toBoolean takes
                // "true", "y" or "1" as true and any other text as false.
                if (mp.type == boolean || mp.type == Boolean) {
                    mp.setProperty(this, text.toBoolean())
                } else if (mp.type == int) {
                    // Text that is not an integer throws here, which leaves loadValues and skips
                    // the attributes still to come.
                    mp.setProperty(this, text.toInteger())
                } else if (mp.type == Date) {
                    // The pattern has no zone, so the text is read in the default time zone.
                    mp.setProperty(this, Date.parse("yyyy-MM-dd'T'HH:mm:ss", text))
                } else if (mp.type == String) {
                    mp.setProperty(this, text)
                }
            }
        }
    }
}
