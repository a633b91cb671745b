/* Stand-in for the STOMP client library's StompMessage: a destination and a text payload. */
package ua.naiksoftware.stomp.dto;

public class StompMessage {

    private final String destination;
    private final String payload;

    public StompMessage(String destination, String payload) {
        this.destination = destination;
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
