/*
 * Unchecked exception for SCRAM failures, carrying a detail message and, through the second
 * constructor, a wrapped cause.
 */
package dev.brasator.builds.libs.postgresql.shaded.com.ongres.scram.common.exception;

/**
 * Any exception related to the SCRAM mechanism.
 */
public class ScramRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ScramRuntimeException(String detail) {
    super(detail);
  }

  public ScramRuntimeException(String detail, Throwable ex) {
    super(detail, ex);
  }
}
