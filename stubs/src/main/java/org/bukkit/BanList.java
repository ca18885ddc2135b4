// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit;

import java.util.Date;

public interface BanList {
    enum Type { NAME }

    BanEntry addBan(String target, String reason, Date expires, String source);
}
