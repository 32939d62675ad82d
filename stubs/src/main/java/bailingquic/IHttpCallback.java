// Stand-in for the maker's QUIC HTTP library (bailingquic, native): its response callback.
package bailingquic;

/**
 * Gets the raw response (status line, headers, body) in chunks as they arrive, or an empty chunk and the error.
 */
public interface IHttpCallback {

    void onResponseReceived(byte[] data, Exception e);
}
