// Stand-in for the host (Sodium): the render material of a buffered quad, unused by the stand-in.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material;

public class Material {
}
