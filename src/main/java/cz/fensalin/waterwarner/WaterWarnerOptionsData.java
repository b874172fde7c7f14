/*
 * Holds the user's reminder settings with their defaults: nine glasses from 9:00 to 17:00 on every
 * day, the trickle sound, a flashing tray icon, no popup, and autostart on. WaterWarnerConfig
 * reads and writes instances as XML through JAXB, and the adapter stores both times as
 * milliseconds of the day. The time setters keep timeTo at least one hour after timeFrom by moving
 * the other bound.
 */
package cz.fensalin.waterwarner;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.joda.time.LocalTime;

public class WaterWarnerOptionsData implements Cloneable {

	private static Logger logger = Logger.getLogger(WaterWarnerConfig.class.getName());

	public enum SoundType {
		NO_SOUND, BEEP, TRICKLE, CUSTOM_SOUND;
	}

	/**
	 * Upper bound applied when options are loaded; setNumberOfGlasses does not check it.
	 */
	public static int MAXIMUM_GLASSES_PER_DAY = 15;

	/**
	 * Caps timeFrom so that adding one hour stays within the day: 22:59 plus one hour is 23:59.
	 */
	public static LocalTime MAXIMUM_TIME_FROM = new LocalTime(22, 59);

	/**
	 * Floor for timeTo, so that subtracting one hour gives 00:00 at the earliest.
	 */
	public static LocalTime MINIMUM_TIME_TO = new LocalTime(01, 00);

	private LocalTime timeFrom = new LocalTime(9, 00);

	private LocalTime timeTo = new LocalTime(17, 00);

	private boolean isMondayOn = true;

	private boolean isTuesdayOn = true;

	private boolean isWednesdayOn = true;

	private boolean isThursdayOn = true;

	private boolean isFridayOn = true;

	private boolean isSaturdayOn = true;

	private boolean isSundayOn = true;

	private int numberOfGlasses = 9;

	private SoundType soundType = SoundType.TRICKLE;

	/**
	 * Only read for CUSTOM_SOUND, where a relative path resolves against the working directory.
	 */
	private String customSoundPath = null;

	private boolean isTrayIconFlashing = true;

	private boolean isPopupMessage = false;

	private boolean isAutoStart = true;

	@Override
	public WaterWarnerOptionsData clone() {
		WaterWarnerOptionsData clone = null;
		try {
			// Copies field by field. The LocalTime fields are immutable Joda values, and the
			// setters replace them, so changing a copy's times never changes the original.
			clone = (WaterWarnerOptionsData) super.clone();
		} catch (CloneNotSupportedException e) {
			logger.log(Level.SEVERE, "Failed to clone", e);
			// Cannot happen because the class implements Cloneable; wrapping it means callers need
			// no checked exception.
			throw new IllegalStateException(e);
		}
		return clone;
	}

	@XmlJavaTypeAdapter(IntegerToLocalTimeAdapter.class)
	public LocalTime getTimeFrom() {
		return timeFrom;
	}

	public void setTimeFrom(LocalTime timeFrom) {
		if (timeFrom.isAfter(MAXIMUM_TIME_FROM)) {
			timeFrom = MAXIMUM_TIME_FROM;
		}
		this.timeFrom = timeFrom;
		LocalTime timeToMinimum = timeFrom.plusHours(1);
		// Pushes timeTo later instead of rejecting the value: with timeTo 17:00, setting 16:30
		// moves timeTo to 17:30.
		if (timeTo.isBefore(timeToMinimum)) {
			this.timeTo = timeToMinimum;
		}
	}

	@XmlJavaTypeAdapter(IntegerToLocalTimeAdapter.class)
	public LocalTime getTimeTo() {
		return timeTo;
	}

	public void setTimeTo(LocalTime timeTo) {
		if (timeTo.isBefore(MINIMUM_TIME_TO)) {
			timeTo = MINIMUM_TIME_TO;
		}
		this.timeTo = timeTo;
		LocalTime timeFromMaximum = timeTo.minusHours(1);
		// Pulls timeFrom earlier: with timeFrom 9:00, setting timeTo to 9:30 moves timeFrom to
		// 8:30.
		if (timeFrom.isAfter(timeFromMaximum)) {
			this.timeFrom = timeFromMaximum;
		}
	}

	public boolean isMondayOn() {
		return isMondayOn;
	}

	public void setMondayOn(boolean isMondayOn) {
		this.isMondayOn = isMondayOn;
	}

	public boolean isTuesdayOn() {
		return isTuesdayOn;
	}

	public void setTuesdayOn(boolean isTuesdayOn) {
		this.isTuesdayOn = isTuesdayOn;
	}

	public boolean isWednesdayOn() {
		return isWednesdayOn;
	}

	public void setWednesdayOn(boolean isWednesdayOn) {
		this.isWednesdayOn = isWednesdayOn;
	}

	public boolean isThursdayOn() {
		return isThursdayOn;
	}

	public void setThursdayOn(boolean isThursdayOn) {
		this.isThursdayOn = isThursdayOn;
	}

	public boolean isFridayOn() {
		return isFridayOn;
	}

	public void setFridayOn(boolean isFridayOn) {
		this.isFridayOn = isFridayOn;
	}

	public boolean isSaturdayOn() {
		return isSaturdayOn;
	}

	public void setSaturdayOn(boolean isSaturdayOn) {
		this.isSaturdayOn = isSaturdayOn;
	}

	public boolean isSundayOn() {
		return isSundayOn;
	}

	public void setSundayOn(boolean isSundayOn) {
		this.isSundayOn = isSundayOn;
	}

	public int getNumberOfGlasses() {
		return numberOfGlasses;
	}

	public void setNumberOfGlasses(int numberOfGlasses) {
		// No range check here; WaterWarnerConfig clamps the loaded value, and zero stops all
		// warnings.
		this.numberOfGlasses = numberOfGlasses;
	}

	public SoundType getSoundType() {
		return soundType;
	}

	public void setSoundType(SoundType soundType) {
		this.soundType = soundType;
	}

	public String getCustomSoundPath() {
		return customSoundPath;
	}

	public void setCustomSoundPath(String customSoundPath) {
		this.customSoundPath = customSoundPath;
	}

	public boolean isTrayIconFlashing() {
		return isTrayIconFlashing;
	}

	public void setTrayIconFlashing(boolean isTrayIconFlashing) {
		this.isTrayIconFlashing = isTrayIconFlashing;
	}

	public boolean isPopupMessage() {
		return isPopupMessage;
	}

	public void setPopupMessage(boolean isPopupMessage) {
		this.isPopupMessage = isPopupMessage;
	}

	public boolean isAutoStart() {
		return isAutoStart;
	}

	public void setAutoStart(boolean isAutoStart) {
		this.isAutoStart = isAutoStart;
	}

}
