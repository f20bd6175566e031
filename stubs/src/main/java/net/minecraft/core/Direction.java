/** Stand-in for Minecraft's Direction (not the real program): the six block faces with axis, steps and turns. */
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y, 0),
    UP(0, 1, 0, Axis.Y, 0),
    NORTH(0, 0, -1, Axis.Z, 180),
    SOUTH(0, 0, 1, Axis.Z, 0),
    WEST(-1, 0, 0, Axis.X, 90),
    EAST(1, 0, 0, Axis.X, 270);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;
    private final float yRot;

    Direction(int stepX, int stepY, int stepZ, Axis axis, float yRot) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
        this.yRot = yRot;
    }

    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Axis m_122434_() {
        return axis;
    }

    public int m_122429_() {
        return stepX;
    }

    public int m_122430_() {
        return stepY;
    }

    public int m_122431_() {
        return stepZ;
    }

    /**
     * Gives 0 for DOWN and UP, where Minecraft gives 270; the horizontal values match Minecraft's.
     */
    public float m_122435_() {
        return yRot;
    }

    /** Clockwise seen from above: NORTH, EAST, SOUTH, WEST. */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public enum Axis {
        X,
        Y,
        Z;

        public boolean m_122479_() {
            return this != Y;
        }
    }
}
