/*
 * Checks that options written by saveOptions come back through a fresh config's initialize, that
 * loaded values are clamped, that the two times stay an hour apart, and that linklist.txt yields
 * one link per day. Both files are removed before each test, so loading starts from defaults and
 * no links; the Joda clock is restored after each test.
 */
package cz.fensalin.waterwarner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.fensalin.waterwarner.WaterWarnerOptionsData.SoundType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WaterWarnerConfigTest {

	private File optionsFile = new File("WaterWarner.xml");

	private File linkListFile = new File("linklist.txt");

	@Before
	public void setUp() {
		optionsFile.delete();
		linkListFile.delete();
	}

	@After
	public void tearDown() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	/**
	 * A new instance each time, so values can only come from the files, as at program start.
	 */
	private static WaterWarnerConfig load() {
		WaterWarnerConfig config = new WaterWarnerConfig();
		config.initialize();
		return config;
	}

	@Test
	public void savedOptionsAreLoadedAtStart() throws Exception {
		WaterWarnerConfig config = load();
		// Nine glasses is the default when no options file exists.
		assertEquals(9, config.getOptions().getNumberOfGlasses());
		WaterWarnerOptionsData options = config.getOptions();
		options.setTimeFrom(new LocalTime(7, 30));
		options.setTimeTo(new LocalTime(12, 0));
		options.setSundayOn(false);
		options.setNumberOfGlasses(4);
		options.setSoundType(SoundType.CUSTOM_SOUND);
		options.setCustomSoundPath("/sounds/drop.wav");
		options.setAutoStart(false);
		config.saveOptions();
		// Times are stored as milliseconds of the day: 7:30 is 7 × 3,600,000 + 30 × 60,000 =
		// 27,000,000.
		assertTrue(new String(Files.readAllBytes(optionsFile.toPath()), StandardCharsets.UTF_8)
				.contains("<timeFrom>27000000</timeFrom>"));

		WaterWarnerOptionsData loaded = load().getOptions();
		assertEquals(new LocalTime(7, 30), loaded.getTimeFrom());
		assertEquals(new LocalTime(12, 0), loaded.getTimeTo());
		assertFalse(loaded.isSundayOn());
		// Monday was not touched, so it must keep its default.
		assertTrue(loaded.isMondayOn());
		assertEquals(4, loaded.getNumberOfGlasses());
		assertEquals(SoundType.CUSTOM_SOUND, loaded.getSoundType());
		assertEquals("/sounds/drop.wav", loaded.getCustomSoundPath());
		assertFalse(loaded.isAutoStart());
	}

	@Test
	public void loadedGlassesAreBroughtIntoRange() throws Exception {
		// A file holding only the glasses element still loads; 40 is cut to the maximum and -3
		// raised to 0.
		Files.write(optionsFile.toPath(),
				"<waterWarnerOptionsData><numberOfGlasses>40</numberOfGlasses></waterWarnerOptionsData>".getBytes());
		assertEquals(WaterWarnerOptionsData.MAXIMUM_GLASSES_PER_DAY, load().getOptions().getNumberOfGlasses());
		Files.write(optionsFile.toPath(),
				"<waterWarnerOptionsData><numberOfGlasses>-3</numberOfGlasses></waterWarnerOptionsData>".getBytes());
		assertEquals(0, load().getOptions().getNumberOfGlasses());
	}

	@Test
	public void timesStayAnHourApartWithinTheDay() {
		WaterWarnerOptionsData options = new WaterWarnerOptionsData();
		// Moving the start to 16:30 pushes the end to 17:30, keeping one hour between them.
		options.setTimeFrom(new LocalTime(16, 30));
		assertEquals(new LocalTime(17, 30), options.getTimeTo());
		// 23:30 leaves no hour before midnight, so the start falls back to 22:59 and the end to
		// 23:59.
		options.setTimeFrom(new LocalTime(23, 30));
		assertEquals(new LocalTime(22, 59), options.getTimeFrom());
		assertEquals(new LocalTime(23, 59), options.getTimeTo());
		// Moving the end to 0:30 works the other way: it rises to 1:00 so the start can sit at
		// 0:00.
		options.setTimeTo(new LocalTime(0, 30));
		assertEquals(new LocalTime(1, 0), options.getTimeTo());
		assertEquals(new LocalTime(0, 0), options.getTimeFrom());
	}

	@Test
	public void todayLinkComesFromTheLinkListAndStaysForTheDay() throws Exception {
		assertNull(load().getTodayLink());

		// The blank line is expected to be dropped from the links.
		Files.write(linkListFile.toPath(), Arrays.asList("http://a.example", "", "http://b.example", "http://c.example"));
		WaterWarnerConfig config = load();
		assertEquals(Arrays.asList("http://a.example", "http://b.example", "http://c.example"), config.getLinks());
		// Day 20000 after the epoch: 1 s after its start and 1 s before its end must give the same
		// link, and 1 s into the next day a different one.
		long day = 20000L * DateTimeConstants.MILLIS_PER_DAY;
		DateTimeUtils.setCurrentMillisFixed(day + 1000);
		String todayLink = config.getTodayLink();
		DateTimeUtils.setCurrentMillisFixed(day + DateTimeConstants.MILLIS_PER_DAY - 1000);
		assertEquals(todayLink, config.getTodayLink());
		DateTimeUtils.setCurrentMillisFixed(day + DateTimeConstants.MILLIS_PER_DAY + 1000);
		assertNotEquals(todayLink, config.getTodayLink());
	}

	@Test
	public void versionComesFromBuildNumber() {
		assertEquals("1.0.1", VersionInfo.getVersion());
	}

}
