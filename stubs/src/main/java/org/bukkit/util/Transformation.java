// Stand-in for the Paper server API: how a display entity is moved, turned and scaled.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public record Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale,
                             AxisAngle4f rightRotation) {}
