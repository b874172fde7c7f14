package sun.audio;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the JDK's removed sun.audio.AudioStream: the given sound, decoded to 16-bit PCM
 * through javax.sound.sampled (an MP3 through mp3spi), ready for AudioPlayer.
 */
public class AudioStream extends FilterInputStream {

	AudioFormat format;

	public AudioStream(InputStream in) throws IOException {
		super(null);
		try {
			AudioInputStream source = in instanceof AudioInputStream ? (AudioInputStream) in
					: AudioSystem.getAudioInputStream(new BufferedInputStream(in));
			AudioFormat sourceFormat = source.getFormat();
			if (sourceFormat.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || sourceFormat.getSampleSizeInBits() != 16) {
				source = AudioSystem.getAudioInputStream(
						new AudioFormat(sourceFormat.getSampleRate(), 16, sourceFormat.getChannels(), true, false), source);
			}
			this.in = source;
			format = source.getFormat();
		} catch (UnsupportedAudioFileException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

}
