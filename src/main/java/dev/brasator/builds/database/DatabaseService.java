/*
 * Opens a HikariCP connection pool to PostgreSQL from the settings in DatabaseConfig, creates the
 * two tables on request and lends pooled connections to callers. The constructor must succeed
 * before any other call. createTables borrows one connection and returns it. shutdown closes the
 * pool, so it belongs at the end of the service's life.
 */
package dev.brasator.builds.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * HikariCP pool over PostgreSQL, and the schema that {@link BuildRepository} reads and writes.
 */
public final class DatabaseService {

    /**
     * Template rows are keyed by a text id, and level falls back to 1 when an insert leaves it
     * out.
     */
    private static final String CREATE_TEMPLATES =
            "CREATE TABLE IF NOT EXISTS build_templates (\n"
                    + "    id             TEXT PRIMARY KEY,\n"
                    + "    display_name   TEXT,\n"
                    + "    schematic_path TEXT,\n"
                    + "    level          INTEGER NOT NULL DEFAULT 1\n"
                    + ")\n";

    /**
     * status starts as 'UNUSED' and created_at as the insert time when an insert leaves them out.
     * used_at, world_name and the place columns are nullable so they can stay empty until a claim
     * fills them.
     */
    private static final String CREATE_INSTANCES =
            "CREATE TABLE IF NOT EXISTS build_instances (\n"
                    + "    id          UUID PRIMARY KEY,\n"
                    + "    template_id TEXT NOT NULL,\n"
                    + "    owner_uuid  UUID NOT NULL,\n"
                    + "    build_type  TEXT NOT NULL,\n"
                    + "    status      TEXT NOT NULL DEFAULT 'UNUSED',\n"
                    + "    created_at  TIMESTAMPTZ NOT NULL DEFAULT NOW(),\n"
                    + "    used_at     TIMESTAMPTZ,\n"
                    + "    world_name  TEXT,\n"
                    + "    place_x     INTEGER,\n"
                    + "    place_y     INTEGER,\n"
                    + "    place_z     INTEGER\n"
                    + ")\n";

    /**
     * Set once in the constructor and shared by every caller of getConnection.
     */
    private final HikariDataSource dataSource;

    /**
     * Opens the pool, which connects at once, so an unreachable database fails here.
     */
    public DatabaseService(DatabaseConfig config) throws SQLException {
        final HikariConfig hikari = new HikariConfig();
        // Named so the pool loads the driver shaded into this plugin's jar.
        hikari.setDriverClassName("org.postgresql.Driver");
        hikari.setJdbcUrl(config.buildJdbcUrl());
        hikari.setUsername(config.getUsername());
        hikari.setPassword(config.getPassword());
        // Pool size and the three timeouts pass straight from the config, and Hikari reads the
        // timeouts as milliseconds.
        hikari.setMaximumPoolSize(config.getPoolSize());
        hikari.setConnectionTimeout(config.getConnectionTimeout());
        hikari.setIdleTimeout(config.getIdleTimeout());
        hikari.setMaxLifetime(config.getMaxLifetime());
        try {
            // Building the data source makes the first connection, which is why a bad host or port
            // fails in the constructor rather than on first use.
            dataSource = new HikariDataSource(hikari);
        } catch (HikariPool.PoolInitializationException e) {
            // Hikari reports that failure as an unchecked exception, so it is wrapped in the
            // SQLException the constructor declares and callers can catch one type.
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Running it again does nothing because of IF NOT EXISTS, and an existing table is left as it
     * is even if its columns differ.
     */
    public void createTables() throws SQLException {
        try (final Connection conn = getConnection();
             final Statement st = conn.createStatement()) {
            st.execute(CREATE_TEMPLATES);
            st.execute(CREATE_INSTANCES);
        }
    }

    /**
     * The caller closes the connection, which hands it back to the pool.
     */
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Closes the pool and its open connections.
     */
    public void shutdown() {
        dataSource.close();
    }
}
