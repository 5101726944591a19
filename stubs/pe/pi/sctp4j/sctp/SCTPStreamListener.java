package pe.pi.sctp4j.sctp;

/**
 * Stand-in for the maker's SCTP library, which is not to be used: takes the messages of a stream.
 */
public interface SCTPStreamListener {

    void onMessage(SCTPStream s, String message);
}
