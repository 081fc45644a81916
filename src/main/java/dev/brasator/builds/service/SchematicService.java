/*
 * Turns a box of world blocks into a list of relative block records, writes that list as a text
 * file with one space-separated line per block, and parses it back. captureArea reads live blocks.
 * saveSchematic and loadSchematic touch only the filesystem. All file access goes through
 * file(id), so one id always maps to the same path under the directory set in the constructor.
 */
package dev.brasator.builds.service;

import dev.brasator.builds.exception.SchematicNotFoundException;
import dev.brasator.builds.model.SchematicBlock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Captures boxes of blocks and keeps them as {@code <id>.schem} files under the schematics folder,
 * one block a line: {@code relX relY relZ material blockData}.
 */
public final class SchematicService {

    private final Path directory;

    /**
     * A relative schematicsPath such as "schematics" lands inside the data folder. The directory
     * is not created here but on the first save.
     */
    public SchematicService(Path dataFolder, String schematicsPath) {
        this.directory = dataFolder.resolve(schematicsPath);
    }

    /**
     * Reads the box between the two corners on the main thread. Air is left out, and offsets are
     * from the box's minimum corner.
     */
    public List<SchematicBlock> captureArea(Location pos1, Location pos2) {
        World world = pos1.getWorld();
        // The minimum corner becomes offset 0 0 0. For corners (202,71,201) and (200,70,200) the
        // origin is (200,70,200), so stone at (202,70,201) is stored as 2 0 1.
        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        List<SchematicBlock> blocks = new ArrayList<>();
        // Upper bounds are inclusive, so corners that are equal on an axis still scan one layer.
        // The x, then y, then z order fixes the order of lines in the file.
        for (int x = minX; x <= Math.max(pos1.getBlockX(), pos2.getBlockX()); x++) {
            for (int y = minY; y <= Math.max(pos1.getBlockY(), pos2.getBlockY()); y++) {
                for (int z = minZ; z <= Math.max(pos1.getBlockZ(), pos2.getBlockZ()); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType().isAir()) continue;
                    // The material is stored as its enum name, such as STONE. The block data
                    // string keeps states such as facing=east.
                    blocks.add(new SchematicBlock(x - minX, y - minY, z - minZ,
                        block.getType().name(), block.getBlockData().getAsString()));
                }
            }
        }
        return blocks;
    }

    /** Writes or replaces the schematic file. */
    public void saveSchematic(String id, List<SchematicBlock> blocks) throws IOException {
        Files.createDirectories(directory);
        List<String> lines = new ArrayList<>();
        for (SchematicBlock b : blocks) {
            lines.add(b.getRelX() + " " + b.getRelY() + " " + b.getRelZ() + " "
                + b.getMaterialName() + " " + b.getBlockDataString());
        }
        // With no open options the file is created, or truncated and rewritten.
        Files.write(file(id), lines, StandardCharsets.UTF_8);
    }

    public List<SchematicBlock> loadSchematic(String id) throws IOException, SchematicNotFoundException {
        // A missing file is reported as SchematicNotFoundException instead of an I/O error.
        if (!schematicExists(id)) throw new SchematicNotFoundException(id);
        List<SchematicBlock> blocks = new ArrayList<>();
        for (String line : Files.readAllLines(file(id), StandardCharsets.UTF_8)) {
            // The limit of 5 keeps everything after the fourth space as block data. A line with
            // fewer fields, or with non-numeric offsets, throws a runtime exception.
            String[] f = line.split(" ", 5);
            blocks.add(new SchematicBlock(Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                Integer.parseInt(f[2]), f[3], f[4]));
        }
        return blocks;
    }

    public boolean schematicExists(String id) {
        // Only a regular file counts, so a directory with that name gives false.
        return Files.isRegularFile(file(id));
    }

    private Path file(String id) {
        return directory.resolve(id + ".schem");
    }
}
