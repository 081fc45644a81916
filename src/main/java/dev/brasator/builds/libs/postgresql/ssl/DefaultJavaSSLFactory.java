package dev.brasator.builds.libs.postgresql.ssl;

import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

/**
 * Provide SSLSocketFactory using the default VM provided SSLSocketFactory.
 */
public class DefaultJavaSSLFactory extends WrappedFactory {
  public DefaultJavaSSLFactory(Properties info) {
    // The info properties are not read; the JVM-wide default SSL settings apply.
    this.factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
  }
}
