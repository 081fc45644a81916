/*
 * Plain data row for one schematic block: its offset from a paste anchor, its material name and
 * its serialized block data.
 */
package dev.brasator.builds.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchematicBlock {
    private int relX;
    private int relY;
    private int relZ;
    private String materialName;
    private String blockDataString;
}
