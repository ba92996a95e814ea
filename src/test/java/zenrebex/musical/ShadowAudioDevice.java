package zenrebex.musical;

import android.media.AudioTrack;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stands in for the phone's audio device behind AudioTrack, which Robolectric leaves out: the track
 * takes 16-bit samples, and once playing its head moves at 44100 frames a second through them,
 * looping between the loop points as often as set (-1: forever). Registered in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowAudioDevice extends ShadowAudioTrack
{
	short[] samples = new short[0];
	int loopStart, loopEnd, loopCount;
	long playingSince = -1;

	/** The samples the track holds. */
	public short[] getSamples()
	{
		return samples;
	}

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
	{
		samples = Arrays.copyOfRange(data, offset, offset + size);
		return size;
	}

	@Implementation
	protected int native_set_loop(int start, int end, int count)
	{
		loopStart = start;
		loopEnd = end;
		loopCount = count;
		return 0;
	}

	@Implementation
	protected void native_start()
	{
		playingSince = System.nanoTime();
	}

	@Implementation
	protected void native_stop()
	{
		playingSince = -1;
	}

	@Override
	@Implementation
	protected int getPlaybackHeadPosition()
	{
		if (playingSince < 0) {
			return 0;
		}
		long frames = (System.nanoTime() - playingSince) * 44100 / 1000000000L;
		long loop = loopEnd - loopStart, past = frames - loopEnd;
		if (loopCount != 0 && loop > 0 && past >= 0) {
			frames = loopCount < 0 || past / loop < loopCount ? loopStart + past % loop : frames - loopCount * loop;
		}
		return (int) Math.min(frames, samples.length);
	}
}
