/*
 * SCRAM exception built from the raw error value a server sends: the exception message is resolved
 * through ServerErrorValue.getErrorMessage, while the raw value stays readable through
 * getServerError.
 */
package dev.brasator.builds.libs.postgresql.shaded.com.ongres.scram.common.exception;

/**
 * Exception thrown when the SCRAM server returns an e= message.
 * @see ServerErrorValue
 */
public class ScramServerErrorException extends ScramException {
  private static final long serialVersionUID = 1L;
  private final String serverError;

  public ScramServerErrorException(String serverError) {
    super(ServerErrorValue.getErrorMessage(serverError));
    // The raw value is kept next to the resolved message so callers can branch on the exact server
    // value rather than parse the text.
    this.serverError = serverError;
  }

  public ScramServerErrorException(String serverError, Throwable ex) {
    super(ServerErrorValue.getErrorMessage(serverError), ex);
    this.serverError = serverError;
  }

  public String getServerError() {
    return serverError;
  }
}
