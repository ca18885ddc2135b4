// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Uses the handler list of {@link EntityDamageEvent}, like the real one. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
