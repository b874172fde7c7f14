package cz.fensalin.waterwarner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXB;

/**
 * Holds the text bundle, the link list and the options. Call inititalize before anything reads
 * them.
 */
public class WaterWarnerConfig {

	private static Logger logger = Logger.getLogger(WaterWarnerConfig.class.getName());

	private ResourceBundle bundle;

	private List<String> links = new ArrayList<String>();

	private WaterWarnerOptionsData options;

	public void inititalize() {
		bundle = ResourceBundle.getBundle("WaterWarner");
		loadLinks();
		loadOptions();
	}

	/**
	 * Blank lines are skipped. A missing file leaves the list empty.
	 */
	private void loadLinks() {
		File linkListFile = new File("linklist.txt");
		if (linkListFile.exists()) {
			BufferedReader reader;
			try {
				reader = new BufferedReader(new FileReader(linkListFile));
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.isEmpty()) {
						links.add(line);
					}
				}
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
		return "www.hydration-reminder.example";
	}

	public List<String> getLinks() {
		return links;
	}

	/**
	 * Picks a link from the seconds since the epoch modulo the list size, so the choice changes
	 * every second. For 3 links at second 7 it is index 1. Returns null when the list is empty.
	 */
	public String getTodayLink() {
		if (links.size() == 0) {
			return null;
		}
		int linkPosition = (int) (System.currentTimeMillis() / (1000)) % links.size();
		return links.get(linkPosition);
	}

	/**
	 * Defaults are set first, so without the file the defaults apply. An existing file replaces
	 * them completely.
	 */
	public void loadOptions() {
		this.options = new WaterWarnerOptionsData();
		File optionsFile = new File("WaterWarner.xml");
		if (optionsFile.exists()) {
			this.options = JAXB.unmarshal(optionsFile, WaterWarnerOptionsData.class);
			validateOptions(this.options);
		}
	}

	private void validateOptions(WaterWarnerOptionsData options) {
	}

	public void saveOptions() {
		try {
			// Overwrites WaterWarner.xml in the working directory.
			JAXB.marshal(this.options, new FileOutputStream("WaterWarner.xml"));
		} catch (FileNotFoundException e) {
			logger.log(Level.SEVERE, "Failed to save options", e);
		}
	}

	public WaterWarnerOptionsData getOptions() {
		return this.options;
	}

	public void setOptions(WaterWarnerOptionsData options) {
		this.options = options;
	}

}
