/*
 * Checks the metronome's click pattern by reading the samples the service wrote to the shadowed
 * audio device and matching each step against the three click sounds in its assets. BPM, beats and
 * notes are set before startTicking or restart. The tick callback is checked for the 1/1 case.
 */
package zenrebex.musical.services;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import zenrebex.musical.ShadowAudioDevice;

@RunWith(RobolectricTestRunner.class)
public class MetronomeServiceTest
{
	/** Names the click (Beat, Accent, Subdivision) that starts each step of the track, "-" for none. */
	static String played(MetronomeService service, int stepFrames) throws Exception
	{
		short[] track = ((ShadowAudioDevice) Shadow.extract(service.audio)).getSamples();
		String out = "";
		for (int at = 0; at < track.length; at += stepFrames) {
			String name = "-";
			// Each click asset is read as 16-bit little-endian PCM and compared with the samples
			// starting at this step. Arrays.copyOfRange pads with zeros past the track's end
			// rather than failing.
			for (int k = 0; k < 3; k++) {
				InputStream in = service.getAssets().open(MetronomeService.SOUNDS[k]);
				byte[] bytes = in.readAllBytes();
				short[] click = new short[bytes.length / 2];
				ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(click);
				if (Arrays.equals(click, Arrays.copyOfRange(track, at, at + click.length))) {
					name = "BAS".substring(k, k + 1);
				}
			}
			out += name;
		}
		return out;
	}

	@Test
	public void patternAccentsOneThenBeatsAndSubdivisions() throws Exception
	{
		MetronomeService service = Robolectric.setupService(MetronomeService.class);
		service.setBPM(200);
		service.setBeats(3);
		service.setNotes(2);
		service.startTicking();
		// Two passes of 3 beats of 2 notes, 60 / 400 s = 6615 frames each.
		assertEquals("ASBSBS" + "ASBSBS", played(service, 6615));
		service.stopTicking();

		// 1/1 plays two accented beats of 13230 frames, and every tick reads 1, 1.
		service.setBeats(1);
		service.setNotes(1);
		service.startTicking();
		assertEquals(1, service.getBeats());
		assertEquals("AA" + "AA", played(service, 13230));
		// The list is thread-safe because the loop below reads its size while the callback adds to
		// it as the service ticks; the loop waits up to about two seconds for two ticks.
		List<String> ticks = new CopyOnWriteArrayList<>();
		service.setCallback((beat, note) -> ticks.add(beat + "/" + note));
		for (int i = 0; i < 200 && ticks.size() < 2; i++) {
			Thread.sleep(10);
		}
		service.stopTicking();
		assertEquals(Arrays.asList("1/1", "1/1"), ticks.subList(0, 2));
	}

	/** 1/1 is reached by either setter, and other notes bring back the one beat chosen. */
	@Test
	public void oneOverOneFromEitherSetterAndBack() throws Exception
	{
		MetronomeService service = Robolectric.setupService(MetronomeService.class);
		service.setBPM(200);
		service.setNotes(1);
		service.setBeats(1);
		service.startTicking();
		assertEquals("AA" + "AA", played(service, 13230));
		// With notes raised to 2 and beats left at 1, the one accented beat is split in two. Each
		// step is 60 / 400 s, which at 44100 frames per second is 6615 frames.
		service.setNotes(2);
		service.restart();
		assertEquals(1, service.getBeats());
		assertEquals("AS" + "AS", played(service, 6615));
		service.stopTicking();
	}
}
