/*
 * Engine settings, read once from engine.properties (classpath) and overridden by system properties
 * of the same name.
 */
package cache

import groovy.util.logging.Log

@Log
class Configuration {
    /**
     * Static fields initialise in order, so settings must stay above every field that calls flag
     * or setting. Otherwise those calls would find settings still null.
     */
    static Properties settings = load()
    static boolean isLoyaltyDisabled = flag('loyalty.disabled')
    static boolean isPricesDisabled = flag('prices.disabled')
    static boolean fetchLimitsSync = flag('limits.fetchSync')
    static boolean enablePosControl = flag('pos.control')
    /**
     * This flag is not read from the settings; while it is true, CacheDataManager.loadMaps returns
     * without rereading.
     */
    static boolean mapsLoadPaused = false
    static boolean compatibilityMode = flag('compatibility.mode')
    static boolean isPromotionCacheMode = flag('promotion.cacheMode')
    static boolean roundPointsTotalOnly = flag('points.roundTotalOnly')
    static String ignoreCuponPrefix = setting('coupon.ignorePrefix')
    static String insertCouponPrefix = setting('coupon.insertPrefix')
    static String offlineFolder = setting('offline.folder')
    static String mapsFolder = setting('maps.folder')
    static String pricesFile = setting('prices.file')
    static String consoleUrl = setting('console.url')
    /**
     * The port falls back to 8080. Text that is not a number makes "as int" throw while the class
     * initialises.
     */
    static int serverPort = (setting('server.port') ?: '8080') as int
    static String engineVersion = setting('engine.version')
    static int decimals = (setting('decimals') ?: '2') as int
    static int pointDecimals = (setting('points.decimals') ?: '0') as int

    static Properties load() {
        // Without engine.properties on the classpath, the Properties stay empty and each setting
        // falls back to its system property or null.
        Properties p = new Properties()
        InputStream input = Configuration.classLoader.getResourceAsStream('engine.properties')
        if (input) input.withStream { p.load(it) }
        p
    }

    static String setting(String name) {
        System.getProperty(name, settings.getProperty(name))
    }

    static boolean flag(String name) {
        // Groovy's toBoolean treats "true", "y" and "1" as true, ignoring case. A missing setting
        // gives false.
        setting(name)?.toBoolean() ?: false
    }

    /** A ticket is keyed by company, store and terminal. */
    static String getTicketKey(Map msg) {
        // For companyId "C", store "5" and no terminal, the key is "C|5|". Messages missing the
        // same parts therefore share a ticket.
        [msg.companyId ?: '', msg.store ?: '', msg.terminal ?: ''].join('|')
    }

    static double round(double value, int places) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675 at 2 places gives 2.67:
        // the stored double is just below 2.675.
        new BigDecimal(value).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue()
    }

    static double roundDecimal(double value) { round(value, decimals) }

    static double roundCountable(double value) { round(value, 0) }

    /**
     * When roundPointsTotalOnly is set, values pass through unrounded and only roundPointTotalCalc
     * rounds.
     */
    static double roundPoint(double value) { roundPointsTotalOnly ? value : round(value, pointDecimals) }

    static double roundPointTotalCalc(double value) { round(value, pointDecimals) }

    /**
     * Locale.ROOT keeps "." as the decimal separator. With 2 decimals, 3.14159 gives "3.14".
     */
    static String format(double value) { String.format(Locale.ROOT, "%.${decimals}f", roundDecimal(value)) }

    static String format(String value) { format(value.toDouble()) }

    /**
     * HALF_UP gives "3" for 2.5.
     */
    static String formatCountable(double value) { String.format(Locale.ROOT, '%.0f', roundCountable(value)) }

    static String formatPoints(double value) { String.format(Locale.ROOT, "%.${pointDecimals}f", roundPoint(value)) }

    static String formatPointsTotalCalc(double value) { String.format(Locale.ROOT, "%.${pointDecimals}f", roundPointTotalCalc(value)) }
}
