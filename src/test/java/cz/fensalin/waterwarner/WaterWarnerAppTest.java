/*
 * Runs WaterWarnerApp against a RecordingGuiHandler with Joda's clock fixed, then compares the GUI
 * calls and the delay of the private currentTask future with what the options should give.
 * Warnings are reached either by waiting for the scheduled task or by calling the execute methods
 * directly; tearDown shuts the app down and restores the global system clock.
 */
package cz.fensalin.waterwarner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.fensalin.waterwarner.WaterWarnerOptionsData.SoundType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WaterWarnerAppTest {

	private RecordingGuiHandler gui = new RecordingGuiHandler();

	private WaterWarnerConfig config = new WaterWarnerConfig();

	private WaterWarnerApp app;

	@Before
	public void setUp() {
		// Without the saved file, initialize starts from defaults rather than from options an
		// earlier test saved.
		new File("WaterWarner.xml").delete();
		config.initialize();
		app = new WaterWarnerApp(config, gui);
	}

	@After
	public void tearDown() {
		app.shutdown();
		DateTimeUtils.setCurrentMillisSystem();
	}

	/**
	 * Fixes "now" on Thursday 17 December 2026.
	 */
	private static void setNow(int hour, int minute, int second, int millis) {
		DateTimeUtils.setCurrentMillisFixed(new LocalDateTime(2026, 12, 17, hour, minute, second, millis).toDateTime().getMillis());
	}

	private Object field(String name) throws Exception {
		Field field = WaterWarnerApp.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(app);
	}

	private long minutesToNextTask() throws Exception {
		// Rounding to minutes absorbs leftover seconds: at 10:00:10 an 11:00 slot is 59 min 50 s
		// away, which gives 60.
		return Math.round(((ScheduledFuture<?>) field("currentTask")).getDelay(TimeUnit.MILLISECONDS) / 60000.0);
	}

	@Test
	public void warningShowsAtItsSlotAndItsEndRestoresAndSchedulesTheNext() throws Exception {
		config.getOptions().setPopupMessage(true);
		config.getOptions().setSoundType(SoundType.BEEP);
		setNow(9, 59, 59, 700);
		app.start();
		// Waits up to 5 s (50 × 100 ms), stopping as soon as three calls have arrived.
		for (int i = 0; i < 50 && gui.calls.size() < 3; i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("showWarningIcon", "showWarningMessage", "beep"), gui.calls);
		gui.calls.clear();
		setNow(10, 0, 10, 0);
		app.executeWarningEnd();
		assertEquals(Arrays.asList("showNormalIcon", "hideWarningMessage"), gui.calls);
		assertEquals(60, minutesToNextTask());
	}

	@Test
	public void reScheduleDropsAWarningThatWaitsForTheLock() throws Exception {
		setNow(9, 59, 59, 700);
		// While the test holds the app's monitor, the warning task firing 300 ms later cannot go
		// on, so reSchedule runs first.
		synchronized (app) {
			app.scheduleWarning();
			// the warning task starts and waits for the lock
			Thread.sleep(1000);
			config.getOptions().setNumberOfGlasses(0);
			app.reSchedule();
		}
		Thread.sleep(500);
		// Only the reset pair may appear; the waiting warning must show nothing once its slot is
		// gone.
		assertEquals(Arrays.asList("showNormalIcon", "hideWarningMessage"), gui.calls);
	}

	@Test
	public void switchedOffPartsShowNothing() throws Exception {
		setNow(10, 0, 0, 0);
		config.getOptions().setTrayIconFlashing(false);
		config.getOptions().setSoundType(SoundType.NO_SOUND);
		// Flashing off, no sound and the popup option left as loaded: no GUI call is expected.
		app.executeWarningAndScheduleNext();
		assertTrue(gui.calls.isEmpty());

		config.getOptions().setTrayIconFlashing(true);
		config.getOptions().setPopupMessage(true);
		config.getOptions().setSoundType(SoundType.BEEP);
		// All parts are on, so only Thursday's day switch can keep this warning silent.
		config.getOptions().setThursdayOn(false);
		app.executeWarningAndScheduleNext();
		assertTrue(gui.calls.isEmpty());
		// the end task still follows, so the chain reaches the next day
		assertEquals(10, ((ScheduledFuture<?>) field("currentTask")).getDelay(TimeUnit.SECONDS), 1);
	}

	@Test
	public void nextSlotFollowsTimesAndGlasses() throws Exception {
		config.getOptions().setNumberOfGlasses(0);
		app.scheduleWarning();
		assertNull(field("currentTask"));

		config.getOptions().setNumberOfGlasses(9);
		// Nine glasses are expected to give hourly slots from 9:00 to 17:00: 8:00 waits 60 minutes
		// and 10:30 waits 30.
		setNow(8, 0, 0, 0);
		app.scheduleWarning();
		assertEquals(60, minutesToNextTask());
		setNow(10, 30, 0, 0);
		app.scheduleWarning();
		assertEquals(30, minutesToNextTask());
		// After the last slot the next is 9:00 the next day, 15 h 30 min from 17:30.
		setNow(17, 30, 0, 0);
		app.scheduleWarning();
		assertEquals(15 * 60 + 30, minutesToNextTask());

		config.getOptions().setNumberOfGlasses(1);
		// One glass leaves a single 9:00 slot, already past at 9:30, so 23 h 30 min remain.
		setNow(9, 30, 0, 0);
		app.scheduleWarning();
		assertEquals(23 * 60 + 30, minutesToNextTask());
	}

	@Test
	public void soundTypesPlayTheirSound() throws Exception {
		config.getOptions().setSoundType(SoundType.NO_SOUND);
		app.playSound();
		config.getOptions().setSoundType(SoundType.BEEP);
		app.playSound();
		// BEEP goes through the GUI handler and opens no stream; NO_SOUND adds nothing.
		assertEquals(Arrays.asList("beep"), gui.calls);
		assertNull(field("currentStream"));

		// Copied from the folder in the basedir system property into the working directory, where
		// the test expects the app to find it.
		Files.copy(new File(System.getProperty("basedir"), "trickle.mp3").toPath(), new File("trickle.mp3").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		config.getOptions().setSoundType(SoundType.TRICKLE);
		app.playSound();
		assertNotNull(field("currentStream"));
		app.executeWarningEnd();
		assertNull(field("currentStream"));

		// 16-bit mono takes 2 bytes a frame, so the 8000 zero bytes hold the 4000 frames given:
		// half a second at 8000 Hz.
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		File wave = new File("custom.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 4000),
				AudioFileFormat.Type.WAVE, wave);
		config.getOptions().setSoundType(SoundType.CUSTOM_SOUND);
		config.getOptions().setCustomSoundPath(wave.getAbsolutePath());
		app.playSound();
		assertNotNull(field("currentStream"));
	}

	@Test
	public void autoStartWritesAndRemovesTheRunValue() throws Exception {
		// The registry classes on the test class path keep keys as user preference nodes, so the
		// Run value is read back here.
		Preferences run = Preferences.userRoot().node("Software/Microsoft/Windows/CurrentVersion/Run");
		app.setAutoStart();
		assertEquals(new File("WaterWarner.lnk").getAbsolutePath(), run.get("WaterWarner", null));
		config.getOptions().setAutoStart(false);
		app.setAutoStart();
		assertNull(run.get("WaterWarner", null));
		// Nothing is left to remove; RegistryKey.deleteValue then throws NoSuchValueException, yet
		// setAutoStart must still finish.
		app.setAutoStart();
		assertNull(run.get("WaterWarner", null));
	}

}
