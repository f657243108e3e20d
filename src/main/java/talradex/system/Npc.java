/*
 * A game object created from an id, name and kind, with zero for every remaining byte argument.
 */
package talradex.system;

public final class Npc extends GameObject {
	public Npc(byte id, String name, byte kind) {
		super(id, name, kind, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
	}
}
