// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

public class FileConfigurationOptions {
    private List<String> header = new ArrayList<>();

    public List<String> getHeader() { return header; }

    public FileConfigurationOptions setHeader(List<String> value) {
        this.header = value == null ? new ArrayList<>() : new ArrayList<>(value);
        return this;
    }
}
