// Stands in for the host platform's kd.bos.exception.KDBizException: a business rule refused the request.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
