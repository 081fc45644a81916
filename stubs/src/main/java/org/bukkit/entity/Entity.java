// Stand-in for the Paper server API: a thing in a world. Nothing is drawn, so looks are not kept.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {

    private Location location;
    private boolean valid = true;

    public Entity(Location location) { this.location = location; }

    /** A copy: changing it does not move the entity. */
    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    public boolean isValid() { return valid; }

    public void remove() {
        valid = false;
        getWorld().getEntities().remove(this);
    }

    public void setGlowing(boolean glowing) {}

    public void setSilent(boolean silent) {}

    public void setPersistent(boolean persistent) {}
}
