package net.beltaza.staff;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Converts items between their NBT form in player data and ItemStacks.
 *
 * On Paper the two reflective methods are used:
 *
 *   ItemStack#deserializeBytes(byte[])    -> ItemStack
 *   ItemStack#serializeAsBytes()          -> byte[]    (gzipped NBT)
 *
 * Without them, items can only be read at the server's own data version, by building
 * an "id[components]" item string; writing is not possible.
 */
final class OfflineItems {

    static final int EQUIPMENT_FORMAT = 4312;

    /**
     * Both are looked up once when the class loads, and are null where ItemStack lacks them.
     */
    private static final Method PAPER_READ = method("deserializeBytes", byte[].class);
    private static final Method PAPER_WRITE = method("serializeAsBytes");

    private OfflineItems() {}

    private static Method method(String name, Class<?>... params) {
        try {
            return ItemStack.class.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Whether both Paper serialization methods are available. */
    static boolean paper() {
        return PAPER_READ != null && PAPER_WRITE != null;
    }

    static int serverDataVersion() {
        return Bukkit.getUnsafe().getDataVersion();
    }

    /** Whether items stored with the given data version can be read on this server. */
    static boolean canRead(int dataVersion) {
        // Without Paper, only the server's own data version can be read.
        return paper() || dataVersion == serverDataVersion();
    }

    /** Reads an item. Without Paper only the server's own data version is supported. */
    static ItemStack read(Nbt.Compound tag, int dataVersion) throws Exception {
        if (PAPER_READ != null) {
            // The data version goes into the bytes on a new compound, so Paper can convert items
            // from older versions.
            Nbt.Compound stamped = new Nbt.Compound(tag);
            stamped.put("DataVersion", dataVersion);
            byte[] bytes = Nbt.writeGzip(new Nbt.Root("", stamped));
            // deserializeBytes is static, so there is no target object.
            return (ItemStack) invoke(PAPER_READ, null, new Object[] {bytes});
        }
        if (dataVersion != serverDataVersion()) {
            throw new IllegalStateException("data version " + dataVersion
                    + " needs Paper to be converted");
        }
        return fromSnbtItem(tag);
    }

    /** Builds the item from an "id[components]" string. */
    private static ItemStack fromSnbtItem(Nbt.Compound tag) throws IOException {
        String id = tag.string("id");
        if (id == null) throw new IOException("item without id");
        StringBuilder spec = new StringBuilder(id);

        Nbt.Compound components = tag.compound("components");
        // For id "x" with components a and "!b", the string is "x[a=<snbt of a>,!b]".
        if (components != null && !components.isEmpty()) {
            spec.append('[');
            boolean first = true;
            for (Map.Entry<String, ?> entry : components.entrySet()) {
                if (!first) spec.append(',');
                first = false;
                // A leading "!" marks a removed component and has no value.
                if (entry.getKey().startsWith("!")) spec.append(entry.getKey());
                else spec.append(entry.getKey()).append('=').append(Nbt.snbt(entry.getValue()));
            }
            spec.append(']');
        }
        ItemStack item = Bukkit.getItemFactory().createItemStack(spec.toString());
        // A missing count means 1; zero or negative counts are raised to 1.
        item.setAmount(Math.max(1, tag.integer("count", 1)));
        return item;
    }

    /** Serializes an item; only possible on Paper. */
    static Nbt.Compound write(ItemStack item) throws Exception {
        if (PAPER_WRITE == null) {
            throw new IllegalStateException("writing items needs Paper");
        }
        Object gzipped = invoke(PAPER_WRITE, item);
        Nbt.Compound root = Nbt.readGzip((byte[]) gzipped).value();
        // Items are stored without their own data version.
        root.remove("DataVersion");
        return root;
    }

    private static Object invoke(Method m, Object target, Object... args) throws Exception {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrow the method's own exception instead of the reflection wrapper.
            if (e.getCause() instanceof Exception ex) throw ex;
            throw e;
        }
    }
}
