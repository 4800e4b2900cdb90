// Stand-in for the host (Fabric API): a quad that is emitted to its output once it is built.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface QuadEmitter extends MutableQuadView {
    QuadEmitter emit();
}
