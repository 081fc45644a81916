package dev.brasator.builds.model;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One build item given to a player, as a row of {@code build_instances}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BuildInstance {
    private UUID id;
    private String templateId;
    private UUID ownerUuid;
    private BuildType buildType;
    private BuildStatus status;
    private OffsetDateTime createdAt;
    /**
     * Placement data stays null until the build has been claimed.
     */
    private OffsetDateTime usedAt;
    private String worldName;
    private Integer placeX;
    private Integer placeY;
    private Integer placeZ;

    public boolean isUsed() {
        return status == BuildStatus.USED;
    }
}
