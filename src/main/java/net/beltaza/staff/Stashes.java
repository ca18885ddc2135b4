package net.beltaza.staff;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.beltaza.staff.lib.platform.Scheduler;
import net.beltaza.staff.lib.platform.Teleports;
import net.beltaza.staff.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The bait stashes of /spawnstash.
 *
 * A stash is a small room carved into natural ground near a player and
 * furnished with containers full of loot. Players who come near it, open it
 * or break into it are reported to the staff. Every detection is
 * event-driven.
 *
 * Every replaced block is written down first (the original block data next
 * to the coordinate), and /spawnstash remove puts every block back.
 */
final class Stashes implements CommandExecutor, TabCompleter, Listener {

    /** The two sizes a stash can be. Outer dimensions, width x height x depth. */
    enum Kind {

        STASH(3, 2, 3),
        BASE(5, 3, 5);

        final int w;
        final int h;
        final int d;

        Kind(int w, int h, int d) {

            this.w = w;
            this.h = h;
            this.d = d;
        }

        String word() {

            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** What counts as a place a stash may be built into: untouched ground. */
    private static final Set<Material> NATURAL = naturals();

    private static Set<Material> naturals() {

        Set<Material> materials = new HashSet<>();

        for (String name : new String[]{

                "STONE", "DEEPSLATE", "TUFF", "GRANITE", "DIORITE", "ANDESITE",
                "CALCITE", "DIRT", "COARSE_DIRT", "ROOTED_DIRT", "GRAVEL",
                "CLAY", "SMOOTH_BASALT", "SANDSTONE", "RED_SANDSTONE",
                "TERRACOTTA", "DRIPSTONE_BLOCK", "NETHERRACK", "BASALT",
                "BLACKSTONE", "SOUL_SOIL", "END_STONE",
                "COAL_ORE", "DEEPSLATE_COAL_ORE", "IRON_ORE", "DEEPSLATE_IRON_ORE",
                "COPPER_ORE", "DEEPSLATE_COPPER_ORE", "GOLD_ORE", "DEEPSLATE_GOLD_ORE",
                "REDSTONE_ORE", "DEEPSLATE_REDSTONE_ORE", "LAPIS_ORE",
                "DEEPSLATE_LAPIS_ORE", "EMERALD_ORE", "DEEPSLATE_EMERALD_ORE",
                "DIAMOND_ORE", "DEEPSLATE_DIAMOND_ORE", "NETHER_GOLD_ORE",
                "NETHER_QUARTZ_ORE"}) {

            Material m = Material.getMaterial(name);

            if (m != null) {

                materials.add(m);
            }
        }

        return materials;
    }

    /**
     * The question 'is this chunk mine to edit' exists as a Folia API only,
     * so it is looked up by reflection. Null where the method is missing.
     */
    private static final Method OWNED = findOwned();

    private static Method findOwned() {

        try {

            return Bukkit.class.getMethod("isOwnedByCurrentRegion", World.class, int.class, int.class);

        } catch (NoSuchMethodException notFolia) {

            return null;
        }
    }

    /** The shell around the room: it has to be natural ground too. */
    static final int MARGIN = 2;

    /** Tries to find a place before giving up ('stash-no-spot'). */
    private static final int ATTEMPTS = 80;

    /** A placed stash. Everything needed to revert it lives here. */
    static final class Stash {

        final int id;
        final Kind kind;

        /** The position is kept by world and corner, never as a Location. */
        final UUID worldId;
        final String worldName;
        final int x;
        final int y;
        final int z;

        final String by;
        final String near;
        final long created;

        /** 'x,y,z|blockdata' of every block that was there before - for the revert. */
        final List<String> original;

        /** 'x,y,z' of the placed blocks that count as opening the stash when clicked. */
        final Set<String> interactive;

        /** Who found it, as 'uuid:signal' and as player names. */
        final Set<String> found = ConcurrentHashMap.newKeySet();
        final Set<String> finders = ConcurrentHashMap.newKeySet();

        Stash(int id, Kind kind, UUID worldId, String worldName, int x, int y, int z,
                String by, String near, long created, List<String> original, Set<String> interactive) {

            this.id = id;
            this.kind = kind;
            this.worldId = worldId;
            this.worldName = worldName;
            this.x = x;
            this.y = y;
            this.z = z;
            this.by = by;
            this.near = near;
            this.created = created;
            this.original = original;
            this.interactive = interactive;
        }

        double cx() {

            return this.x + this.kind.w / 2.0;
        }

        double cy() {

            return this.y + this.kind.h / 2.0;
        }

        double cz() {

            return this.z + this.kind.d / 2.0;
        }

        /** Whether a block lies in the room or in its shell. */
        boolean inShell(int bx, int by, int bz) {

            return bx >= this.x - MARGIN && bx < this.x + this.kind.w + MARGIN
                    && by >= this.y - MARGIN && by < this.y + this.kind.h + MARGIN
                    && bz >= this.z - MARGIN && bz < this.z + this.kind.d + MARGIN;
        }

        /** The block coordinates of the middle of the floor. */
        int floorX() {

            return this.x + this.kind.w / 2;
        }

        int floorZ() {

            return this.z + this.kind.d / 2;
        }
    }

    private final StaffPlugin plugin;
    private final File file;

    /** id -> stash. */
    private final Map<Integer, Stash> stashes = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    Stashes(StaffPlugin plugin) {

        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "stashes.yml");
        load();
    }

    // --------------------------------------------------------------------------------------
    // Command
    // --------------------------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {

        Settings settings = this.plugin.settings();

        if (!settings.stashEnabled) {

            this.plugin.tell(sender, "feature-disabled");
            return true;
        }

        if (!this.plugin.require(sender, settings.permSpawnstash)) {

            return true;
        }

        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {

            case "list" -> {

                list(sender);
                return true;
            }

            case "remove" -> {

                if (args.length < 2) {

                    this.plugin.tell(sender, "usage-spawnstash");
                    return true;
                }

                remove(sender, args[1]);
                return true;
            }

            case "tp" -> {

                if (!(sender instanceof Player player)) {

                    this.plugin.tell(sender, "only-players");
                    return true;
                }

                if (args.length < 2) {

                    this.plugin.tell(sender, "usage-spawnstash");
                    return true;
                }

                teleport(player, args[1]);
                return true;
            }

            default -> {
            }
        }

        // Placing: an optional kind (stash/base, random otherwise), then an optional target player.
        Kind kind = null;
        int argIndex = 0;

        if (sub.equals("stash") || sub.equals("base")) {

            kind = sub.equals("stash") ? Kind.STASH : Kind.BASE;
            argIndex = 1;
        }

        Player target;

        if (args.length > argIndex) {

            target = this.plugin.online(sender, args[argIndex]);

            if (target == null) {

                return true;
            }

        } else if (sender instanceof Player player) {

            target = player;

        } else {

            // Console without player argument: there is no center for the random spot.
            this.plugin.tell(sender, "usage-spawnstash");
            return true;
        }

        if (kind == null) {

            kind = ThreadLocalRandom.current().nextBoolean() ? Kind.STASH : Kind.BASE;
        }

        place(sender, kind, target);
        return true;
    }

    private int active() {

        return this.stashes.size();
    }

    // --------------------------------------------------------------------------------------
    // Placement
    // --------------------------------------------------------------------------------------

    /** Searches a place near the target and builds the stash there. On Folia the world work runs on the target's region thread. */
    private void place(CommandSender sender, Kind kind, Player target) {

        Settings settings = this.plugin.settings();

        if (active() >= settings.stashMaxActive) {

            this.plugin.tell(sender, "stash-too-many",
                    Map.of("max", String.valueOf(settings.stashMaxActive)));
            this.plugin.cueIfPlayer(sender, "deny");
            return;
        }

        // Names are read here, because they have to appear in the reply and in the log.
        String by = this.plugin.nameOf(sender);
        String near = target.getName();

        Runnable work = () -> {

            if (!target.isOnline()) {

                reply(sender, "not-online", Map.of("player", near), "deny");
                return;
            }

            Location at = target.getLocation();
            World world = at.getWorld();
            int[] cell = world == null ? null : findSpot(world, at.getBlockX(), at.getBlockZ(), kind, settings);

            if (cell == null) {

                reply(sender, "stash-no-spot", Map.of("player", near), "deny");
                return;
            }

            Stash stash = build(world, cell, kind, settings, by, near);
            this.stashes.put(stash.id, stash);
            saveLater();

            Map<String, String> info = values(stash, near);
            this.plugin.getLogger().info("Stash #" + stash.id + " (" + kind.word() + ") placed by "
                    + by + " near " + near + " at " + stash.worldName + " "
                    + stash.floorX() + " " + stash.y + " " + stash.floorZ() + ".");

            reply(sender, "stash-placed", info, "click");
        };

        if (Scheduler.folia()) {

            // Everything world-related runs on the target's region thread.
            Scheduler.atEntity(this.plugin, target, work);

        } else {

            work.run();
        }
    }

    /**
     * Searches a place around the target, in the configured distance ring,
     * deep enough underground, inside the Y band, with room and shell made of
     * natural ground, and only in chunks that are loaded and owned.
     *
     * @return the anchor corner, or null if nothing worked out
     */
    private int[] findSpot(World world, int x, int z, Kind kind, Settings settings) {

        ThreadLocalRandom random = ThreadLocalRandom.current();
        int minHeight = world.getMinHeight();

        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {

            double angle = random.nextDouble(Math.PI * 2.0);
            int distance = settings.stashMinDistance
                    + random.nextInt(Math.max(1, settings.stashMaxDistance - settings.stashMinDistance + 1));

            int cx = x + (int) Math.round(Math.cos(angle) * distance);
            int cz = z + (int) Math.round(Math.sin(angle) * distance);

            // Anchor corner so that the floor middle lands on the rolled spot.
            int ax = cx - kind.w / 2;
            int az = cz - kind.d / 2;

            int ox = ax - MARGIN;            // outer dimensions
            int oz = az - MARGIN;
            int ow = kind.w + 2 * MARGIN;
            int od = kind.d + 2 * MARGIN;

            if (!ready(world, ox, oz, ox + ow - 1, oz + od - 1)) {

                continue;
            }

            // The lowest surface of the samples: the room has to lie at least minDepth below it.
            int ground = Integer.MAX_VALUE;

            for (int[] sample : new int[][]{{ox, oz}, {ox, oz + od - 1}, {ox + ow - 1, oz}, {ox + ow - 1, oz + od - 1}, {cx, cz}}) {

                ground = Math.min(ground, world.getHighestBlockYAt(sample[0], sample[1]));
            }

            int yTop = Math.min(ground - settings.stashMinDepth, settings.stashYMax) - (kind.h - 1) - MARGIN;
            int yBottom = Math.max(minHeight + 1 + MARGIN, settings.stashYMin);

            if (yTop < yBottom) {

                continue;       // no room between the surface and the Y band.
            }

            int ay = yBottom + random.nextInt(yTop - yBottom + 1);

            if (natural(world, ox, ay - MARGIN, oz, ox + ow - 1, ay + kind.h - 1 + MARGIN, oz + od - 1)) {

                return new int[]{ax, ay, az};
            }
        }

        return null;
    }

    /** The chunks under the area have to be loaded and owned by the current region. */
    private static boolean ready(World world, int minX, int minZ, int maxX, int maxZ) {

        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {

            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {

                if (!world.isChunkLoaded(cx, cz) || !owned(world, cx, cz)) {

                    return false;
                }
            }
        }

        return true;
    }

    private static boolean owned(World world, int cx, int cz) {

        if (OWNED != null && Scheduler.folia()) {

            try {

                return (Boolean) OWNED.invoke(null, world, cx, cz);

            } catch (ReflectiveOperationException | RuntimeException failure) {

                return false;
            }
        }

        // Paper/Spigot: a single owner, everything is mine.
        return true;
    }

    private static boolean natural(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        for (int bx = minX; bx <= maxX; bx++) {

            for (int by = minY; by <= maxY; by++) {

                for (int bz = minZ; bz <= maxZ; bz++) {

                    if (!NATURAL.contains(world.getBlockAt(bx, by, bz).getType())) {

                        return false;
                    }
                }
            }
        }

        return true;
    }

    /** Carves the room, writes the original down and furnishes it. */
    private Stash build(World world, int[] anchor, Kind kind, Settings settings, String by, String near) {

        int x = anchor[0];
        int y = anchor[1];
        int z = anchor[2];

        // The original first, then the hole.
        List<String> original = new ArrayList<>();

        for (int bx = x; bx < x + kind.w; bx++) {

            for (int yy = y; yy < y + kind.h; yy++) {

                for (int bz = z; bz < z + kind.d; bz++) {

                    Block block = world.getBlockAt(bx, yy, bz);

                    original.add(bx + "," + yy + "," + bz + "|" + block.getBlockData().getAsString());
                    block.setType(Material.AIR, false);
                }
            }
        }

        // The interior blocks, by offset from the anchor corner.
        Map<int[], Material> interior = new LinkedHashMap<>();

        if (kind == Kind.STASH) {

            interior.put(new int[]{0, 0, 0}, Material.CHEST);
            interior.put(new int[]{2, 0, 2}, Material.CHEST);
            interior.put(new int[]{2, 0, 0}, Material.SHULKER_BOX);

        } else {

            interior.put(new int[]{0, 0, 0}, Material.CHEST);
            interior.put(new int[]{4, 0, 0}, Material.CHEST);
            interior.put(new int[]{0, 0, 4}, Material.CHEST);
            interior.put(new int[]{4, 0, 4}, Material.BARREL);
            interior.put(new int[]{4, 0, 2}, Material.SHULKER_BOX);
            interior.put(new int[]{2, 0, 0}, Material.CRAFTING_TABLE);
            interior.put(new int[]{2, 0, 4}, Material.FURNACE);
            interior.put(new int[]{2, 0, 2}, Material.TORCH);
        }

        Set<String> interactive = ConcurrentHashMap.newKeySet();

        for (Map.Entry<int[], Material> put : interior.entrySet()) {

            int bx = x + put.getKey()[0];
            int yy = y + put.getKey()[1];
            int bz = z + put.getKey()[2];

            Block block = world.getBlockAt(bx, yy, bz);
            block.setType(put.getValue(), false);

            // Torches are light, not loot: not 'open'-exposing.
            if (put.getValue() != Material.TORCH) {

                interactive.add(bx + "," + yy + "," + bz);
            }

            if (block.getState() instanceof Container container) {

                fill(container.getInventory(), settings);
            }
        }

        return new Stash(this.nextId.getAndIncrement(), kind, world.getUID(), world.getName(),
                x, y, z, by, near, System.currentTimeMillis(), original, interactive);
    }

    /** Puts a random number of loot stacks from the configured list into free slots. */
    private static void fill(Inventory inventory, Settings settings) {

        if (settings.stashLoot.isEmpty()) {

            return;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        int items = settings.stashItemsMin + random.nextInt(
                Math.max(1, settings.stashItemsMax - settings.stashItemsMin + 1));

        for (int i = 0; i < items; i++) {

            Settings.Loot roll = settings.stashLoot.get(random.nextInt(settings.stashLoot.size()));
            int amount = roll.min() + random.nextInt(Math.max(1, roll.max() - roll.min() + 1));

            amount = Math.max(1, Math.min(amount, roll.material().getMaxStackSize()));

            // From a random slot onward to the next free one; a full container simply ends up leaner.
            int slot = random.nextInt(inventory.getSize());

            for (int tries = 0; tries < inventory.getSize() && inventory.getItem(slot) != null; tries++) {

                slot = (slot + 1) % inventory.getSize();
            }

            if (inventory.getItem(slot) == null) {

                inventory.setItem(slot, new ItemStack(roll.material(), amount));
            }
        }
    }

    // --------------------------------------------------------------------------------------
    // List / revert
    // --------------------------------------------------------------------------------------

    private void list(CommandSender sender) {

        if (this.stashes.isEmpty()) {

            this.plugin.tell(sender, "stash-none");
            return;
        }

        this.plugin.tell(sender, "stash-list-header", Map.of("count", String.valueOf(this.stashes.size())));

        this.stashes.values().stream().sorted((a, b) -> Integer.compare(a.id, b.id)).forEach(stash -> {

            Map<String, String> info = values(stash, stash.near);

            info.put("time", this.plugin.reports().time(stash.created));
            info.put("finds", stash.finders.isEmpty() ? "-" : String.join(", ", stash.finders));

            this.plugin.tell(sender, "stash-list-line", info);
        });
    }

    private Stash byId(CommandSender sender, String raw) {

        String text = raw.startsWith("#") ? raw.substring(1) : raw;
        Stash stash = null;

        try {

            stash = this.stashes.get(Integer.parseInt(text));

        } catch (NumberFormatException notANumber) {

            // falls through to the unknown-message.
        }

        if (stash == null) {

            this.plugin.tell(sender, "stash-unknown", Map.of("id", text));
            this.plugin.cueIfPlayer(sender, "deny");
        }

        return stash;
    }

    private void teleport(Player sender, String raw) {

        Stash stash = byId(sender, raw);

        if (stash == null) {

            return;
        }

        World world = Bukkit.getWorld(stash.worldId);

        if (world == null) {

            this.plugin.tell(sender, "stash-unknown", Map.of("id", String.valueOf(stash.id)));
            return;
        }

        Location to = new Location(world, stash.floorX() + 0.5, stash.y, stash.floorZ() + 0.5,
                sender.getLocation().getYaw(), sender.getLocation().getPitch());

        Teleports.nach(this.plugin, sender, to, ok -> {
            if (!ok) {
                this.plugin.tellLater(sender, "teleport-failed", Map.of("player", "#" + stash.id), "deny");
            }
        });
    }

    private void remove(CommandSender sender, String raw) {

        List<Stash> victims = new ArrayList<>();

        if (raw.equalsIgnoreCase("all")) {

            victims.addAll(this.stashes.values());

            if (victims.isEmpty()) {

                this.plugin.tell(sender, "stash-none");
                return;
            }

        } else {

            Stash stash = byId(sender, raw);

            if (stash == null) {

                return;
            }

            victims.add(stash);
        }

        for (Stash victim : victims) {

            this.stashes.remove(victim.id);
            restoreLater(victim);
        }

        saveLater();

        if (victims.size() == 1) {

            this.plugin.tell(sender, "stash-removed", Map.of("id", String.valueOf(victims.get(0).id)));

        } else {

            this.plugin.tell(sender, "stash-removed-all", Map.of("count", String.valueOf(victims.size())));
        }
    }

    /** Puts the blocks back - on Folia on the region thread of the stash. */
    private void restoreLater(Stash stash) {

        World world = Bukkit.getWorld(stash.worldId);

        if (world == null) {

            // The world is not loaded: the blocks cannot be reverted.
            this.plugin.getLogger().warning("Stash #" + stash.id + ": world " + stash.worldName
                    + " is not loaded - its blocks stay as they are.");
            return;
        }

        Location anchor = new Location(world, stash.x, stash.y, stash.z);
        Runnable work = () -> restore(world, stash);

        if (Scheduler.folia()) {

            Scheduler.atLocation(this.plugin, anchor, work);

        } else {

            work.run();
        }
    }

    private void restore(World world, Stash stash) {

        // Contents first, so replacing the containers drops nothing.
        for (String key : stash.interactive) {

            String[] part = key.split(",");

            try {

                BlockState state = world.getBlockAt(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2])).getState();

                if (state instanceof Container container) {

                    container.getInventory().clear();
                }

            } catch (RuntimeException failure) {

                this.plugin.getLogger().warning("Stash #" + stash.id + ": could not empty " + key + ": " + failure.getMessage());
            }
        }

        int restored = 0;
        String firstProblem = null;

        for (String entry : stash.original) {

            int cut = entry.indexOf('|');
            String coords = entry.substring(0, cut);
            String data = entry.substring(cut + 1);

            try {

                String[] part = coords.split(",");
                Block block = world.getBlockAt(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2]));

                block.setBlockData(Bukkit.createBlockData(data), false);
                restored++;

            } catch (RuntimeException failure) {

                // Skip the block, report only the first failure.
                if (firstProblem == null) {

                    firstProblem = entry + ": " + failure.getMessage();
                }
            }
        }

        if (firstProblem != null) {

            this.plugin.getLogger().warning("Stash #" + stash.id + ": "
                    + (stash.original.size() - restored) + " block(s) could not be restored, first: " + firstProblem);
        }

        this.plugin.getLogger().info("Stash #" + stash.id + " removed, " + restored + " blocks restored.");
    }

    // --------------------------------------------------------------------------------------
    // Events
    // --------------------------------------------------------------------------------------

    /** Spectators, staff with the spawnstash permission and vanished players never raise the alarm. */
    private boolean exempt(Player player, Settings settings) {

        if (player.getGameMode() == GameMode.SPECTATOR) {

            return true;
        }

        if (!settings.permSpawnstash.isEmpty() && player.hasPermission(settings.permSpawnstash)) {

            return true;
        }

        return this.plugin.vanish().vanished(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {

        if (this.stashes.isEmpty() || event.getTo() == null) {

            return;
        }

        // Head turns are not movement.
        Location from = event.getFrom();
        Location to = event.getTo();

        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) {

            return;
        }

        near(event.getPlayer(), to);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {

        if (this.stashes.isEmpty() || event.getTo() == null) {

            return;
        }

        near(event.getPlayer(), event.getTo());
    }

    /** Shared near-check: one spherical distance per stash in the player's world. */
    private void near(Player player, Location at) {

        Settings settings = this.plugin.settings();

        if (!settings.stashEnabled || at.getWorld() == null) {

            return;
        }

        UUID world = at.getWorld().getUID();
        double radiusSquared = (double) settings.stashNotifyRadius * settings.stashNotifyRadius;

        for (Stash stash : this.stashes.values()) {

            if (!stash.worldId.equals(world)) {

                continue;
            }

            double dx = at.getX() - stash.cx();
            double dy = at.getY() - stash.cy();
            double dz = at.getZ() - stash.cz();
            double distanceSquared = dx * dx + dy * dy + dz * dz;

            if (distanceSquared > radiusSquared) {

                continue;
            }

            if (exempt(player, settings)) {

                return;
            }

            Map<String, String> info = values(stash, player.getName());

            info.put("distance", String.valueOf((int) Math.round(Math.sqrt(distanceSquared))));
            trigger(stash, player, "near", "stash-near", info);
        }
    }

    /** A player right-clicked an interactive block of a stash - that is 'open'. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {

        if (this.stashes.isEmpty() || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getClickedBlock() == null) {

            return;
        }

        Block block = event.getClickedBlock();
        String key = block.getX() + "," + block.getY() + "," + block.getZ();
        UUID world = block.getWorld().getUID();

        for (Stash stash : this.stashes.values()) {

            if (!stash.worldId.equals(world) || !stash.interactive.contains(key)) {

                continue;
            }

            Settings settings = this.plugin.settings();

            if (settings.stashEnabled && !exempt(event.getPlayer(), settings)) {

                trigger(stash, event.getPlayer(), "open", "stash-opened", values(stash, event.getPlayer().getName()));
            }

            return;
        }
    }

    /** A block broken inside a stash or its shell - that is 'break'. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {

        if (this.stashes.isEmpty()) {

            return;
        }

        Block block = event.getBlock();
        UUID world = block.getWorld().getUID();

        for (Stash stash : this.stashes.values()) {

            if (!stash.worldId.equals(world) || !stash.inShell(block.getX(), block.getY(), block.getZ())) {

                continue;
            }

            Settings settings = this.plugin.settings();

            if (settings.stashEnabled && !exempt(event.getPlayer(), settings)) {

                trigger(stash, event.getPlayer(), "break", "stash-broke", values(stash, event.getPlayer().getName()));
            }

            return;
        }
    }

    /** Alerts the staff once per player and signal (near, open, break). */
    private void trigger(Stash stash, Player player, String signal, String message, Map<String, String> info) {

        if (!stash.found.add(player.getUniqueId() + ":" + signal)) {

            return;
        }

        stash.finders.add(player.getName());
        saveLater();

        Settings settings = this.plugin.settings();
        String click = settings.stashClick.isEmpty() ? "" : Text.apply(settings.stashClick, info);

        this.plugin.alertStaff(message, info, click, player.getUniqueId(), "", "");
    }

    /** The values for the message keys. */
    private Map<String, String> values(Stash stash, String player) {

        Settings settings = this.plugin.settings();
        Map<String, String> values = new HashMap<>();

        values.put("id", String.valueOf(stash.id));
        values.put("kind", stash.kind == Kind.STASH ? settings.stashWordStash : settings.stashWordBase);
        values.put("world", stash.worldName);
        values.put("x", String.valueOf(stash.floorX()));
        values.put("y", String.valueOf(stash.y));
        values.put("z", String.valueOf(stash.floorZ()));
        values.put("player", player == null ? "" : player);
        values.put("near", stash.near);
        values.put("staff", stash.by);

        return values;
    }

    /**
     * Reply to the spawning sender. On Folia a player sender is told through
     * tellLater, since this may run on another region's thread.
     */
    private void reply(CommandSender sender, String key, Map<String, String> values, String sound) {

        if (Scheduler.folia() && sender instanceof Player player) {

            this.plugin.tellLater(player, key, values, sound);

        } else {

            this.plugin.tell(sender, key, values);
            this.plugin.cueIfPlayer(sender, sound);
        }
    }

    // --------------------------------------------------------------------------------------
    // Persistence - the original block data is what makes /spawnstash remove possible at all.
    // --------------------------------------------------------------------------------------

    private void load() {

        if (!this.file.isFile()) {

            return;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(this.file);

        this.nextId.set(Math.max(1, yaml.getInt("next-id", 1)));

        ConfigurationSection root = yaml.getConfigurationSection("stashes");

        if (root == null) {

            return;
        }

        for (String key : root.getKeys(false)) {

            ConfigurationSection section = root.getConfigurationSection(key);

            try {

                Stash stash = new Stash(
                        Integer.parseInt(key),
                        Kind.valueOf(section.getString("kind", "stash").toUpperCase(Locale.ROOT)),
                        UUID.fromString(section.getString("world", "")),
                        section.getString("world-name", "?"),
                        section.getInt("x"), section.getInt("y"), section.getInt("z"),
                        section.getString("by", "?"), section.getString("near", "?"),
                        section.getLong("created"),
                        List.copyOf(section.getStringList("original")),
                        ConcurrentHashMap.newKeySet());

                stash.interactive.addAll(section.getStringList("interactive"));
                stash.found.addAll(section.getStringList("found"));
                stash.finders.addAll(section.getStringList("finders"));

                this.stashes.put(stash.id, stash);
                this.nextId.set(Math.max(this.nextId.get(), stash.id + 1));

            } catch (RuntimeException broken) {

                // A damaged entry must not take the rest with it - but it is logged.
                this.plugin.getLogger().warning("stashes.yml: stash " + key + " is unreadable and skipped: " + broken);
            }
        }
    }

    private void saveLater() {

        Scheduler.async(this.plugin, this::save);
    }

    synchronized void save() {

        YamlConfiguration yaml = new YamlConfiguration();

        yaml.options().setHeader(List.of(
                "SKStaff - the bait stashes of /spawnstash. Written by the plugin.",
                "original: every block the stash replaced, so /spawnstash remove can put it back.",
                "Do not edit while the server runs."));

        yaml.set("next-id", this.nextId.get());

        for (Stash stash : this.stashes.values()) {

            String path = "stashes." + stash.id + ".";

            yaml.set(path + "kind", stash.kind.word());
            yaml.set(path + "world", stash.worldId.toString());
            yaml.set(path + "world-name", stash.worldName);
            yaml.set(path + "x", stash.x);
            yaml.set(path + "y", stash.y);
            yaml.set(path + "z", stash.z);
            yaml.set(path + "by", stash.by);
            yaml.set(path + "near", stash.near);
            yaml.set(path + "created", stash.created);
            yaml.set(path + "interactive", new ArrayList<>(stash.interactive));
            yaml.set(path + "found", new ArrayList<>(stash.found));
            yaml.set(path + "finders", new ArrayList<>(stash.finders));
            yaml.set(path + "original", stash.original);
        }

        try {

            if (!this.plugin.getDataFolder().isDirectory()) {

                this.plugin.getDataFolder().mkdirs();
            }

            yaml.save(this.file);

        } catch (IOException failure) {

            this.plugin.getLogger().warning("Could not write stashes.yml: " + failure.getMessage());
        }
    }

    // --------------------------------------------------------------------------------------
    // Tab
    // --------------------------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {

        Settings settings = this.plugin.settings();

        if (!settings.stashEnabled || !this.plugin.has(sender, settings.permSpawnstash)) {

            return List.of();
        }

        List<String> out = new ArrayList<>();
        String lead = args[args.length - 1].toLowerCase(Locale.ROOT);

        if (args.length == 1) {

            for (String sub : new String[]{"stash", "base", "list", "tp", "remove"}) {

                if (sub.startsWith(lead)) {

                    out.add(sub);
                }
            }

            // A player name as first argument places a stash near that player.
            out.addAll(this.plugin.completePlayers(sender, args[0]));

        } else if (args.length == 2 && (args[0].equalsIgnoreCase("tp") || args[0].equalsIgnoreCase("remove"))) {

            if (args[0].equalsIgnoreCase("remove") && "all".startsWith(lead)) {

                out.add("all");
            }

            for (Integer id : this.stashes.keySet()) {

                if (String.valueOf(id).startsWith(lead)) {

                    out.add(String.valueOf(id));
                }
            }

        } else if (args.length == 2 && (args[0].equalsIgnoreCase("stash") || args[0].equalsIgnoreCase("base"))) {

            out.addAll(this.plugin.completePlayers(sender, args[1]));
        }

        return out;
    }
}
