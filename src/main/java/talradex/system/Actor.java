/*
 * A game object created with zeroed trailing bytes; when active, applyOffset sets its direction
 * from baseIndex and copies a stored offset into the current animation.
 */
package talradex.system;

public final class Actor extends GameObject {
	private int baseIndex;
	private int offsetX;
	private int offsetY;

	public Actor(byte id, String name, byte kind) {
		super(id, name, kind, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
	}

	public final void applyOffset() {
		if (active) {
			setDirection(baseIndex);
			currentAnimation.offset = (byte) offsetX;
			currentAnimation.offset = (byte) offsetY;
		}
	}
}
