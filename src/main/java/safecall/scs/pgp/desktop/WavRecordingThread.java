/*
 * Thread that captures audio from the shared recordingLine, opened with the shared
 * recordingFormat, and writes it as a WAVE file at recordingPath.
 */
package safecall.scs.pgp.desktop;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

final class WavRecordingThread extends Thread {

private SafecallScsDesktop g;
	
	/**
	 * Instantiates a new WAV recording thread.
	 *
	 * @param g global desktop
	 */
	WavRecordingThread(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final void run() {
		final AudioFileFormat.Type theFileType = AudioFileFormat.Type.WAVE;
		final File theAudioFile = new File(SafecallScsDesktop.recordingPath);
		try {
			SafecallScsDesktop.recordingLine.open(SafecallScsDesktop.recordingFormat);
			SafecallScsDesktop.recordingLine.start();
			// AudioSystem.write blocks while the line delivers data, so this thread lasts until
			// the line is stopped or closed; any failure is only printed.
			AudioSystem.write (new AudioInputStream(SafecallScsDesktop.recordingLine), theFileType, theAudioFile);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
