package dev.brasator.builds.database;

import lombok.Getter;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Plain configuration holder for PostgreSQL connection and pool parameters.
 *
 * <p>All values are read from {@code config.yml}, with defaults for
 * missing keys.
 */
@Getter
public final class DatabaseConfig {

    /**
     * Values are read once in the constructor; a changed config.yml takes effect only through a
     * new instance.
     */
    private final String  host;
    private final int     port;
    private final String  database;
    private final String  username;
    private final String  password;
    private final boolean ssl;
    private final int     poolSize;
    /**
     * The defaults 30_000, 600_000 and 1_800_000 equal 30 s, 10 min and 30 min if read as
     * milliseconds.
     */
    private final long    connectionTimeout;
    private final long    idleTimeout;
    private final long    maxLifetime;

    /**
     * Constructs a DatabaseConfig from the given Bukkit
     * {@link FileConfiguration}.
     *
     * @param config the plugin's live config.yml
     */
    public DatabaseConfig(FileConfiguration config) {
        this.host              = config.getString("database.host",               "localhost");
        this.port              = config.getInt   ("database.port",               5432);
        this.database          = config.getString("database.database",           "structrabuilds");
        this.username          = config.getString("database.username",           "brasator");
        this.password          = config.getString("database.password",           "");
        this.ssl               = config.getBoolean("database.ssl",               false);
        this.poolSize          = config.getInt   ("database.pool-size",          10);
        this.connectionTimeout = config.getLong  ("database.connection-timeout", 30_000L);
        this.idleTimeout       = config.getLong  ("database.idle-timeout",       600_000L);
        this.maxLifetime       = config.getLong  ("database.max-lifetime",       1_800_000L);
    }

    /**
     * Builds the JDBC URL string.
     *
     * <p>Example output:
     * {@code jdbc:postgresql://localhost:5432/structrabuilds}
     *
     * @return fully-qualified JDBC URL
     */
    public String buildJdbcUrl() {
        final String base = "jdbc:postgresql://" + host + ":" + port + "/" + database;
        return ssl ? base + "?ssl=true&sslmode=require" : base;
    }
}
