/*
 * Builds every service of the plugin in a fixed order at startup, then wires them into event
 * listeners and command executors. It also keeps an in-memory cache of build templates, keyed by
 * id and kept in insertion order. startup must run first, because it sets the JavaPlugin reference
 * that the reload, config and template methods read. A database failure there is rethrown so the
 * caller can abort. The cache is filled from the repository at startup and on every reload, and it
 * grows through persistAndRegisterTemplate. shutdown skips any service that is still null.
 */
package dev.brasator.builds;

import dev.brasator.builds.command.ConfirmCancelCommand;
import dev.brasator.builds.command.PreviewControlCommand;
import dev.brasator.builds.command.BrasatorCommand;
import dev.brasator.builds.database.BuildRepository;
import dev.brasator.builds.database.DatabaseConfig;
import dev.brasator.builds.database.DatabaseService;
import dev.brasator.builds.listener.AntiDupeListener;
import dev.brasator.builds.listener.BuildItemListener;
import dev.brasator.builds.listener.ChatConfirmListener;
import dev.brasator.builds.listener.PlayerQuitListener;
import dev.brasator.builds.listener.WandListener;
import dev.brasator.builds.manager.BuildManager;
import dev.brasator.builds.manager.SelectionManager;
import dev.brasator.builds.model.BuildTemplate;
import dev.brasator.builds.service.BuildService;
import dev.brasator.builds.service.CustomItemService;
import dev.brasator.builds.service.PreviewService;
import dev.brasator.builds.service.SchematicService;
import dev.brasator.builds.service.WandService;
import dev.brasator.builds.util.AsyncUtil;
import dev.brasator.builds.util.MessageUtil;
import dev.brasator.builds.util.BrasatorLogger;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Core plugin lifecycle manager.
 * Initializes all services in dependency order and wires them together.
 */
public final class BrasatorPlugin {

    // ---- Services ----
    @Getter private DatabaseService databaseService;
    /**
     * Each of these is set once by startup and stays null if startup fails before reaching it; the
     * getters expose them to commands and listeners.
     */
    @Getter private BuildRepository buildRepository;
    @Getter private SchematicService schematicService;
    @Getter private CustomItemService customItemService;
    @Getter private WandService wandService;
    @Getter private BuildService buildService;
    @Getter private PreviewService previewService;
    @Getter private SelectionManager selectionManager;
    @Getter private BuildManager buildManager;

    // ---- In-memory template cache ----
    private final Map<String, BuildTemplate> templates = new LinkedHashMap<>();

    /**
     * Assigned at the top of startup; reloadPluginConfig, getConfig and getJavaPlugin all
     * dereference it, so calling them before startup throws NullPointerException.
     */
    private JavaPlugin plugin;

    // ================================================================
    // Startup
    // ================================================================

    public void startup(JavaPlugin javaPlugin) throws Exception {
        this.plugin = javaPlugin;

        // 1. Init logger & async util first
        BrasatorLogger.init(javaPlugin);
        // Debug logging comes from plugin.debug and is off when the key is absent;
        // reloadPluginConfig applies it again.
        BrasatorLogger.setDebugMode(plugin.getConfig().getBoolean("plugin.debug", false));
        // Initialised before any listener or command exists, so nothing can schedule work through
        // AsyncUtil before it is ready.
        AsyncUtil.init(javaPlugin);
        MessageUtil.init(plugin.getConfig());

        BrasatorLogger.info("Initializing BrasatorBuilds v" + plugin.getDescription().getVersion());

        // 2. Database
        DatabaseConfig dbConfig = new DatabaseConfig(plugin.getConfig());
        // The SQLException is logged and rethrown, so startup stops here and
        // BrasatorBuilds.onEnable disables the plugin instead of running with no database.
        try {
            databaseService = new DatabaseService(dbConfig);
            // Tables are created before BuildRepository is built and before the first template
            // load reads from them.
            databaseService.createTables();
        } catch (SQLException e) {
            BrasatorLogger.severe("FATAL: Cannot connect to database! Check config.yml", e);
            throw e;
        }

        // 3. Repositories / Services (order matters)
        buildRepository = new BuildRepository(databaseService);

        Path dataFolder = javaPlugin.getDataFolder().toPath();
        // Falls back to "schematics" when schematics.path is not set in the config.
        String schematicsPath = plugin.getConfig().getString("schematics.path", "schematics");
        schematicService = new SchematicService(dataFolder, schematicsPath);

        customItemService = new CustomItemService(javaPlugin);
        wandService = new WandService(javaPlugin, plugin.getConfig());
        previewService = new PreviewService(plugin.getConfig());
        // BuildService takes the repository and the schematic service, so both must already be
        // built at this point.
        buildService = new BuildService(buildRepository, schematicService, plugin.getConfig());
        selectionManager = new SelectionManager();

        // BuildManager depends on the build, preview and schematic services
        buildManager = new BuildManager(buildService, previewService, schematicService);

        // 4. Load templates from DB into memory
        loadTemplatesFromDb();

        // 5. Register listeners
        registerListeners(javaPlugin);

        // 6. Register commands
        registerCommands(javaPlugin);

        // The count may be zero even when the database is reachable, because loadTemplatesFromDb
        // logs a failed query and leaves the cache empty.
        BrasatorLogger.info("BrasatorBuilds enabled successfully. " +
                templates.size() + " template(s) loaded.");
    }

    // ================================================================
    // Shutdown
    // ================================================================

    public void shutdown() {
        // Null checks cover a startup that threw before these services were assigned.
        if (previewService != null) {
            // Previews are cleared before the database is shut down.
            previewService.clearAll();
        }
        if (databaseService != null) {
            databaseService.shutdown();
        }
        BrasatorLogger.info("BrasatorBuilds disabled.");
    }

    // ================================================================
    // Reload
    // ================================================================

    public void reloadPluginConfig() {
        // Re-reads config.yml and reapplies message texts and the debug flag; none of the services
        // are rebuilt.
        plugin.reloadConfig();
        MessageUtil.init(plugin.getConfig());
        BrasatorLogger.setDebugMode(plugin.getConfig().getBoolean("plugin.debug", false));
        // Clears and refills the cache, so a failed query here leaves no templates registered
        // until the next successful load.
        loadTemplatesFromDb();
        BrasatorLogger.info("Config reloaded. " + templates.size() + " template(s) loaded.");
    }

    // ================================================================
    // Template management
    // ================================================================

    public void persistAndRegisterTemplate(BuildTemplate template) throws SQLException {
        // The database write comes first: if saveTemplate throws, the cache is left unchanged; an
        // id already cached is replaced by the new template.
        buildRepository.saveTemplate(template);
        templates.put(template.getId(), template);
        BrasatorLogger.info("Template registered: " + template.getId());
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    public JavaPlugin getJavaPlugin() {
        return plugin;
    }

    /**
     * Exact, case-sensitive key lookup, so an unknown id or a different case gives an empty
     * Optional.
     */
    public Optional<BuildTemplate> getTemplateById(String id) {
        return Optional.ofNullable(templates.get(id));
    }

    public Collection<BuildTemplate> getAllTemplates() {
        // A read-only live view, not a copy, so templates added or reloaded later show up through
        // it, still in insertion order.
        return Collections.unmodifiableCollection(templates.values());
    }

    // ================================================================
    // Private helpers
    // ================================================================

    private void registerListeners(JavaPlugin plugin) {
        PluginManager pm = plugin.getServer().getPluginManager();
        pm.registerEvents(new WandListener(selectionManager, wandService), plugin);
        pm.registerEvents(new BuildItemListener(buildManager, customItemService, this), plugin);
        pm.registerEvents(new ChatConfirmListener(buildManager, plugin), plugin);
        pm.registerEvents(new AntiDupeListener(customItemService), plugin);
        pm.registerEvents(new PlayerQuitListener(buildManager), plugin);
        // The number in this message is written by hand and matches the five registrations above.
        BrasatorLogger.info("Registered 5 event listeners.");
    }

    private void registerCommands(JavaPlugin plugin) {
        // Main command
        BrasatorCommand cmd = new BrasatorCommand(this, customItemService);
        // getCommand returns null for a command not declared in plugin.yml, so requireNonNull
        // makes startup throw and the plugin disable itself.
        Objects.requireNonNull(plugin.getCommand("brasator")).setExecutor(cmd);
        Objects.requireNonNull(plugin.getCommand("brasator")).setTabCompleter(cmd);

        // Confirm / cancel
        ConfirmCancelCommand confirmCancel = new ConfirmCancelCommand(buildManager);
        // One executor is shared by both commands; ConfirmCancelCommand tells them apart by
        // command name.
        Objects.requireNonNull(plugin.getCommand("brasator-confirm")).setExecutor(confirmCancel);
        Objects.requireNonNull(plugin.getCommand("brasator-cancel")).setExecutor(confirmCancel);

        // Preview control
        PreviewControlCommand previewCtrl = new PreviewControlCommand(buildManager);
        // Move and rotate also share one executor that switches on the command name.
        Objects.requireNonNull(plugin.getCommand("brasator-move")).setExecutor(previewCtrl);
        Objects.requireNonNull(plugin.getCommand("brasator-rotate")).setExecutor(previewCtrl);

        BrasatorLogger.info("Registered /brasator command and all preview control handlers.");
    }

    private void loadTemplatesFromDb() {
        // Clearing first means templates deleted from the database disappear from memory on
        // reload.
        templates.clear();
        try {
            List<BuildTemplate> dbTemplates = buildRepository.findAllTemplates();
            for (BuildTemplate t : dbTemplates) {
                // If two rows share an id, the later one wins but keeps the first one's position
                // in the LinkedHashMap.
                templates.put(t.getId(), t);
                BrasatorLogger.debug("Loaded template from DB: " + t.getId());
            }
        } catch (SQLException e) {
            // The error is swallowed, so startup and reload continue with whatever the cache
            // holds, which is empty here since the query failed before the loop.
            BrasatorLogger.severe("Failed to load templates from DB: " + e.getMessage(), e);
        }
    }
}
