// Stand-in for the host (Fabric API): a quad whose four vertex positions can be read and set.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface MutableQuadView {
    float x(int vertexIndex);

    float y(int vertexIndex);

    float z(int vertexIndex);

    MutableQuadView pos(int vertexIndex, float x, float y, float z);
}
