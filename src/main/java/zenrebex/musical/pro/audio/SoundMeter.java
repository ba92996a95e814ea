package zenrebex.musical.pro.audio;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Listens to the microphone through a MediaRecorder that writes nowhere, for its loudness.
 */
public class SoundMeter {
	private MediaRecorder recorder = null;

	public void start() {
		if (recorder != null) {
			return;
		}
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile("/dev/null");
		try {
			recorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
		recorder.start();
	}

	public void stop() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * The loudest level since the last call, in steps of 2700 (0 to about 12).
	 */
	public double getAmplitude() {
		if (recorder != null) {
			return recorder.getMaxAmplitude() / 2700.0;
		}
		return 0;
	}
}
