package effects;

import graphics.MeshBuffer;

/**
 * The texture a sprite is drawn with.
 */
public final class ParticleSourceAdapter
{
	public final MeshBuffer texture;

	public ParticleSourceAdapter(MeshBuffer texture)
	{
		this.texture = texture;
	}
}
