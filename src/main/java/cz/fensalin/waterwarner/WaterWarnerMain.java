/*
 * Entry point: loads the configuration first, then hands it to WaterWarnerGUIBuilder and calls
 * initializeApp.
 */
package cz.fensalin.waterwarner;

import cz.fensalin.waterwarner.gui.WaterWarnerGUIBuilder;

import java.io.IOException;

public class WaterWarnerMain {

	public static void main(String[] args) throws SecurityException, IOException {
		WaterWarnerConfig config = new WaterWarnerConfig();
		config.initialize();
		new WaterWarnerGUIBuilder(config).initializeApp();
	}

}
