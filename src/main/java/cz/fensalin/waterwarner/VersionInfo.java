/*
 * Builds a version string from the classpath resource build.number, which is read as a properties
 * file. Both keys must be present. Otherwise, or when the resource is missing or cannot be read,
 * the result is N/A. For version.number 1.2 and build.number 34 it returns 1.2.34.
 */
package cz.fensalin.waterwarner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

public class VersionInfo {

	private static Logger logger = Logger.getLogger(VersionInfo.class.getName());

	private static String VERSION_NUMBER_KEY = "version.number";

	private static String BUILD_NUMBER_KEY = "build.number";

	public static String getVersion() {
		Properties versionProperties = new Properties();
		String version = "N/A";
		try {
			final InputStream inputStream = VersionInfo.class.getResourceAsStream("/build.number");
			if (inputStream != null) {
				versionProperties.load(inputStream);
				inputStream.close();
				if (versionProperties.containsKey(VERSION_NUMBER_KEY) && versionProperties.containsKey(BUILD_NUMBER_KEY)) {
					version = versionProperties.getProperty(VERSION_NUMBER_KEY) + "." + versionProperties.getProperty(BUILD_NUMBER_KEY);
				}
			}
		} catch (IOException e) {
			logger.warning("Reading of version info failed");
		}
		return version;
	}

}
