// Stand-in for the Paper server API: enables and disables plugins, passes events to their
// listeners by priority and answers permission checks from plugin.yml defaults.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler settings) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    /** Permission name to its plugin.yml default. */
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    /**
     * Unlike Bukkit, this registers only public handler methods and accepts a plugin that is not
     * enabled, where Bukkit throws.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler((JavaPlugin) plugin, listener, method, settings));
            }
        }
    }

    /** Runs the matching handlers from LOWEST to MONITOR; a handler's exception is logged. */
    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream()
                .filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(h -> h.settings().priority()))
                .toList();
        for (Handler h : matching) {
            if (h.settings().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        javaPlugin.getDescription().getPermissions().forEach((name, settings) ->
                permissionDefaults.put(name, String.valueOf(settings.getOrDefault("default", "op"))));
        javaPlugin.setEnabled(true);
    }

    /** Calls onDisable, then drops the plugin's tasks and listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        ((JavaPlugin) plugin).setEnabled(false);
        Bukkit.getServer().getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** Operators hold every permission; others what plugin.yml gives by default. */
    public boolean hasPermission(String permission, boolean op) {
        // The trailing op check gives operators even permissions whose default is false or not op,
        // unlike Bukkit, where such defaults deny operators.
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        } || op;
    }
}
