package sun.audio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the JDK's removed sun.audio.AudioStream: the given sound, decoded to 16-bit PCM
 * through javax.sound.sampled (an MP3 through mp3spi), ready for AudioPlayer.
 */
public class AudioStream extends FilterInputStream {

	AudioFormat format;

	/**
	 * Takes the AudioInputStream that the caller opened; a format Java Sound can't convert to PCM
	 * is reported as an IOException, as a stream the player can't read.
	 */
	public AudioStream(InputStream in) throws IOException {
		super(null);
		AudioInputStream source = (AudioInputStream) in;
		AudioFormat sourceFormat = source.getFormat();
		if (sourceFormat.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || sourceFormat.getSampleSizeInBits() != 16) {
			try {
				source = AudioSystem.getAudioInputStream(
						new AudioFormat(sourceFormat.getSampleRate(), 16, sourceFormat.getChannels(), true, false), source);
			} catch (IllegalArgumentException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		this.in = source;
		format = source.getFormat();
	}

}
