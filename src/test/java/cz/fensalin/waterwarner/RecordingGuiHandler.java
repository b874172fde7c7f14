/*
 * Test double for GuiHandler whose methods only append their own name to calls, so tests can
 * compare GUI effects with an expected sequence.
 */
package cz.fensalin.waterwarner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the scheduler's GUI calls by name, in order.
 */
public class RecordingGuiHandler implements GuiHandler {

	/**
	 * Copy-on-write, because scheduler threads append while the test thread polls, compares and
	 * clears it.
	 */
	public List<String> calls = new CopyOnWriteArrayList<String>();

	public void hideWarningMessage() {
		calls.add("hideWarningMessage");
	}

	public void showWarningMessage() {
		calls.add("showWarningMessage");
	}

	public void beep() {
		calls.add("beep");
	}

	public void showWarningIcon() {
		calls.add("showWarningIcon");
	}

	public void showNormalIcon() {
		calls.add("showNormalIcon");
	}

}
