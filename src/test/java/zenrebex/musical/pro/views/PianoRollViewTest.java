/*
 * Checks PianoRollView's drawing of a MIDI track by rendering it into a 400×256 bitmap and reading
 * pixels, where white marks a note's line and 0 (transparent) means nothing was drawn. One test
 * records notes live with MidiRecorder and times them with sleeps. The other builds a track by
 * hand to show that a zero-velocity NOTE_ON ends a note.
 */
package zenrebex.musical.pro.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import org.tritonus.javax.sound.midi.MidiEvent;
import org.tritonus.javax.sound.midi.Sequence;
import org.tritonus.javax.sound.midi.ShortMessage;
import org.tritonus.javax.sound.midi.Track;

import zenrebex.musical.pro.audio.MidiMessageHelper;
import zenrebex.musical.pro.audio.MidiRecorder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PianoRollViewTest
{
	/**
	 * Sets the tick range before each draw, so one laid-out view can be drawn over different
	 * ranges; the bitmap matches the 400×256 layout.
	 */
	static Bitmap draw(PianoRollView view, long start, long end)
	{
		view.setRange(start, end);
		Bitmap bitmap = Bitmap.createBitmap(400, 256, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A recorded note is a line from its start to its end tick; one still held runs to the edge. */
	@Test
	public void drawsRecordedNotesInTickRange() throws Exception
	{
		MidiRecorder recorder = new MidiRecorder();
		recorder.start(0, 1);
		// Sleeps set the note lengths in wall time, so the recorded ticks differ from run to run
		// and the pixel positions are derived from the ticks read back.
		Thread.sleep(50);
		recorder.noteOn(60, 0);
		Thread.sleep(200);
		recorder.noteOff(60, 0);
		recorder.noteOn(72, 0);
		Thread.sleep(50);
		// The track's third and fourth events give the start and end ticks of key 60.
		long on = recorder.getTrack().get(2).getTick(), off = recorder.getTrack().get(3).getTick();

		PianoRollView view = new PianoRollView(RuntimeEnvironment.getApplication());
		view.setMidiTrack(recorder.getTrack());
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(256, MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 256);
		// Key 60 (row 136) sounded from x 100 to 300, key 72 (row 112) from 300 on.
		Bitmap roll = draw(view, on - (off - on) / 2, off + (off - on) / 2);
		assertEquals(0, roll.getPixel(90, 136));
		assertEquals(Color.WHITE, roll.getPixel(110, 136));
		assertEquals(Color.WHITE, roll.getPixel(290, 136));
		assertEquals(0, roll.getPixel(310, 136));
		assertEquals(0, roll.getPixel(290, 112));
		assertEquals(Color.WHITE, roll.getPixel(399, 112));
		// Later, 60 has ended before the range and 72 still sounds across it.
		roll = draw(view, off + 100, off + 500);
		assertEquals(0, roll.getPixel(200, 136));
		assertEquals(Color.WHITE, roll.getPixel(0, 112));
		assertEquals(Color.WHITE, roll.getPixel(399, 112));
	}

	/** A NOTE_ON of velocity 0 ends the note, as a NOTE_OFF does. */
	@Test
	public void noteOnOfVelocityZeroEndsTheNote() throws Exception
	{
		Track track = new Sequence(Sequence.PPQ, 480).createTrack();
		track.add(new MidiEvent(MidiMessageHelper.noteStatus(ShortMessage.NOTE_ON, 60, 100, 0), 0));
		track.add(new MidiEvent(MidiMessageHelper.noteStatus(ShortMessage.NOTE_ON, 60, 0, 0), 100));
		PianoRollView view = new PianoRollView(RuntimeEnvironment.getApplication());
		view.setMidiTrack(track);
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(256, MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 256);
		// Ticks 0 to 200 across 400 pixels give 2 pixels per tick, so the note ending at tick 100
		// stops at x 200.
		Bitmap roll = draw(view, 0, 200);
		assertEquals(Color.WHITE, roll.getPixel(190, 136));
		assertEquals(0, roll.getPixel(210, 136));
	}
}
