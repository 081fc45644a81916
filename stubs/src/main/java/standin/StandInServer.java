// Stand-in for the Paper server: loads one plugin the way Paper does, from its jar with a class
// loader of its own, runs the main thread at 20 ticks a second and takes console lines (see
// Console). Not Minecraft: no physics, networking or rendering.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {

    private static final long TICK_NANOS = 50_000_000L;

    final PrintStream out;
    final Map<String, World> worlds = Map.of("world", new World("world"), "world_nether", new World("world_nether"));
    /** Every player seen, by lower-cased name; a player who quits keeps its inventory for next time. */
    private final Map<String, Player> known = new ConcurrentHashMap<>();
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final BlockingQueue<FutureTask<?>> jobs = new LinkedBlockingQueue<>();
    private final Console console = new Console(this);
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private long resumeTick;
    JavaPlugin plugin;

    final CommandSender consoleSender = new CommandSender() {
        @Override public void sendMessage(String message) {
            sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
        }
        @Override public void sendMessage(Component message) {
            out.println("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
        @Override public boolean hasPermission(String name) { return true; }
    };

    public StandInServer(PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
        mainThread.setDaemon(true);
        mainThread.start();
    }

    /** java -jar server.jar plugin.jar: the plugin's data folder is plugins/&lt;name&gt;/ under the working folder. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        URL jar = new File(args[0]).toURI().toURL();
        server.load(new URLClassLoader(new URL[]{jar}, StandInServer.class.getClassLoader()), new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null; ) server.run(line);
        if (server.running) server.run("stop");
        System.exit(0);
    }

    /** Reads plugin.yml through the loader, creates the main class and enables it on the main thread. */
    public JavaPlugin load(ClassLoader loader, File pluginsFolder) {
        return call(() -> {
            PluginDescriptionFile description;
            try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
                description = new PluginDescriptionFile(yml);
            }
            JavaPlugin loaded = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            loaded.init(this, description, new File(pluginsFolder, description.getName()), loader,
                    logger(description.getName()));
            plugin = loaded;
            out.println("[INFO] Enabling " + description.getName() + " v" + description.getVersion());
            pluginManager.enablePlugin(loaded);
            return loaded;
        });
    }

    /** Runs one console line on the main thread and returns once it, and any wait it asks for, is done. */
    public void run(String line) {
        call(() -> {
            console.handle(line);
            return null;
        });
        if (running) call(() -> null);
    }

    /** Runs the call on the main thread between ticks and returns its result. */
    public <T> T call(Callable<T> call) {
        FutureTask<T> job = new FutureTask<>(call);
        jobs.add(job);
        try {
            return job.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private void loop() {
        long nextTick = System.nanoTime();
        while (running) {
            scheduler.tick();
            nextTick += TICK_NANOS;
            try {
                for (long left; running && (left = nextTick - System.nanoTime()) > 0; ) {
                    FutureTask<?> job = scheduler.getCurrentTick() < resumeTick ? null
                            : jobs.poll(left, TimeUnit.NANOSECONDS);
                    if (job == null) TimeUnit.NANOSECONDS.sleep(Math.max(0, nextTick - System.nanoTime()));
                    else job.run();
                }
            } catch (InterruptedException e) {
                return;
            }
        }
        jobs.forEach(job -> job.cancel(false));
    }

    /** Lines after this one wait until that many ticks have passed. */
    void waitTicks(long ticks) { resumeTick = scheduler.getCurrentTick() + ticks; }

    /** Disables the plugin, then ends the main thread. */
    void shutdown() {
        if (plugin != null) pluginManager.disablePlugin(plugin);
        scheduler.shutdown();
        running = false;
        out.println("[INFO] Server stopped");
    }

    /** The named player, who joins in world "world" on first mention or after quitting. */
    Player player(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Player player = known.computeIfAbsent(key, k ->
                new Player(name, new Location(worlds.get("world"), 0.5, 64, 0.5), out));
        if (online.putIfAbsent(key, player) == null) out.println(player.getName() + " joined the game");
        return player;
    }

    void leave(Player player) {
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        out.println(player.getName() + " left the game");
    }

    World world(String name) {
        World world = worlds.get(name);
        if (world == null) throw new IllegalArgumentException("No world " + name + "; there are " + worlds.keySet());
        return world;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                out.println("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()
                        + (r.getThrown() == null ? "" : " (" + r.getThrown() + ")"));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public Player getPlayerExact(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
}
