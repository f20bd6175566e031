/** Stand-in for Minecraft's ItemStack (not the real program): an item, a count and an optional tag holding the custom name. */
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** The item, or null for an empty stack. */
    public Item m_41720_() {
        // Empty stacks give null here, where Minecraft returns the air item.
        return m_41619_() ? null : item;
    }

    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41774_(int amount) {
        this.count -= amount;
    }

    public void m_41769_(int amount) {
        this.count += amount;
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.copy();
        return copy;
    }

    /** Takes up to amount off this stack into a new one. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack split = m_41777_();
        split.m_41764_(taken);
        m_41774_(taken);
        return split;
    }

    public int m_41741_() {
        return item == null ? 64 : item.maxStackSize;
    }

    public boolean m_41788_() {
        return tag != null && tag.m_128469_("display").m_128441_("Name");
    }

    /** The custom name, else the item's translation key ("item.<ns>.<path>", or "block." for a block item). */
    public Component m_41786_() {
        if (m_41788_()) {
            return Component.m_237113_(tag.m_128469_("display").m_128461_("Name"));
        }
        ResourceLocation id = item == null ? null : ForgeRegistries.ITEMS.getKey(item);
        String kind = item instanceof BlockItem ? "block." : "item.";
        return Component.m_237115_(id == null ? "item.minecraft.air" : kind + id.m_135827_() + "." + id.m_135815_());
    }

    /** Stores the name's text under tag "display"/"Name". */
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().m_128469_("display");
        // Stores plain text, read back as a literal; Minecraft stores the name as a JSON text
        // component and parses it.
        display.m_128359_("Name", name.getString());
        tag.m_128365_("display", display);
        return this;
    }

    public void m_41787_() {
        if (tag == null || !tag.m_128441_("display")) {
            return;
        }
        CompoundTag display = tag.m_128469_("display");
        display.m_128473_("Name");
        if (display.isEmpty()) {
            tag.m_128473_("display");
        }
        if (tag.isEmpty()) {
            tag = null;
        }
    }

    /** Writes "id", "Count" and, when present, "tag" into target. */
    public CompoundTag save(CompoundTag target) {
        ResourceLocation id = item == null ? null : ForgeRegistries.ITEMS.getKey(item);
        target.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        // Count is written as an int here; Minecraft writes it as a byte.
        target.m_128405_("Count", m_41613_());
        if (tag != null) {
            target.m_128365_("tag", tag.copy());
        }
        return target;
    }

    /** Reads what save wrote; an unknown item gives EMPTY. */
    public static ItemStack of(CompoundTag saved) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(saved.m_128461_("id")));
        if (item == null) {
            return f_41583_;
        }
        // Count is read as an int to match save; Minecraft reads a byte.
        ItemStack stack = new ItemStack(item, saved.m_128451_("Count"));
        if (saved.m_128441_("tag")) {
            stack.tag = saved.m_128469_("tag").copy();
        }
        return stack;
    }

    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + (item == null ? "air" : item.getClass().getSimpleName());
    }
}
