package dev.brasator.builds.exception;

import lombok.Getter;

/**
 * Thrown when a schematic file cannot be found.
 */
public class SchematicNotFoundException extends Exception {

    @Getter
    private final String schematicId;

    public SchematicNotFoundException(String schematicId) {
        // ".schem" is added only to the message; schematicId is kept without the extension.
        super("Schematic file not found: " + schematicId + ".schem");
        this.schematicId = schematicId;
    }
}
