package dev.brasator.builds.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Player texts from the {@code messages} section of config.yml, written with &amp; colour codes.
 */
public final class MessageUtil {

    private static FileConfiguration config;

    private MessageUtil() {}

    public static void init(FileConfiguration configuration) {
        config = configuration;
    }

    /**
     * Placeholders come in pairs, token then value. A key missing from config.yml gives the key
     * itself.
     */
    public static String get(String key, String... placeholders) {
        String message = config.getString("messages." + key, key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace(placeholders[i], placeholders[i + 1]);
        }
        return message;
    }

    public static void send(Player player, String message) {
        player.sendMessage(color(message));
    }

    public static void sendConfigMessage(Player player, String key) {
        send(player, get(key));
    }

    public static Component color(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    /** The same text with § codes, for plain-string senders such as the console. */
    public static String colorLegacy(String text) {
        return LegacyComponentSerializer.legacySection().serialize(color(text));
    }
}
