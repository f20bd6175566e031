/** Stand-in for Mojang's PoseStack (not the real program): a stack of JOML pose and normal matrices. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** Push: a copy of the current pose goes on top. */
    public void m_85836_() {
        Pose last = m_85850_();
        poses.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    /** Pop. */
    public void m_85849_() {
        poses.removeLast();
    }

    public Pose m_85850_() {
        return poses.getLast();
    }

    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    public void m_252880_(float x, float y, float z) {
        m_85850_().pose.translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        Pose last = m_85850_();
        last.pose.scale(x, y, z);
        if (x == y && y == z) {
            // A uniform scale keeps normals, except that a negative one flips them.
            if (x < 0) {
                last.normal.scale(-1);
            }
        } else {
            last.normal.scale(1 / x, 1 / y, 1 / z);
        }
    }

    public void m_252781_(Quaternionf rotation) {
        Pose last = m_85850_();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return pose;
        }

        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
