package zenrebex.musical;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's microphone: Robolectric's MediaRecorder always reads 0, so a run sets the loudness
 * the recorder reports here.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder
{
	/** The maximum amplitude the microphone reports. */
	public static volatile int level;

	@Implementation
	protected int getMaxAmplitude()
	{
		return level;
	}
}
