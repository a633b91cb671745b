/*
 * Stand-in for the STOMP client library's entry point (ua.naiksoftware.stomp, served from no
 * registry this project reaches). Only the members the app calls. See StompClient.
 */
package ua.naiksoftware.stomp;

public class Stomp {

    public enum ConnectionProvider { OKHTTP }

    public static StompClient over(ConnectionProvider provider, String uri) {
        return new StompClient(uri);
    }
}
