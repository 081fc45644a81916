package dev.brasator.builds.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A structure that can be handed out: its schematic file plus the text shown on the build item.
 */
@Data
@Builder
public class BuildTemplate {
    private String id;
    private String displayName;
    /**
     * Schematic id, without the ".schem" extension.
     */
    private String schematicPath;
    private int level;
    private String permission;
    private List<String> lore;
    /**
     * Zero or less leaves the build item without custom model data.
     */
    private int customModelData;
}
