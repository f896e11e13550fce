package yx.wbr;

/**
 * Stand-in for the WebRTC SessionDescription (package yx.wbr): not the real library. An offer or
 * answer with a placeholder SDP text.
 */
public class SessionDescription {
    /**
     * This has no PRANSWER, which the real WebRTC Type also has.
     */
    public enum Type {
        OFFER,
        ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
