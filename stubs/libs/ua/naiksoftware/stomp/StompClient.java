/*
 * Stand-in for the STOMP client library's StompClient. No socket is opened: every client in this
 * process shares one in-process broker, so a message sent to a destination reaches every
 * subscriber of that destination (the app's subscriptions receive what another client sends).
 */
package ua.naiksoftware.stomp;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import ua.naiksoftware.stomp.dto.StompHeader;
import ua.naiksoftware.stomp.dto.StompMessage;

public class StompClient {

    private static final Map<String, FlowableProcessor<StompMessage>> BROKER = new ConcurrentHashMap<>();

    private final String uri;

    StompClient(String uri) {
        this.uri = uri;
    }

    private static FlowableProcessor<StompMessage> destination(String path) {
        return BROKER.computeIfAbsent(path, p -> PublishProcessor.<StompMessage>create().toSerialized());
    }

    public StompClient withClientHeartbeat(int ms) {
        return this;
    }

    public StompClient withServerHeartbeat(int ms) {
        return this;
    }

    public void connect(List<StompHeader> headers) {
    }

    public Flowable<StompMessage> topic(String destinationPath) {
        return destination(destinationPath);
    }

    public Completable send(String destination, String data) {
        return Completable.fromAction(() -> destination(destination).onNext(new StompMessage(destination, data)));
    }

    public void disconnect() {
    }
}
