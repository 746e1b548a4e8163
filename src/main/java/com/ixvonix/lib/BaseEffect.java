package com.ixvonix.lib;

import android.content.Context;

import com.torberio.liveemoji.model.EmojiShellInfo;

/**
 * Base class for effects.
 * To implement a new Effect, you need to extend this class.
 */
public abstract class BaseEffect {

	/**
	 * Shared with the caller by reference; setFrame does not copy it.
	 */
	protected RenderFrame frame;
	protected boolean enabled = true;
	/**
	 * Render groups of this effect: 2D layers drawn under the 3D models of each face, 2D layers
	 * drawn over them, the 3D models, and layers over the whole frame that do not follow a face.
	 */
	public final RenderGroup faceUnderlay = new RenderGroup();
	/**
	 * The four groups are final references, but their contents can still change.
	 */
	public final RenderGroup faceOverlay = new RenderGroup();
	public final RenderGroup faceModels = new RenderGroup();
	public final RenderGroup screenOverlay = new RenderGroup();
	public boolean dirty = false;
	public boolean initialized = false;
	public TextureFilter filterType = TextureFilter.BASIC_TEXTURE_FILTER;

	private EmojiShellInfo shellInfo;
	/**
	 * Faces needed before the face passes draw.
	 */
	public int requiredFaceCount = 1;
	public int maxFaces = 2;

	private String name;


	/**
	 * String resource id of this effect's title.
	 */
	abstract public int getTitleRes();
	
	/**
	 * Drawable resource id of this effect's icon in the mask list.
	 */
	abstract public int getIconRes();
	
	/**
	 * Subclasses with more than one pass override this.
	 */
	public int getPassCount() {
		return 1;
	}

	/**
	 * String resource id of the tip shown when this effect is chosen, or 0 for no tip.
	 */
	abstract public int getTipRes();
	
	/**
	 * Whether all files this effect loads exist.
	 */
	abstract public boolean hasFiles();
	
	/**
	 * Get the description about this Effect. 
	 */
	abstract public String getDescription();

	/**
	 * Deletes the files of this effect.
	 */
	abstract public void deleteFiles();

	/**
	 * Applies face data to the effect.
	 */
	public void applyFace(FaceData faceData, float mouthOffsetX, float mouthOffsetY, float aspect) {

	}

	/**
	 * The default init, applyFace and onFrame do nothing, so subclasses override only what they
	 * need.
	 */
	public void init(Context context, MediaConfig params) {
	}

	public void setFrame(RenderFrame frame) {
		this.frame = frame;
	}

	/**
	 * Only the name is cleared; all other state stays as it was.
	 */
	public void reset() {
		name = null;
	}

	/**
	 * Returns the enable state of this effect.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Called once for every drawn frame, before the screen overlay is drawn.
	 */
	public void onFrame() {
	}

	protected void setName(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public EmojiShellInfo getShellInfo() {
		return shellInfo;
	}

	public void setShellInfo(EmojiShellInfo shellInfo) {
		this.shellInfo = shellInfo;
	}

}
