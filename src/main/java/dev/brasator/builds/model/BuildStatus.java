package dev.brasator.builds.model;

/**
 * A build is placed once: UNUSED until its claim succeeds, USED from then on.
 */
public enum BuildStatus {
    UNUSED,
    USED
}
