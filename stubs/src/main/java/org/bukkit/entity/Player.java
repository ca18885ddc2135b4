// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Declares only part of Bukkit's Player: setDisplayName is here but getDisplayName is not, so code
 * built on it cannot read display names back.
 */
public interface Player extends HumanEntity, OfflinePlayer {
    void setDisplayName(String name);
    String getPlayerListName();
    void setPlayerListName(String name);
    InetSocketAddress getAddress();
    void kickPlayer(String message);
    void chat(String msg);
    boolean performCommand(String command);
    boolean isSneaking();
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    void setSpectatorTarget(Entity entity);
    Entity getSpectatorTarget();
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void playSound(Location location, String sound, float volume, float pitch);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    void updateCommands();
    Spigot spigot();

    /** The BungeeCord chat component side of a player. */
    class Spigot {
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException("Not supported yet."); }
        public void sendMessage(ChatMessageType position, BaseComponent... components) { throw new UnsupportedOperationException("Not supported yet."); }
    }
}
