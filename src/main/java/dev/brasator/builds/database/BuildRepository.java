package dev.brasator.builds.database;

import dev.brasator.builds.exception.BuildNotFoundException;
import dev.brasator.builds.exception.DuplicateBuildException;
import dev.brasator.builds.model.BuildInstance;
import dev.brasator.builds.model.BuildStatus;
import dev.brasator.builds.model.BuildTemplate;
import dev.brasator.builds.model.BuildType;
import dev.brasator.builds.util.BrasatorLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;

/**
 * JDBC queries for the {@code build_instances} and
 * {@code build_templates} tables.
 *
 * <p>The anti-duplication {@link #claimBuild} transaction uses
 * {@code SELECT … FOR UPDATE} — a row-level pessimistic lock —
 * to atomically check-and-set the build status.
 */
public final class BuildRepository {

    /**
     * Each method borrows its own connection from this service and closes it before returning; no
     * connection is shared between calls.
     */
    private final DatabaseService databaseService;

    public BuildRepository(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BuildInstance — INSERT
    // ══════════════════════════════════════════════════════════════════════════

    private static final String INSERT_BUILD =
            "INSERT INTO build_instances\n"
                    + "    (id, template_id, owner_uuid, build_type, status, created_at)\n"
                    + "VALUES (?, ?, ?, ?, 'UNUSED', NOW())\n";

    /**
     * Persists a new {@link BuildInstance} in {@link BuildStatus#UNUSED} state.
     *
     * <p>The caller must have already generated the {@link BuildInstance#getId()
     * UUID} and set the {@code templateId}, {@code ownerUuid} and {@code buildType} fields.
     */
    public void registerBuild(BuildInstance instance) throws SQLException {
        // The SQL fixes status to 'UNUSED' and created_at to NOW(), so any status or createdAt
        // already set on the instance is not written.
        try (final Connection conn = databaseService.getConnection();
             final PreparedStatement ps = conn.prepareStatement(INSERT_BUILD)) {

            ps.setObject(1, instance.getId());
            ps.setString(2, instance.getTemplateId());
            ps.setObject(3, instance.getOwnerUuid());
            // Stored by enum name; renaming a BuildType constant makes mapRow's valueOf fail on
            // rows already saved under the old name.
            ps.setString(4, instance.getBuildType().name());
            ps.executeUpdate();

            BrasatorLogger.debug("Registered build instance: " + instance.getId()
                    + " (template=" + instance.getTemplateId() + ")");
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BuildInstance — SELECT FOR UPDATE + UPDATE (anti-duplication critical path)
    // ══════════════════════════════════════════════════════════════════════════

    private static final String SELECT_FOR_UPDATE =
            "SELECT status FROM build_instances WHERE id = ? FOR UPDATE\n";

    /**
     * The WHERE clause does not recheck status; this is only correct inside claimBuild's
     * transaction, after SELECT_FOR_UPDATE has locked the row and the status gate has passed.
     */
    private static final String MARK_USED =
            "UPDATE build_instances\n"
                    + "SET status = 'USED', used_at = NOW(),\n"
                    + "    world_name = ?, place_x = ?, place_y = ?, place_z = ?\n"
                    + "WHERE id = ?\n";

    /**
     * Atomically transitions a build from {@code UNUSED} to {@code USED}.
     *
     * <p>The transaction runs at {@code SERIALIZABLE} isolation and uses
     * {@code SELECT … FOR UPDATE} to acquire an exclusive row lock before
     * checking the status. This prevents two concurrent placements of the
     * same build instance from both succeeding.
     *
     * @param buildId  UUID of the build instance
     * @param location the world coordinates where the schematic was placed
     * @throws DuplicateBuildException if the build has already been marked USED
     * @throws BuildNotFoundException  if no record with {@code buildId} exists
     * @throws SQLException            on connectivity or constraint errors
     */
    public void claimBuild(UUID buildId, Location location)
            throws DuplicateBuildException, BuildNotFoundException, SQLException {

        // Not in try-with-resources because the finally block must restore auto-commit before the
        // connection is closed.
        final Connection conn = databaseService.getConnection();
        try {
            // 1. Switch to manual transaction management
            conn.setAutoCommit(false);
            // In PostgreSQL, a second claim blocks on the row lock, and once the first commits it
            // fails with a serialization SQLException. So the losing caller can get SQLException
            // rather than DuplicateBuildException.
            conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

            // 2. Row-level pessimistic lock — holds until commit or rollback
            final String currentStatus;
            try (PreparedStatement ps = conn.prepareStatement(SELECT_FOR_UPDATE)) {
                ps.setObject(1, buildId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        // Rolled back here because the catch below only rethrows these exceptions
                        // and does not roll back.
                        conn.rollback();
                        throw new BuildNotFoundException(buildId);
                    }
                    // Read as plain text. Any value other than exactly "USED", including NULL,
                    // passes the gate below.
                    currentStatus = rs.getString("status");
                }
            }

            // 3. Anti-duplication gate
            if (BuildStatus.USED.name().equals(currentStatus)) {
                conn.rollback();
                throw new DuplicateBuildException(buildId);
            }

            // 4. Mark as USED and persist placement coordinates
            try (PreparedStatement ps = conn.prepareStatement(MARK_USED)) {
                // A location with no world stores world_name as NULL. Block coordinates are
                // floored, so x = -0.5 is stored as -1.
                ps.setString(1, location.getWorld() != null ? location.getWorld().getName() : null);
                ps.setInt(2, location.getBlockX());
                ps.setInt(3, location.getBlockY());
                ps.setInt(4, location.getBlockZ());
                ps.setObject(5, buildId);
                // The update count is not checked. The row was locked above, so it still exists.
                ps.executeUpdate();
            }

            // 5. Commit — releases the FOR UPDATE lock
            conn.commit();
            BrasatorLogger.debug("Build claimed successfully: " + buildId);

        } catch (DuplicateBuildException | BuildNotFoundException e) {
            // Already rolled back before being thrown, so they skip the rollback in the
            // SQLException branch.
            throw e;
        } catch (SQLException e) {
            // A failed rollback is ignored so the original SQLException reaches the caller.
            try { conn.rollback(); } catch (SQLException ignored) { }
            throw e;
        } finally {
            // Restore connection state before closing it
            try { conn.setAutoCommit(true); } catch (SQLException ignored) { }
            // A close failure is ignored so it cannot hide an exception thrown from the try block.
            try { conn.close(); }             catch (SQLException ignored) { }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BuildInstance — SELECT by ID / owner
    // ══════════════════════════════════════════════════════════════════════════

    private static final String SELECT_BY_ID =
            "SELECT id, template_id, owner_uuid, build_type, status,\n"
                    + "       created_at, used_at, world_name, place_x, place_y, place_z\n"
                    + "FROM build_instances\n"
                    + "WHERE id = ?\n";

    /**
     * Returns the {@link BuildInstance} with the given UUID, or
     * {@link Optional#empty()} if it does not exist.
     */
    public Optional<BuildInstance> findById(UUID buildId) throws SQLException {
        try (final Connection conn = databaseService.getConnection();
             final PreparedStatement ps = conn.prepareStatement(SELECT_BY_ID)) {

            ps.setObject(1, buildId);
            try (final ResultSet rs = ps.executeQuery()) {
                // Only the first row is mapped; id is looked up as a single record.
                if (!rs.next()) return Optional.empty();
                return Optional.of(mapRow(rs));
            }
        }
    }

    private static final String SELECT_BY_OWNER =
            "SELECT id, template_id, owner_uuid, build_type, status,\n"
                    + "       created_at, used_at, world_name, place_x, place_y, place_z\n"
                    + "FROM build_instances\n"
                    + "WHERE owner_uuid = ?\n"
                    + "ORDER BY created_at DESC\n";

    /**
     * Returns all build instances owned by {@code ownerUuid},
     * ordered newest-first.
     */
    public List<BuildInstance> findByOwner(UUID ownerUuid) throws SQLException {
        // Empty list, never null, when the owner has no builds.
        final List<BuildInstance> results = new ArrayList<>();
        try (final Connection conn = databaseService.getConnection();
             final PreparedStatement ps = conn.prepareStatement(SELECT_BY_OWNER)) {

            ps.setObject(1, ownerUuid);
            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
            }
        }
        return results;
    }

    // ── Row mapper ────────────────────────────────────────────────────────────

    private BuildInstance mapRow(ResultSet rs) throws SQLException {
        // valueOf throws on an unknown name and on a NULL build_type or status column.
        final BuildInstance instance = new BuildInstance();
        instance.setId(rs.getObject("id", UUID.class));
        instance.setTemplateId(rs.getString("template_id"));
        instance.setOwnerUuid(rs.getObject("owner_uuid", UUID.class));
        instance.setBuildType(BuildType.valueOf(rs.getString("build_type")));
        instance.setStatus(BuildStatus.valueOf(rs.getString("status")));

        final Timestamp createdAt = rs.getTimestamp("created_at");
        if (createdAt != null) {
            // The Timestamp's instant is kept and shown at the UTC offset, whatever the server's
            // time zone is.
            instance.setCreatedAt(createdAt.toInstant().atOffset(ZoneOffset.UTC));
        }

        final Timestamp usedAt = rs.getTimestamp("used_at");
        if (usedAt != null) {
            instance.setUsedAt(usedAt.toInstant().atOffset(ZoneOffset.UTC));
        }

        // NULL until the build has been claimed.
        instance.setWorldName(rs.getString("world_name"));

        // rs.getInt returns 0 and sets wasNull() when the column is NULL
        final int placeX = rs.getInt("place_x");
        // Coordinates stay at the BuildInstance default for unclaimed rows instead of being set to
        // 0.
        if (!rs.wasNull()) instance.setPlaceX(placeX);

        final int placeY = rs.getInt("place_y");
        if (!rs.wasNull()) instance.setPlaceY(placeY);

        final int placeZ = rs.getInt("place_z");
        if (!rs.wasNull()) instance.setPlaceZ(placeZ);

        return instance;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BuildTemplate — UPSERT
    // ══════════════════════════════════════════════════════════════════════════

    private static final String UPSERT_TEMPLATE =
            "INSERT INTO build_templates (id, display_name, schematic_path, level)\n"
                    + "VALUES (?, ?, ?, ?)\n"
                    + "ON CONFLICT (id) DO UPDATE\n"
                    + "    SET display_name   = EXCLUDED.display_name,\n"
                    + "        schematic_path = EXCLUDED.schematic_path,\n"
                    + "        level          = EXCLUDED.level\n";

    /**
     * Writes or overwrites a {@link BuildTemplate} row in the database.
     */
    public void saveTemplate(BuildTemplate template) throws SQLException {
        // ON CONFLICT is PostgreSQL syntax. Saving the same id twice leaves one row holding the
        // latest name, path and level.
        try (final Connection conn = databaseService.getConnection();
             final PreparedStatement ps = conn.prepareStatement(UPSERT_TEMPLATE)) {

            ps.setString(1, template.getId());
            ps.setString(2, template.getDisplayName());
            ps.setString(3, template.getSchematicPath());
            ps.setInt   (4, template.getLevel());
            ps.executeUpdate();

            BrasatorLogger.debug("Template saved to DB: " + template.getId());
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BuildTemplate — SELECT all
    // ══════════════════════════════════════════════════════════════════════════

    private static final String SELECT_ALL_TEMPLATES =
            "SELECT id, display_name, schematic_path, level\n"
                    + "FROM build_templates\n"
                    + "ORDER BY id\n";

    /**
     * Loads every {@link BuildTemplate} from the database, ordered by id.
     */
    public List<BuildTemplate> findAllTemplates() throws SQLException {
        final List<BuildTemplate> results = new ArrayList<>();
        try (final Connection conn = databaseService.getConnection();
             final PreparedStatement ps = conn.prepareStatement(SELECT_ALL_TEMPLATES);
             final ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                // A NULL display_name or schematic_path falls back to the id, and a NULL level
                // becomes 0 because getInt returns 0.
                results.add(BuildTemplate.builder()
                        .id               (rs.getString("id"))
                        .displayName      (rs.getString("display_name") != null
                                ? rs.getString("display_name") : rs.getString("id"))
                        .schematicPath    (rs.getString("schematic_path") != null
                                ? rs.getString("schematic_path") : rs.getString("id"))
                        .level            (rs.getInt("level"))
                        // DB schema does not store these fields; fixed defaults are used.
                        .permission       ("")
                        .lore             (Collections.emptyList())
                        .customModelData  (0)
                        .build());
            }
        }
        return results;
    }
}
