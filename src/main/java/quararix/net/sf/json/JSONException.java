package quararix.net.sf.json;

public class JSONException extends RuntimeException {

    /**
     * Constructs a <code>JSONException</code> with no message.
     */
    public JSONException() {
    }

    /**
     * Constructs a <code>JSONException</code> with an explanatory message.
     */
    public JSONException(String message) {
        // The exception is created with no cause.
        this(message, null);
    }

    /**
     * Constructs a <code>JSONException</code> with the cause's description as message and the cause
     */
    public JSONException(Throwable cause) {
        // A null cause leaves both the message and the cause null; otherwise the message is the
        // cause's toString().
        this(cause == null ? null : cause.toString(), cause);
    }

    /**
     * Constructs a <code>JSONException</code> with an explanatory message and a cause
     */
    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
