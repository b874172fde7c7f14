/*
 * Loads the settings the app runs on: UI texts from the WaterWarner resource bundle, a list of
 * links from linklist.txt, and options from WaterWarner.xml, both files in the working directory.
 * A missing file leaves an empty link list or default options. saveOptions writes the current
 * options back to the same XML file.
 */
package cz.fensalin.waterwarner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXB;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeUtils;

/**
 * Holds the text bundle, the link list and the options. Call initialize before anything reads
 * them.
 */
public class WaterWarnerConfig {

	private static Logger logger = Logger.getLogger(WaterWarnerConfig.class.getName());

	private ResourceBundle bundle;

	/**
	 * Only appended to by loadLinks. It stays empty when the file is missing, and keeps any lines
	 * read before a read error.
	 */
	private List<String> links = new ArrayList<String>();

	private WaterWarnerOptionsData options;

	public void initialize() {
		bundle = ResourceBundle.getBundle("WaterWarner");
		loadLinks();
		loadOptions();
	}

	private void loadLinks() {
		File linkListFile = new File("linklist.txt");
		if (linkListFile.exists()) {
			BufferedReader reader;
			try {
				reader = new BufferedReader(new FileReader(linkListFile));
				String line;
				while ((line = reader.readLine()) != null) {
					// Blank lines are skipped, so they never count in the daily pick.
					if (!line.isEmpty()) {
						links.add(line);
					}
				}
				reader.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Failed to read link list file", e);
			}
		} else {
			logger.warning("Link list file does not exist");
		}
	}

	public String getText(String key) {
		return bundle.getString(key);
	}

	public String getArticleUrl() {
		return "http://www.hydration-reminder.example";
	}

	/**
	 * Returns the list itself, so changes made by a caller are seen by getTodayLink.
	 */
	public List<String> getLinks() {
		return links;
	}

	/**
	 * Picks a link from the days since the epoch modulo the list size, so the choice changes once
	 * a day. For 3 links on day 7 it is index 1. Returns null when the list is empty.
	 */
	public String getTodayLink() {
		if (links.size() == 0) {
			return null;
		}
		// Counts from epoch milliseconds, so the day changes at midnight UTC.
		int linkPosition = (int) (DateTimeUtils.currentTimeMillis() / DateTimeConstants.MILLIS_PER_DAY) % links.size();
		return links.get(linkPosition);
	}

	public void loadOptions() {
		// Starts from defaults, so options is never null even without the file.
		this.options = new WaterWarnerOptionsData();
		File optionsFile = new File("WaterWarner.xml");
		if (optionsFile.exists()) {
			this.options = JAXB.unmarshal(optionsFile, WaterWarnerOptionsData.class);
			validateOptions(this.options);
		}
	}

	private void validateOptions(WaterWarnerOptionsData options) {
		// Clamps to 0..MAXIMUM_GLASSES_PER_DAY, so 20 becomes 15 and -3 becomes 0. Only a changed
		// value is logged and written back.
		int glasses = Math.max(0, Math.min(options.getNumberOfGlasses(), WaterWarnerOptionsData.MAXIMUM_GLASSES_PER_DAY));
		if (glasses != options.getNumberOfGlasses()) {
			logger.warning("Number of glasses " + options.getNumberOfGlasses() + " out of range, using " + glasses);
			options.setNumberOfGlasses(glasses);
		}
	}

	public void saveOptions() {
		try {
			FileOutputStream outputStream = new FileOutputStream("WaterWarner.xml");
			JAXB.marshal(this.options, outputStream);
			outputStream.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to save options", e);
		}
	}

	/**
	 * Returns the live object, which the app reads at every scheduling step.
	 */
	public WaterWarnerOptionsData getOptions() {
		return this.options;
	}

	public void setOptions(WaterWarnerOptionsData options) {
		this.options = options;
	}

}
