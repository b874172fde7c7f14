/*
 * The lines map links each playing stream to its line; stop removes that entry, so the writing
 * thread's loop ends and, skipping drain, the thread closes the line.
 */
package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the JDK's removed sun.audio.AudioPlayer: plays each AudioStream on a daemon thread
 * through a javax.sound.sampled line, which stop ends at once.
 */
public class AudioPlayer {

	private static Logger logger = Logger.getLogger(AudioPlayer.class.getName());

	public static AudioPlayer player = new AudioPlayer();

	private Map<InputStream, SourceDataLine> lines = new ConcurrentHashMap<InputStream, SourceDataLine>();

	public void start(InputStream in) {
		final AudioStream stream = (AudioStream) in;
		final SourceDataLine line;
		try {
			line = AudioSystem.getSourceDataLine(stream.format);
			line.open(stream.format);
		} catch (LineUnavailableException | IllegalArgumentException e) {
			logger.warning("No audio line: " + e.getMessage());
			return;
		}
		lines.put(stream, line);
		line.start();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					int count;
					while (lines.get(stream) == line && (count = stream.read(buffer)) != -1) {
						line.write(buffer, 0, count);
					}
					if (lines.remove(stream, line)) {
						line.drain();
					}
				} catch (IOException e) {
					// the stream was closed by its owner
				} finally {
					line.close();
				}
			}
		}, "AudioPlayer");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop(InputStream in) {
		SourceDataLine line = lines.remove(in);
		if (line != null) {
			line.stop();
			line.flush();
		}
	}

}
