// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit;

import java.util.Date;

public interface BanList {
    enum Type { NAME, IP, PROFILE }

    BanEntry addBan(String target, String reason, Date expires, String source);
    boolean isBanned(String target);
}
