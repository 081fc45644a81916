package dev.brasator.builds.libs.postgresql.sspi;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Interface for SSPI Java Client.
 */
public interface ISSPIClient {
  /**
   * Query SSPI to see if client supports SSPI.
   */
  boolean isSSPISupported();

  /**
   * Starts SSPI negotiations. Blocks until finished.
   */
  void startSSPI() throws SQLException, IOException;

  /**
   * Called when the server response has arrived.
   * The response will be used in the next challenge response.
   * Consumes the received data and responds with what it has received.
   * @param receivedValues Length given in message response.
   */
  void continueSSPI(int receivedValues) throws SQLException, IOException;

  /**
   * Frees resources used by SSPI.
   */
  void dispose();
}
