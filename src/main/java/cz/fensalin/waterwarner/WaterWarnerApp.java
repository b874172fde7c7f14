/*
 * Runs the reminder cycle on one background thread. A warning task shows the enabled signals, and
 * an end task ten seconds later clears them and queues the next warning, so each task queues the
 * other. Options are read from the config at every step, so changed settings apply once reSchedule
 * cancels the pending task and restarts the cycle from the end step. With zero glasses no warning
 * is queued, and the cycle stops until reSchedule runs with a positive count.
 */
package cz.fensalin.waterwarner;

import com.ice.jni.registry.NoSuchValueException;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

public class WaterWarnerApp {

	private static Logger logger = Logger.getLogger(WaterWarnerApp.class.getName());

	private WaterWarnerConfig config;

	/**
	 * Single thread, so a warning task and an end task never run at the same time.
	 */
	private ScheduledExecutorService scheduler;

	/**
	 * The last task handed to the scheduler; reSchedule cancels it.
	 */
	private ScheduledFuture<?> currentTask;

	/**
	 * Set by playAudioClip, then stopped, closed and cleared by executeWarningEnd; null when no
	 * clip is playing.
	 */
	private AudioStream currentStream;

	private GuiHandler guiHandler;

	public WaterWarnerApp(WaterWarnerConfig config, GuiHandler guiHandler) {
		this.config = config;
		this.guiHandler = guiHandler;
		this.scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Writes the autostart registry entry before the first warning is queued.
	 */
	public void start() {
		setAutoStart();
		scheduleWarning();
	}

	/**
	 * Does nothing when the glass count is zero or less, which leaves no task queued.
	 */
	public void scheduleWarning() {
		if (config.getOptions().getNumberOfGlasses() > 0) {
			final int nextWarningTimeDelay = calculateNextWarningTimeDelay();
			currentTask = scheduler.schedule(new Runnable() {

				public void run() {
					executeWarningAndScheduleNext();
				}
			}, nextWarningTimeDelay, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Keeps the warning on screen for ten seconds before clearing it.
	 */
	private void scheduleWarningEnd() {
		currentTask = scheduler.schedule(new Runnable() {

			public void run() {
				executeWarningEnd();
			}
		}, 10, TimeUnit.SECONDS);
	}

	synchronized void executeWarningAndScheduleNext() {
		// Thread.interrupted also clears the flag, so the pool thread is not left interrupted for
		// later tasks.
		if (Thread.interrupted()) {
			return;
		}
		if (showToday()) {
			flashTrayIcon();
			popupMessage();
			playSound();
		}
		// The end step is queued even on disabled days, so the chain goes on and the day is
		// checked again at the next warning time.
		scheduleWarningEnd();
	}

	/**
	 * Maps today's day of week, as Joda-Time numbers it, to the matching day flag in the options.
	 */
	private boolean showToday() {
		LocalDate today = new LocalDate();
		int day = today.getDayOfWeek();
		switch (day) {
		case DateTimeConstants.MONDAY:
			return config.getOptions().isMondayOn();
		case DateTimeConstants.TUESDAY:
			return config.getOptions().isTuesdayOn();
		case DateTimeConstants.WEDNESDAY:
			return config.getOptions().isWednesdayOn();
		case DateTimeConstants.THURSDAY:
			return config.getOptions().isThursdayOn();
		case DateTimeConstants.FRIDAY:
			return config.getOptions().isFridayOn();
		case DateTimeConstants.SATURDAY:
			return config.getOptions().isSaturdayOn();
		case DateTimeConstants.SUNDAY:
			return config.getOptions().isSundayOn();
		default:
			return false;
		}
	}

	synchronized void executeWarningEnd() {
		if (Thread.interrupted()) {
			return;
		}
		// Only a clip started by playAudioClip is stopped here; a beep needs no cleanup.
		if (currentStream != null) {
			AudioPlayer.player.stop(currentStream);
			try {
				currentStream.close();
			} catch (IOException e) {
				logger.warning("Failed to close audio stream");
			}
			currentStream = null;
		}
		guiHandler.showNormalIcon();
		guiHandler.hideWarningMessage();
		// Closes the loop by queuing the next warning.
		scheduleWarning();
	}

	private void flashTrayIcon() {
		if (config.getOptions().isTrayIconFlashing()) {
			guiHandler.showWarningIcon();
		}
	}

	private void popupMessage() {
		if (config.getOptions().isPopupMessage()) {
			guiHandler.showWarningMessage();
		}
	}

	/**
	 * Each sound type maps to one action, and NO_SOUND plays nothing.
	 */
	public void playSound() {
		switch (config.getOptions().getSoundType()) {
		case BEEP:
			guiHandler.beep();
			break;
		case TRICKLE:
			// Resolved against the working directory, as a relative custom path is.
			playAudioClip("trickle.mp3");
			break;
		case CUSTOM_SOUND:
			playAudioClip(config.getOptions().getCustomSoundPath());
			break;
		case NO_SOUND:
			break;
		}
	}

	/**
	 * When the format is unsupported or reading fails, the failure is logged and the warning goes
	 * on without sound.
	 */
	public void playAudioClip(String clipFileName) {
		File file = new File(clipFileName);
		AudioInputStream in;
		try {
			in = AudioSystem.getAudioInputStream(file);
			currentStream = new AudioStream(in);
			AudioPlayer.player.start(currentStream);
		} catch (UnsupportedAudioFileException e) {
			logger.warning("Audio format not supported: " + e.getMessage());
		} catch (IOException e) {
			logger.warning("Failed to play audio: " + e.getMessage());
		}
	}

	/**
	 * Spreads the glasses evenly from timeFrom to timeTo and returns the milliseconds until the
	 * first slot not yet passed. With 9:00 to 17:00 and 9 glasses the period is 8 h / 8 =
	 * 3,600,000 ms. At 10:30 the loop steps past 9:00 and 10:00 and stops at 11:00, giving
	 * 1,800,000 ms.
	 */
	private int calculateNextWarningTimeDelay() {
		LocalTime nextWarningTime = config.getOptions().getTimeFrom();
		int glassCounter = 0;
		int period = 1;
		// With one glass the period stays 1 ms, so the only slot is timeFrom, and once it has
		// passed the loop ends after one step.
		if (config.getOptions().getNumberOfGlasses() > 1) {
			period = (config.getOptions().getTimeTo().getMillisOfDay() - config.getOptions().getTimeFrom().getMillisOfDay())
					/ (config.getOptions().getNumberOfGlasses() - 1);
		}
		LocalTime currentTime = new LocalTime();
		// A slot equal to the current time does not count as passed, so its delay is zero.
		while (currentTime.isAfter(nextWarningTime) && glassCounter < config.getOptions().getNumberOfGlasses()) {
			nextWarningTime = nextWarningTime.plusMillis(period);
			glassCounter++;
		}
		if (glassCounter < config.getOptions().getNumberOfGlasses()) {
			logger.fine("Next warning time: " + nextWarningTime);
			return nextWarningTime.getMillisOfDay() - currentTime.getMillisOfDay();
		} else {
			logger.fine("Next warning time tomorrow: " + config.getOptions().getTimeFrom());
			// After the last slot the delay runs to timeFrom tomorrow. At 18:00 with timeFrom 9:00
			// it is 9:00 − 18:00 + 24 h = 15 h.
			return (int) (config.getOptions().getTimeFrom().getMillisOfDay() - currentTime.getMillisOfDay() + TimeUnit.DAYS.toMillis(1));
		}
	}

	public void shutdown() {
		// shutdownNow interrupts a running task and drops the queued one; the scheduler cannot be
		// restarted afterwards.
		scheduler.shutdownNow();
	}

	/**
	 * Applies changed options at once: the pending task is cancelled, and the end step runs on the
	 * caller's thread, clearing any warning and queuing a fresh one.
	 */
	public synchronized void reSchedule() {
		if (currentTask != null) {
			// A task that has already started waits for this lock. The interrupt makes it return
			// at once, so only the chain that executeWarningEnd starts here goes on.
			currentTask.cancel(true);
		}
		executeWarningEnd();
	}

	/**
	 * Adds or removes the value WaterWarner under the current user's Windows Run key. When set, it
	 * holds the absolute path of WaterWarner.lnk in the working directory.
	 */
	public void setAutoStart() {
		RegistryKey regkey = Registry.HKEY_CURRENT_USER;
		RegistryKey key = Registry.openSubkey(regkey, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", 4);
		try {
			File wwStart = new File("WaterWarner.lnk");
			if (config.getOptions().isAutoStart()) {
				RegStringValue value = new RegStringValue(key, "WaterWarner", wwStart.getAbsolutePath());
				key.setValue(value);
			} else {
				try {
					// A missing value is not an error, so turning autostart off more than once is
					// allowed.
					key.deleteValue("WaterWarner");
				} catch (NoSuchValueException ex) {
					// no such value, ignore
				}
			}
			key.closeKey();
		} catch (RegistryException ex) {
			logger.warning("Failed to access registry: " + ex.getMessage());
		}
	}

}
