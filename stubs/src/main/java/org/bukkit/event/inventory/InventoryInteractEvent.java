// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private boolean cancel;

    public InventoryInteractEvent(InventoryView transaction) { super(transaction); }
    public HumanEntity getWhoClicked() { return getView().getPlayer(); }
    /**
     * Cancellation is a plain flag here, while Bukkit keeps it as the event's Result and reports
     * cancelled for DENY.
     */
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean toCancel) { cancel = toCancel; }
}
