// Stand-in for the Paper server API: an entity that only shows something. Nothing is drawn here.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

public class Display extends Entity {

    public Display(Location location) { super(location); }

    public void setTransformation(Transformation transformation) {}

    public void setViewRange(float range) {}

    public void setBrightness(Brightness brightness) {}

    public record Brightness(int blockLight, int skyLight) {}
}
