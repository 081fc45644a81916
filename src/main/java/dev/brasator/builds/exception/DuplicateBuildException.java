package dev.brasator.builds.exception;

import java.util.UUID;

import lombok.Getter;

/**
 * Thrown when a claim is attempted on a build that is already in
 * {@code USED} status in the database.
 */
public class DuplicateBuildException extends Exception {

    @Getter
    private final UUID buildId;

    public DuplicateBuildException(UUID buildId) {
        // claimBuild throws this only after rolling back, so the row keeps its earlier placement
        // data.
        super("Build " + buildId + " has already been used. Duplicate use attempt detected.");
        this.buildId = buildId;
    }
}
