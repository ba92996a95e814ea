package zenrebex.musical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.app.Service;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.tritonus.javax.sound.midi.MidiSystem;
import org.tritonus.javax.sound.midi.Sequence;
import org.tritonus.javax.sound.midi.Track;

import zenrebex.musical.services.MetronomeService;

/**
 * The host's part: sets the Robolectric device up as a phone is set up, for the start and the tests.
 * External storage is mounted, the app's own services and the Market's billing stand-in are handed
 * over when an activity binds them, and MediaPlayer knows the media it opens.
 */
public class Device
{
	/** The Market's in-app billing service, which BillingService binds by name. */
	public static final ComponentName MARKET_BILLING = new ComponentName("com.android.vending",
			"com.android.vending.billing.MarketBillingService");

	public static void setUp()
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		handOver(app, MetronomeService.class);
		handOver(MARKET_BILLING, new com.android.vending.billing.MarketBillingService().onBind(null));
		ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
		ShadowMicrophone.level = 0;	// the microphone hears nothing until a run sets its level
	}

	/** Creates the service and hands its binder to whoever binds it. */
	public static <T extends Service> T handOver(Application app, Class<T> serviceClass)
	{
		T service = Robolectric.setupService(serviceClass);
		handOver(new ComponentName(app, serviceClass), service.onBind(null));
		return service;
	}

	/** Hands the binder to whoever binds the component by name; each component keeps its own. */
	public static void handOver(ComponentName component, IBinder binder)
	{
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setComponent(component), component, binder);
	}

	/** What the device's media decoder would report for a data source. */
	static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source)
	{
		String path = ReflectionHelpers.getField(source, "dataSource");
		if (path.endsWith(".mid")) {
			return new ShadowMediaPlayer.MediaInfo(midiMillis(path), 0);
		}
		return new ShadowMediaPlayer.MediaInfo(1000, 0);
	}

	/** A MIDI file's playing time: its ticks timed by the tempo events (120 BPM before the first). */
	static int midiMillis(String path)
	{
		try {
			Sequence sequence = MidiSystem.getSequence(new File(path));
			TreeMap<Long, Integer> tempos = new TreeMap<>(); // tick -> microseconds per quarter note
			for (Track track : sequence.getTracks()) {
				for (int i = 0; i < track.size(); i++) {
					byte[] m = track.get(i).getMessage().getMessage();
					if (m[0] == (byte) 0xFF && m[1] == 0x51) {
						tempos.put(track.get(i).getTick(), (m[3] & 0xFF) << 16 | (m[4] & 0xFF) << 8 | m[5] & 0xFF);
					}
				}
			}
			tempos.put(sequence.getTickLength(), 0);
			double micros = 0;
			long tick = 0;
			int tempo = 500000;
			for (Map.Entry<Long, Integer> e : tempos.entrySet()) {
				micros += (e.getKey() - tick) * (double) tempo / sequence.getResolution();
				tick = e.getKey();
				tempo = e.getValue();
			}
			return (int) (micros / 1000);
		} catch (Exception e) {
			throw new RuntimeException(e); // unreadable media: prepare fails
		}
	}

	/** Runs what background threads posted to the main thread until the condition holds or 5 s pass. */
	public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
