package dev.brasator.builds.exception;

import java.util.UUID;

import lombok.Getter;

/**
 * Thrown when a build UUID does not exist in the database.
 */
public class BuildNotFoundException extends Exception {

    @Getter
    private final UUID buildId;

    public BuildNotFoundException(UUID buildId) {
        // The UUID goes into the message and is also kept for callers through the getter.
        super("Build instance not found in database: " + buildId);
        this.buildId = buildId;
    }
}
