/** Stand-in for CC: Tweaked's TurtleUpgradeModeller (not the real program): which model draws a turtle upgrade on each side. */
package dan200.computercraft.api.client.turtle;

import dan200.computercraft.api.turtle.AbstractTurtleUpgrade;
import dan200.computercraft.api.turtle.TurtleSide;

import net.minecraft.resources.ResourceLocation;

public interface TurtleUpgradeModeller<T extends AbstractTurtleUpgrade> {
    /** Host: the model for the upgrade on this side. */
    ResourceLocation getModel(TurtleSide side);

    static <T extends AbstractTurtleUpgrade> TurtleUpgradeModeller<T> sided(ResourceLocation left, ResourceLocation right) {
        return side -> side == TurtleSide.LEFT ? left : right;
    }
}
