// Stand-in for the host (Sodium): a mutable quad of four vertex positions. It is Fabric's
// QuadEmitter too, as in Sodium, and keeps the positions of each quad emitted so they can be read.
package net.caffeinemc.mods.sodium.client.render.model;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;

public class MutableQuadViewImpl implements QuadEmitter {
    /**
     * Only positions are held here, while Fabric's quad also carries colour, texture coordinates,
     * normals and light.
     */
    private final float[] positions = new float[12];
    /** Each emitted quad as x, y, z of its four vertices. */
    public final List<float[]> emitted = new ArrayList<>();

    /** Coordinate 0 is x, 1 is y and 2 is z. */
    public float posByIndex(int vertexIndex, int coordinate) {
        return positions[vertexIndex * 3 + coordinate];
    }

    public void setPos(int vertexIndex, float x, float y, float z) {
        positions[vertexIndex * 3] = x;
        positions[vertexIndex * 3 + 1] = y;
        positions[vertexIndex * 3 + 2] = z;
    }

    @Override
    public float x(int vertexIndex) {
        return posByIndex(vertexIndex, 0);
    }

    @Override
    public float y(int vertexIndex) {
        return posByIndex(vertexIndex, 1);
    }

    @Override
    public float z(int vertexIndex) {
        return posByIndex(vertexIndex, 2);
    }

    @Override
    public MutableQuadViewImpl pos(int vertexIndex, float x, float y, float z) {
        setPos(vertexIndex, x, y, z);
        return this;
    }

    @Override
    public MutableQuadViewImpl emit() {
        emitted.add(positions.clone());
        return this;
    }
}
