import java.lang.reflect.Field;

/** Reads the state of a SpriteAnimation the game holds. */
final class Sprites {

	static Object get(Object sprite, String name) throws Exception {
		Field f = sprite.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return Phone.between(() -> f.get(sprite));
	}

	static int field(Object sprite, String name) throws Exception {
		return ((Number) get(sprite, name)).intValue();
	}

	static int frame(Object sprite) throws Exception {
		return field(sprite, "frameIndex");
	}

	/** The mode bits: 0x10 plays once, 0x20 keeps cycling, 0x40 stopped. */
	static int mode(Object sprite) throws Exception {
		return field(sprite, "flags") & 0x70;
	}
}
