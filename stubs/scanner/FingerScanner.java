/*
 * Stand-in for the fingerprint scanner and its driver library, a device that these machines lack.
 * The device is connected when the folder named by the system property "scanner.frames" exists.
 * Each capture gives the next file there, in name order, as a raw 8-bit grey image of
 * WIDTH x HEIGHT bytes.
 */
package scanner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class FingerScanner {
	public static final int WIDTH = 320;
	public static final int HEIGHT = 480;
	public static final int DPI = 500;

	private final File folder;
	private int next;

	private FingerScanner(File folder) {
		this.folder = folder;
	}

	/** Opens the device, or returns null when none is connected. */
	public static FingerScanner open() {
		String folder = System.getProperty("scanner.frames");
		return folder != null && new File(folder).isDirectory() ? new FingerScanner(new File(folder)) : null;
	}

	/** The next frame, or null when there is none or it is not WIDTH x HEIGHT bytes. */
	public byte[] capture() {
		File[] frames = folder.listFiles();
		if (frames == null || next >= frames.length)
			return null;
		Arrays.sort(frames);
		File frame = frames[next++];
		try {
			return frame.length() == WIDTH * HEIGHT ? Files.readAllBytes(frame.toPath()) : null;
		} catch (IOException e) {
			return null;
		}
	}
}
