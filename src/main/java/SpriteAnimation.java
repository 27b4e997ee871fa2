import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteAnimation {

	/**
	 * Images buffer
	 */
	private static Image[] images;

	/**
	 * Resources buffer
	 */
	private static byte[] resourceData;

	/**
	 * Offsets of each animation inside the resource data
	 */
	private static short[] frameOffsets;
	private short x, y;
	private short flags;
	private short clipX, clipY, clipWidth, clipHeight;
	private byte frameIndex;
	private short elapsed;
	private short[] frameDurations;
	private short[][][] frames;


	/**
	 * Loads resource data
	 */
	public static final void loadData() {
		DataInputStream input = null;
		try {
            input = new DataInputStream(Class.forName("M").getResourceAsStream("/res"));

            // Reading number of animations
            int animCount = input.read();

            // This replaces the image cache, so every image that was already loaded will be loaded
            // again on demand.
            initImages();

            // Reading offsets
            frameOffsets = new short[animCount];
            for (int i = 0; i < animCount; i++) {
                frameOffsets[i] = input.readShort();
            }

			// Reading the rest of the file content
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            int byteIn = input.read();
            while (byteIn != -1) {
                byteOut.write(byteIn);
                byteIn = input.read();
            }
            // Offsets are relative to this buffer, which starts just after the offset table.
            resourceData = byteOut.toByteArray();
            byteOut.close();
            input.close();
		} catch (IOException ex) {
            ex.printStackTrace();
		} catch (ClassNotFoundException ex1) {
            ex1.printStackTrace();
		}
	}

	/**
	 * Loads corresponding images for Animation
	 *
	 * @param animation Animation which is going to be loaded
	 */
	private static final void loadImages(SpriteAnimation animation) {
		for (int i = 0; i < animation.frames.length; i++) {
			short[][] frame = animation.frames[i];
			for (int j = 0; j < frame.length; j++) {
				// Only image primitives (types 2 and 0) refer to an image file, and their id must
				// be below the cache size of 39.
				if (frame[j][0] == 2 || frame[j][0] == 0) {
						short id = frame[j][1];
						if (images[id] == null) {
							try {
								images[id] = Image.createImage("/" + id + ".png");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
				}
			}
		}
	}

	/**
	 * Initialize Images array
	 */
	public static final void initImages() {
		// The cache is shared by all animations, indexed by image id.
		images = new Image[39];
	}

	/**
	 * Factory method
	 *
	 * @param index index of an animation
	 * @return loaded Animation
	 */
	public static final SpriteAnimation loadAnimation(int index) {
		SpriteAnimation animation = new SpriteAnimation();
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(resourceData);
			DataInputStream input = new DataInputStream(byteIn);
			// The offset is applied to a fresh stream each time, so animations can be loaded in
			// any order.
			input.skip(frameOffsets[index]);
			animation.readFrames(input);
			input.close();
			byteIn.close();
			loadImages(animation);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return animation;
	}

	/**
	 * Read frames
	 *
	 * @param input DataInputStream
	 * @throws IOException
	 */
	private final void readFrames(DataInputStream input) throws IOException {

		int size = input.read();
		frames = new short[size][][];
		frameDurations = new short[size];

		for (int i = 0; i < size; i++) {

			// Write frame info
			frameDurations[i] = (short) (input.readShort() * 10);
			int primitiveCount = input.readUnsignedShort();
			frames[i] = new short[primitiveCount][];

			for (int j = 0; j < primitiveCount; j++) {
				// Read primitive header; the upper 4 bits hold the primitive type
				int value = input.readUnsignedShort();
				// Only the top 4 bits are kept in flags. The low 12 bits are the image id for
				// types 2 and 0.
				flags = (short) (value >>> 12);
				// Bits are tested in the order 2, 8, 4, 1, so a header with several bits set is
				// read as the first match. Each type reads a fixed number of shorts, and the next
				// header is read right after them.
				if ((flags & 0x2) != 0) {
					frames[i][j] = new short[8];
					frames[i][j][0] = 2;
					frames[i][j][1] = (short) (value & 4095);
					frames[i][j][2] = input.readShort();
					frames[i][j][3] = input.readShort();
					frames[i][j][4] = input.readShort();
					frames[i][j][5] = input.readShort();
					frames[i][j][6] = input.readShort();
					frames[i][j][7] = input.readShort();
				} else if ((flags & 0x8) != 0) {
					frames[i][j] = new short[7];
					frames[i][j][0] = 8;
					frames[i][j][1] = input.readShort();
					frames[i][j][2] = input.readShort();
					frames[i][j][3] = input.readShort();
					frames[i][j][4] = input.readShort();
					frames[i][j][5] = input.readShort();
					frames[i][j][6] = input.readShort();
				} else if ((flags & 0x4) != 0) {
					frames[i][j] = new short[7];
					frames[i][j][0] = 4;
					frames[i][j][1] = input.readShort();
					frames[i][j][2] = input.readShort();
					frames[i][j][3] = input.readShort();
					frames[i][j][4] = input.readShort();
					frames[i][j][5] = input.readShort();
					frames[i][j][6] = input.readShort();
				} else if ((flags & 0x1) != 0) {
					frames[i][j] = new short[9];
					frames[i][j][0] = 1;
					frames[i][j][1] = input.readShort();
					frames[i][j][2] = input.readShort();
					frames[i][j][3] = input.readShort();
					frames[i][j][4] = input.readShort();
					frames[i][j][5] = input.readShort();
					frames[i][j][6] = input.readShort();
					frames[i][j][7] = input.readShort();
					frames[i][j][8] = input.readShort();
				} else {
					frames[i][j] = new short[4];
					frames[i][j][0] = 0;
					frames[i][j][1] = (short) (value & 4095);
					frames[i][j][2] = input.readShort();
					frames[i][j][3] = input.readShort();
				}
				// Every loaded animation ends up with 0x40 set, so update does nothing until a
				// mode setter clears bits 0x70.
				flags |= 0x40;
			}
		}
	}

    /**
	 * @return Animation's frame index
	 */
	public final int getFrameIndex(){
		return frameIndex;
	}

    /**
	 * Reset frame and elapsed to zero
	 */
	public final void reset() {
		frameIndex = 0;
		elapsed = 0;
	}

    /**
	 * @return current animation mode flags
	 */
	public final short getState() {
		// This returns only the mode bits: 0x10 freezes after the last frame, 0x20 keeps cycling,
		// and 0x40 is frozen.
		return (short) (flags & 0x70);
	}

	/**
	 * Set next frame index
	 */
	public final void nextFrame() {
		frameIndex++;
		if (frameIndex >= frames.length) {
			frameIndex = 0;
		}
		elapsed = 0;
	}

    /**
	 * set animation mode flag 0x20; the animation keeps cycling
	 */
	public final void setModeHold() {
		// The mask 0xffffff8f clears only the mode bits 0x70 and keeps the type and clip bits.
		flags &= 0xffffff8f;
		flags |= 0x20;
	}


    /**
	 * set animation mode to freeze after the last frame
	 */
	public final void setModeLoop() {
		flags &= 0xffffff8f;
		flags |= 0x10;
	}

    /**
	 * stop!
	 */
	public final void freeze() {
		flags &= 0xffffff8f;
		flags |= 0x40;
		elapsed = 0;
	}

	/**
	 * Set frame index
	 *
	 * @param index new frame index
	 */
	public final void setFrameIndex(int index) {
		this.frameIndex = (byte) index;
		elapsed = 0;
	}

	/**
	 * Set absolute position for an animation
	 * @param x x coordinate of Animation
	 * @param y y coordinate of Animation
	 */
	public final void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	/**
	 * Update animation
	 *
	 * @param deltaTime elapsed time since the last update call
	 */
	public final void update(long deltaTime) {
		// Is playing?
		if ((flags & 0x40) == 0) {
			elapsed += deltaTime;

			// Skip to next frame if the SpriteAnimation is playing
			if (elapsed > frameDurations[frameIndex]) {
				elapsed -= frameDurations[frameIndex];
				frameIndex++;
				if (frameIndex >= frames.length) {
					frameIndex = 0;
					// A wrap with 0x10 set stops playback on frame 0.
					if ((flags & 0x10) != 0) {
						freeze();
					}
				}
			}
		}
	}

	/**
	 * draw animation
	 *
	 * @param g Graphics
	 */
	public final void draw(Graphics g) {
		// get the set of primitives in the frame
		short[][] f = frames[frameIndex];

		boolean drawing = false;

		for (int i = 0; i < f.length; i++) {
			// Current primitive
			short[] p;
			p = f[i];

			// check whether the current primitive is a image
			if ((p[0] & 0x2) != 0) {
				// clipped drawing mode
				if ((flags & 0x80) != 0) {
					// Intersect the clip with the image region
					g.clipRect(0 + x + p[2], 1 + y + p[3], p[6], p[7]);
					g.drawImage(images[p[1] & 0xff], 0 + x + p[2] - p[4], 1 + y + p[3] - p[5], Graphics.LEFT | Graphics.TOP);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				} else {
					// Clip to the image region
					g.setClip(0 + x + p[2], 1 + y + p[3], p[6], p[7]);
					g.drawImage(images[p[1] & 0xff], 0 + x + p[2] - p[4], 1 + y + p[3] - p[5], Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, 176, 208);
					drawing = true;
				}
			} else if ((p[0] & 0x8) != 0) {
				if (drawing) {
					// The full-screen clip of 176 by 208 is restored only after an image has
					// drawn.
					g.setClip(0, 0, 176, 208);
					drawing = false;
				}
				// Colour is the high short shifted by 16 plus the unsigned low short. For example,
				// 0x00FF and 0x0080 give 0xFF0080.
				g.setColor((p[5]<<16) + (p[6] & 0xFFFF)) ;
				g.fillRect(0 + x + p[1], 1 + y + p[2], p[3], p[4]);
			} else if ((p[0] & 0x4) != 0) {
				g.setColor((p[5]<<16) + (p[6] & 0xFFFF));
				g.drawRect(0 + x + p[1], 1 + y + p[2], p[3], p[4]);
			} else if ((p[0] & 0x1) != 0) {
				this.drawGradient(g, 0 + x + p[1], 1 + y + p[2], p[3], p[4], (p[5]<<16) + (p[6] & 0xFFFF), (p[7]<<16) + (p[8] & 0xFFFF));
			} else {
				g.drawImage(images[p[1] & 0xff], 0 + x + p[2], 1 + y + p[3], Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private final void drawGradient(Graphics g, int x, int y, int width, int height, int colorA, int colorB) {
		int start_r = (colorA >> 16) & 0xFF;
		int start_g = (colorA >> 8) & 0xFF;
		int start_b = (colorA) & 0xFF;

		int end_r = (colorB >> 16) & 0xFF;
		int end_g = (colorB >> 8) & 0xFF;
		int end_b = (colorB) & 0xFF;

		for (int i = 0; i < height; i++) {
			// The mix runs from 0 to 100 across the rows. For example, with a height of 5, row 2
			// gives 50. The height must be at least 2, because height - 1 is the divisor.
			int mix = 100 * i / (height - 1);
			g.setColor((start_r * (100 - mix) + end_r * mix) / 100, (start_g * (100 - mix) + end_g * mix) / 100, (start_b * (100 - mix) + end_b * mix) / 100);
			g.drawLine(x, y + i, x + width, y + i);
		}

	}

	/**
	 * Draws the animation clipped to the given rectangle
	 *
	 * @param g Graphics
	 * @param x clipping x
	 * @param y clipping y
	 * @param width clipping width
	 * @param height clipping height
	 */
	public final void drawClipped(Graphics g, int x, int y, int width, int height) {
		// Bit 0x80 switches image primitives in draw to intersecting the clip. It is cleared again
		// after the draw.
		flags |= 0x80;
		clipX = (short) x;
		clipY = (short) y;
		clipWidth = (short) width;
		clipHeight = (short) height;
		g.setClip(x, y, width, height);
		draw(g);
		flags &= 0xffffff7f;
	}

	/**
	 * Release resources
	 */
	public final void releaseImages() {

		for (int i = 0; i < frames.length; i++) {
			short[][] frame = frames[i];
			for (int j = 0; j < frame.length; j++) {
				if (frame[j][0] == 2 || frame[j][0] == 0) {
					short id = frame[j][1];
					// Entries are shared, so this also removes images from any other animation
					// that uses the same ids.
					if (images[id] != null) {images[id] = null; }
				}
			}
		}

	}

}
