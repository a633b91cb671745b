/* Stand-in for the STOMP client library's StompHeader: a name and a value. */
package ua.naiksoftware.stomp.dto;

public class StompHeader {

    private final String key;
    private final String value;

    public StompHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
