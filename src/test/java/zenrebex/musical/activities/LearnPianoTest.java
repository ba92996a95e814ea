/*
 * Tests the song list and the LearnPiano game. A three-note MIDI file is written to external
 * storage and opened through a view intent. The tests then move the main looper's clock by hand
 * with after(), press keys with tap(), and read the outcome from the game's fields and from pixels
 * drawn by the piano and the piano roll. They check that notes light as they near, that the game
 * waits for the right key and counts early or wrong presses against the note, that a finished song
 * reports its score, that leaving starts the song over, and that a MIDI file is converted only
 * once.
 */
package zenrebex.musical.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.tritonus.javax.sound.midi.MidiEvent;
import org.tritonus.javax.sound.midi.MidiSystem;
import org.tritonus.javax.sound.midi.Sequence;
import org.tritonus.javax.sound.midi.ShortMessage;
import org.tritonus.javax.sound.midi.Track;

import zenrebex.musical.Device;
import zenrebex.musical.R;
import zenrebex.musical.Start;
import zenrebex.musical.pro.adapters.XMLMenuExpandableListAdapter;
import zenrebex.musical.pro.audio.MidiMessageHelper;

/** The Songs tab and LearnPiano, on a three-note song whose clock the test moves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LearnPianoTest
{
	static final int[] NOTES = {60, 62, 84}; // C4, D4, C6 on beats 2, 3, 4 at 120 BPM
	ActivityController<LearnPiano> controller;
	LearnPiano a;

	static File midi() throws Exception
	{
		// At 480 ticks a quarter note, note i starts at tick 480 * (i + 1) and ends 400 ticks
		// later: C4 spans 480 to 880, D4 960 to 1360, C6 1440 to 1840. At 120 BPM each 480-tick
		// beat lasts 500 ms.
		Sequence sequence = new Sequence(Sequence.PPQ, 480);
		Track track = sequence.createTrack();
		for (int i = 0; i < NOTES.length; i++) {
			track.add(new MidiEvent(MidiMessageHelper.noteStatus(ShortMessage.NOTE_ON, NOTES[i], 90, 0), 480 * (i + 1)));
			track.add(new MidiEvent(MidiMessageHelper.noteStatus(ShortMessage.NOTE_OFF, NOTES[i], 0, 0), 480 * (i + 1) + 400));
		}
		// Every call writes the same sequence to the same file, so repeated calls give the same
		// bytes and the same MD5.
		File file = new File(Environment.getExternalStorageDirectory(), "three.mid");
		MidiSystem.write(sequence, 0, file);
		return file;
	}

	/** Opens the song and waits until its leading silence is played. */
	void open(Intent intent) throws Exception
	{
		controller = Robolectric.buildActivity(LearnPiano.class, intent).setup();
		a = controller.get();
		// Index 0 is the leading silence, so an index of 1 means the game now waits for the first
		// real note, C4.
		Device.idleUntil(() -> a.currentNoteIndex == 1);
	}

	void openMidi() throws Exception
	{
		Device.setUp();
		open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(midi()), "audio/midi"));
	}

	@After
	public void leave()
	{
		// The SongSelect tests never set controller. For the others, pausing stops the game, as
		// backAsksAndLeavingStartsTheSongOver checks through running.
		if (controller != null) controller.pause();
	}

	/** Moves the song's clock on, then lets the loop and the screen catch up. */
	void after(long ms) throws Exception
	{
		// The tick before the clock moves. Waiting until currentTick differs shows that the game
		// has read the new time, not only that the looper ran.
		double tick = a.currentTick;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Device.idleUntil(() -> a.currentTick != tick);
		// The short real sleep and the final idle let work posted in response run before the test
		// reads pixels or fields.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a key and waits until the song took it and the piano stands still again. */
	void tap(int note, BooleanSupplier taken) throws Exception
	{
		// getNoteRect is in the piano's content coordinates, so the scroll offset is taken off to
		// get a point in the view, 5 px above its bottom edge.
		float x = a.piano.getNoteRect(note).exactCenterX() - a.piano.getScrollX(), y = a.piano.getHeight() - 5;
		a.piano.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		a.piano.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Waiting for the key input buffer to drain as well means the press was handled, not only
		// queued.
		Device.idleUntil(() -> taken.getAsBoolean() && a.keyInputBuffer.isEmpty());
		Thread.sleep(100);
		// A taken note can start a scroll, so the tap ends only once the piano has reached
		// scrollingTo and the next pixel or rect check sees it at rest.
		Device.idleUntil(() -> a.piano.getScrollX() == a.scrollingTo);
		// Checked again so the test fails here if the wait ended without the song taking the key.
		assertTrue(taken.getAsBoolean());
	}

	static int pixel(View v, int x, int y)
	{
		// The canvas is shifted left by the scroll offset because View.draw paints in content
		// coordinates. A key at content x 450 under a scroll of 300 lands in bitmap column 150.
		// Vertical scroll is not shifted.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.translate(-v.getScrollX(), 0);
		v.draw(c);
		return b.getPixel(x - v.getScrollX(), y);
	}

	/** A lit key shows tinted red. */
	boolean lit(int note)
	{
		// Sampled at the key's centre, 10 px above the piano's bottom. Red must beat green by more
		// than 40, so an untinted white or grey key reads as not lit.
		int p = pixel(a.piano, a.piano.getNoteRect(note).centerX(), a.piano.getHeight() - 10);
		return Color.red(p) > Color.green(p) + 40;
	}

	/** The roll draws a white note's block in its key's column. */
	boolean rolls(int note)
	{
		// Searches the roll row by row in the column of the key on the piano, which relies on both
		// views sharing horizontal coordinates and scroll, as the play test asserts.
		for (int y = 0; y < a.pianoRoll.getHeight(); y++) {
			if (pixel(a.pianoRoll, a.piano.getNoteRect(note).centerX(), y) == 0xFFF0F0F0) return true;
		}
		return false;
	}

	static String completed()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void songsTabListsTheFreeSongsAndATapOpensLearnPiano() throws Exception
	{
		Device.setUp();
		SongSelect s = Robolectric.buildActivity(SongSelect.class).setup().get();
		ExpandableListView list = (ExpandableListView) s.findViewById(R.id.built_in_song_list);
		// Idling lets the list lay out its rows before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<String>();
		// Reads the laid-out rows in order, falling back to android.R.id.text1 when a row has no
		// title view.
		for (int i = 0; i < list.getChildCount(); i++) {
			View t = list.getChildAt(i).findViewById(R.id.title);
			rows.add(((TextView) (t != null ? t : list.getChildAt(i).findViewById(android.R.id.text1))).getText().toString());
		}
		// The free group shows expanded: its header is row 0 and its two songs are rows 1 and 2.
		assertEquals("[Free Songs, Mary Had a Little Lamb, Hot Cross Buns]", rows.toString());
		// the device's TabHost shows only the current tab; Robolectric's shadow stacks both lists
		s.findViewById(R.id.store_song_list).setVisibility(View.GONE);
		Start.screenshot(s, "song_select");
		// Row 2 is Hot Cross Buns. The started intent must be for LearnPiano and point at a file
		// named current.song holding the asset's exact bytes.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(LearnPiano.class.getName(), next.getComponent().getClassName());
		assertArrayEquals(s.getAssets().open("songs/hot_cross_buns.song").readAllBytes(), Files.readAllBytes(new File(next.getData().getPath()).toPath()));
		assertEquals("current.song", new File(next.getData().getPath()).getName());
	}

	/** Each bundle's group shows once its pack is owned; every song names a description and an asset. */
	@Test
	public void eachBundleShowsItsSongsOnlyOnceOwned() throws Exception
	{
		Device.setUp();
		SongSelect s = Robolectric.buildActivity(SongSelect.class).setup().get();
		XMLMenuExpandableListAdapter songs = (XMLMenuExpandableListAdapter)
				((ExpandableListView) s.findViewById(R.id.built_in_song_list)).getExpandableListAdapter();
		// Pairs of a pack id and a song that only that pack adds. For pack p, its own song packs[p
		// + 1] must appear and the other three must not: owning intermediate1 shows Yankee Doodle
		// and hides Ode to Joy, Canon in D and Fur Elise.
		String[] packs = {"intro1", "Ode to Joy", "intermediate1", "Yankee Doodle", "expert1", "Canon in D", "expert2", "Fur Elise"};
		for (int p = 0; p < packs.length; p += 2) {
			songs.setVisiblePacks(Collections.singleton(packs[p]));
			List<Object> names = new ArrayList<Object>();
			for (int g = 0; g < songs.getGroupCount(); g++) {
				for (int c = 0; c < songs.getChildrenCount(g); c++) {
					HashMap<?, ?> song = (HashMap<?, ?>) songs.getChild(g, c);
					names.add(song.get("name"));
					assertFalse(song.get("description").toString().isEmpty());
					// Opening the asset and closing it at once fails the test if the path names no
					// asset.
					s.getAssets().open(song.get("path").toString()).close();
				}
			}
			// The two free songs show whichever pack is owned.
			assertTrue(names.contains("Mary Had a Little Lamb") && names.contains("Hot Cross Buns"));
			for (int q = 1; q < packs.length; q += 2) {
				assertEquals(packs[p], q == p + 1, names.contains(packs[q]));
			}
		}
	}

	@Test
	public void playsTheSongAlongTheLitKeysToItsEnd() throws Exception
	{
		openMidi();
		// Every progress dialog shown while the song loaded must be closed by the time the first
		// note is awaited.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertTrue(shown.size() > 0);
		for (Dialog d : shown) {
			assertTrue(d instanceof ProgressDialog && !d.isShowing());
		}
		assertFalse(lit(60));
		// Before the clock moves, C4 is not lit, but the roll already holds blocks for C4 and D4.
		assertTrue(rolls(60) && rolls(62));
		after(300); // C4 is now less than 250 ms away
		assertTrue(lit(60));
		tap(60, () -> a.currentNoteIndex == 2);
		// After the first correct note, the media player in slot 2 must exist and reach STARTED;
		// it is waited for, then asserted.
		Device.idleUntil(() -> a.mediaPlayers[2] != null && shadowOf(a.mediaPlayers[2]).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mediaPlayers[2]).getState());
		assertFalse(lit(60));
		// One more beat, 500 ms at 120 BPM, lights D4.
		after(500);
		assertTrue(lit(62));
		int before = a.piano.getScrollX();
		tap(62, () -> a.currentNoteIndex == 3);
		// The piano scrolls right until C6 is on screen.
		Device.idleUntil(() -> a.piano.getNoteRect(84).right <= a.piano.getScrollX() + a.piano.getWidth() && a.piano.getScrollX() == a.scrollingTo);
		assertTrue(a.piano.getScrollX() > before);
		assertTrue(a.piano.getNoteRect(84).right <= a.piano.getScrollX() + a.piano.getWidth());
		// The roll scrolls with the piano, so its blocks stay under their keys.
		assertEquals(a.piano.getScrollX(), a.pianoRoll.getScrollX());
		after(500);
		tap(84, () -> a.currentNoteIndex == 4);
		after(500);
		Device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Three notes taken in time on the right key give a full score.
		assertEquals("You got 3 out of 3 correct!", completed());
		assertEquals("Song Completed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** An early press of the right key and a wrong key both cost the note; the song waits for the right key. */
	@Test
	public void earlyAndWrongKeysCountAgainstTheirNote() throws Exception
	{
		openMidi();
		tap(60, () -> a.incorrectNote[1]); // a beat early
		// The early press marks note 1 wrong, yet the song does not move on; it still waits for
		// C4.
		assertEquals(1, a.currentNoteIndex);
		after(300);
		tap(60, () -> a.currentNoteIndex == 2);
		after(500);
		tap(64, () -> a.incorrectNote[2]); // in time, wrong key
		assertEquals(2, a.currentNoteIndex);
		tap(62, () -> a.currentNoteIndex == 3);
		after(500);
		tap(84, () -> a.currentNoteIndex == 4);
		after(500);
		Device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Only C6 was pressed right on its first try, so the score is 1 of 3: a note marked wrong
		// stays wrong after the right key follows.
		assertEquals("You got 1 out of 3 correct!", completed());
	}

	/** Back asks first; leaving mid-song stops it and coming back starts it over. */
	@Test
	public void backAsksAndLeavingStartsTheSongOver() throws Exception
	{
		openMidi();
		after(300);
		tap(60, () -> a.currentNoteIndex == 2);
		// Back goes through onKeyDown and only asks; dismissing the question leaves the game open.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Quit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Pausing stops the game loop. Resuming begins the song again from the leading silence,
		// with C4 unlit until 300 ms pass, as at the start.
		controller.pause();
		assertFalse(a.running);
		Thread.sleep(100);
		controller.resume();
		Device.idleUntil(() -> a.currentNoteIndex == 1);
		assertEquals(1, a.currentNoteIndex);
		assertFalse(lit(60));
		after(300);
		assertTrue(lit(60));
	}

	/** A file that is not MIDI makes no song, and the game closes. */
	@Test
	public void closesOnAFileThatIsNotMidi() throws Exception
	{
		Device.setUp();
		File bad = new File(Environment.getExternalStorageDirectory(), "bad.mid");
		Files.write(bad.toPath(), "not MIDI".getBytes());
		controller = Robolectric.buildActivity(LearnPiano.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(bad), "audio/midi")).setup();
		// Bytes that are not MIDI make the game finish on its own.
		Device.idleUntil(() -> controller.get().isFinishing());
		assertTrue(controller.get().isFinishing());
	}

	/** The manifest offers LearnPiano for MIDI files; it converts one once, into a .song named by its MD5. */
	@Test
	public void opensAMidiFileConvertingItOnce() throws Exception
	{
		Device.setUp();
		File mid = midi();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(mid), "audio/midi");
		// The package manager resolves a MIDI view intent to LearnPiano, so the manifest's filter
		// matches audio/midi.
		assertEquals(LearnPiano.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		open(view);
		// %032x pads the MD5 to 32 hex digits, since BigInteger drops leading zeros. The .song
		// file in LearnPiano.storagePath is named by this string.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(mid.toPath()))));
		File song = new File(LearnPiano.storagePath + md5 + ".song");
		assertTrue(song.exists());
		// Four notes for a three-note file: index 0 is the leading silence that open() waits past.
		assertEquals(4, a.song.getNotes().size());
		controller.pause();
		// Setting the file's time to 0 and finding it unchanged after a second open shows the
		// .song was reused, not written again, while the song still loads its four notes.
		song.setLastModified(0);
		open(view);
		assertEquals(0, song.lastModified());
		assertEquals(4, a.song.getNotes().size());
	}
}
