/*
 * An event of the ticket (event-add).
 */
package catalog

class Event extends CatalogBase {

    String id
    String type

    String getTagName() {
        return "event"
    }

    protected Map<String, String> getAliases() {
        return [seq: "sequence", event_id: "id"]
    }
}
