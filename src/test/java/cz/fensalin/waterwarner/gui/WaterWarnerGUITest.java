/*
 * Tests the SWT parts on a real display: the options dialog is opened, its controls are found by
 * walking the widget tree, driven by setting text or selection and sending events by hand, and the
 * saved file or recorded GUI calls are checked. One test runs the whole program through
 * WaterWarnerMain.main, collecting tray and menu state from display timers queued before its event
 * loop starts. The last test checks that links that cannot be opened are logged as warnings.
 */
package cz.fensalin.waterwarner.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import cz.fensalin.waterwarner.RecordingGuiHandler;
import cz.fensalin.waterwarner.WaterWarnerApp;
import cz.fensalin.waterwarner.WaterWarnerConfig;
import cz.fensalin.waterwarner.WaterWarnerMain;
import cz.fensalin.waterwarner.WaterWarnerOptionsData;
import cz.fensalin.waterwarner.WaterWarnerOptionsData.SoundType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TrayItem;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs under the stand-in desktop (Xvfb with a tray), as the README's test command starts it.
 */
public class WaterWarnerGUITest {

	private WaterWarnerConfig config = new WaterWarnerConfig();

	private RecordingGuiHandler gui = new RecordingGuiHandler();

	private WaterWarnerApp app;

	private Shell openOptions() {
		// The constructor is expected to return with the dialog open; its shell is taken as the
		// last one the display lists.
		new OptionsDialog(null, config, app);
		Shell[] shells = Display.getDefault().getShells();
		return shells[shells.length - 1];
	}

	private static List<Control> controls(Composite parent) {
		List<Control> controls = new ArrayList<Control>();
		// Depth-first, each control before its children, so controls come in the dialog's layout
		// order.
		for (Control control : parent.getChildren()) {
			controls.add(control);
			if (control instanceof Composite) {
				controls.addAll(controls((Composite) control));
			}
		}
		return controls;
	}

	/**
	 * The dialog's text fields in their order: time from, time to, glasses.
	 */
	private static List<Text> fields(Shell shell) {
		List<Text> fields = new ArrayList<Text>();
		for (Control control : controls(shell)) {
			if (control instanceof Text) {
				fields.add((Text) control);
			}
		}
		return fields;
	}

	private static Button button(Shell shell, String text) {
		for (Control control : controls(shell)) {
			if (control instanceof Button && ((Button) control).getText().equals(text)) {
				return (Button) control;
			}
		}
		throw new AssertionError("No button " + text);
	}

	private static void click(Button button) {
		// SWT sends no Selection event when code calls setSelection, so a button's handler runs
		// only through this.
		button.notifyListeners(SWT.Selection, new Event());
	}

	private List<String> texts(Menu menu) {
		List<String> texts = new ArrayList<String>();
		for (MenuItem item : menu.getItems()) {
			// A separator has empty text, which is why the expected menu contains an empty label.
			texts.add(item.getText());
		}
		return texts;
	}

	@Before
	public void setUp() {
		// GTK is loaded by SWT first, as in the program, so that AWT's Desktop shares it.
		Display.getDefault();
		// No saved options, so initialize gives defaults and the cancel test can check that
		// nothing was written.
		new File("WaterWarner.xml").delete();
		config.initialize();
		app = new WaterWarnerApp(config, gui);
	}

	@After
	public void tearDown() {
		app.shutdown();
		DateTimeUtils.setCurrentMillisSystem();
	}

	@Test
	public void startShowsTrayWarningAndMenuAndCloseEnds() throws Exception {
		// main is given no config, so the links and the options with popup and beep are written to
		// disk for it to read.
		Files.write(new File("linklist.txt").toPath(), Arrays.asList("http://a.example", "http://b.example"));
		WaterWarnerConfig saved = new WaterWarnerConfig();
		saved.setOptions(new WaterWarnerOptionsData());
		saved.getOptions().setPopupMessage(true);
		saved.getOptions().setSoundType(SoundType.BEEP);
		saved.saveOptions();
		DateTimeUtils.setCurrentMillisFixed(new LocalDateTime(2026, 12, 17, 9, 59, 59, 500).toDateTime().getMillis());

		final Display display = Display.getDefault();
		final List<Object> seen = new ArrayList<Object>();
		final Menu[] shownMenu = new Menu[1];
		// Catches the menu when it is shown, since the test has no other handle on the tray's
		// menu.
		display.addFilter(SWT.Show, new Listener() {
			public void handleEvent(Event event) {
				if (event.widget instanceof Menu) {
					shownMenu[0] = (Menu) event.widget;
				}
			}
		});
		display.timerExec(200, new Runnable() {
			public void run() {
				seen.add(display.getSystemTray().getItem(0).getImage());
			}
		});
		// At 2 s, past the slot, the image, tooltip text and tooltip visibility are recorded, then
		// the tray menu is requested.
		display.timerExec(2000, new Runnable() {
			public void run() {
				TrayItem trayItem = display.getSystemTray().getItem(0);
				seen.add(trayItem.getImage());
				seen.add(trayItem.getToolTipText());
				seen.add(trayItem.getToolTip().getVisible());
				trayItem.notifyListeners(SWT.MenuDetect, new Event());
				display.timerExec(500, new Runnable() {
					public void run() {
						// Item 1 carries the links submenu and item 4 is Close, whose selection is
						// expected to end main.
						seen.add(texts(shownMenu[0]));
						seen.add(texts(shownMenu[0].getItem(1).getMenu()));
						shownMenu[0].getItem(4).notifyListeners(SWT.Selection, new Event());
					}
				});
			}
		});
		// Blocks in the event loop until Close; the widgets are gone afterwards, which is why
		// values were copied into seen inside the timers.
		WaterWarnerMain.main(new String[0]);

		// seen holds, in order: the image at 200 ms and at 2 s, the tooltip text, its visibility,
		// the menu labels and the submenu labels.
		assertNotSame(seen.get(0), seen.get(1));
		assertEquals("Water Warner", seen.get(2));
		assertEquals(true, seen.get(3));
		// The menu ends with a separator and the link chosen for the fixed day.
		assertEquals(Arrays.asList("Options", "Links", "Article", "About", "Close", "", "http://a.example"), seen.get(4));
		assertEquals(Arrays.asList("http://a.example", "http://b.example"), seen.get(5));
		assertTrue(display.isDisposed());
	}

	@Test
	public void optionsSaveWritesTheFieldsAndReschedules() {
		Shell shell = openOptions();
		List<Text> fields = fields(shell);
		// Time and glasses are typed; 20 is cut to 15 in the field at once.
		fields.get(0).setText("8:00AM");
		fields.get(2).setText("20");
		assertEquals("15", fields.get(2).getText());
		button(shell, "Sun").setSelection(false);
		// Radio buttons set from code do not clear each other, so Trickle is cleared by hand
		// before Beep is set.
		button(shell, "Trickle").setSelection(false);
		button(shell, "Beep").setSelection(true);
		button(shell, "Start with the system").setSelection(false);
		click(button(shell, "Save"));
		assertTrue(shell.isDisposed());
		// Saving reschedules, which shows as the same reset pair that ends a warning.
		assertEquals(Arrays.asList("showNormalIcon", "hideWarningMessage"), gui.calls);

		WaterWarnerConfig saved = new WaterWarnerConfig();
		// A fresh config reads the file, so the values can only come from what Save wrote.
		saved.loadOptions();
		assertEquals(new LocalTime(8, 0), saved.getOptions().getTimeFrom());
		assertEquals(15, saved.getOptions().getNumberOfGlasses());
		assertFalse(saved.getOptions().isSundayOn());
		assertEquals(SoundType.BEEP, saved.getOptions().getSoundType());
		assertFalse(saved.getOptions().isAutoStart());
	}

	@Test
	public void optionsDefaultsRefillAndCancelKeepsNothing() {
		// Set before opening, so the field starts at 5 rather than the default.
		config.getOptions().setNumberOfGlasses(5);
		Shell shell = openOptions();
		Text glasses = fields(shell).get(2);
		button(shell, "Mon").setSelection(false);
		click(button(shell, "Defaults"));
		assertEquals("9", glasses.getText());
		assertTrue(button(shell, "Mon").getSelection());
		glasses.setText("3");
		click(button(shell, "Cancel"));
		assertTrue(shell.isDisposed());
		// Cancel leaves the config as it was and, with the file removed in setUp, writes none.
		assertEquals(5, config.getOptions().getNumberOfGlasses());
		assertFalse(new File("WaterWarner.xml").exists());
	}

	@Test
	public void optionsFieldsKeepTheirRules() {
		Shell shell = openOptions();
		List<Text> fields = fields(shell);
		Text timeFrom = fields.get(0);
		timeFrom.notifyListeners(SWT.FocusIn, new Event());
		// Invalid text turns red while editing; on leaving the field the last valid time comes
		// back.
		timeFrom.setText("9:00XX");
		assertEquals(shell.getDisplay().getSystemColor(SWT.COLOR_RED), timeFrom.getForeground());
		timeFrom.notifyListeners(SWT.FocusOut, new Event());
		assertEquals("9:00AM", timeFrom.getText());
		timeFrom.notifyListeners(SWT.FocusIn, new Event());
		// As in the options, a start of 4:30PM pushes the end an hour later.
		timeFrom.setText("4:30PM");
		timeFrom.notifyListeners(SWT.FocusOut, new Event());
		assertEquals("5:30PM", fields.get(1).getText());

		Text glasses = fields.get(2);
		// Empty becomes 0, text that is not a number is refused, and 99999999999, beyond the int
		// range, is cut to 15 like 20 was.
		glasses.setText("");
		assertEquals("0", glasses.getText());
		glasses.setText("12");
		glasses.setText("1a");
		assertEquals("12", glasses.getText());
		glasses.setText("99999999999");
		assertEquals("15", glasses.getText());

		// Browse is enabled only while Custom sound is selected; selection is set by hand and the
		// handler run with click.
		Button customSound = button(shell, "Custom sound");
		Button browse = button(shell, "Browse...");
		assertFalse(browse.getEnabled());
		button(shell, "Trickle").setSelection(false);
		customSound.setSelection(true);
		click(customSound);
		assertTrue(browse.getEnabled());
		customSound.setSelection(false);
		click(customSound);
		assertFalse(browse.getEnabled());
		click(button(shell, "Cancel"));
	}

	@Test
	public void linksOpenAndAFailureIsLogged() {
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// The handler goes on the builder's class logger, which is shared across the JVM, so
		// finally takes it off again.
		Logger logger = Logger.getLogger(WaterWarnerGUIBuilder.class.getName());
		logger.addHandler(handler);
		try {
			WaterWarnerGUIBuilder builder = new WaterWarnerGUIBuilder(config);
			builder.showUrl(config.getArticleUrl());
			assertTrue(records.isEmpty());
			// An address without a scheme and one containing a space are each expected to log one
			// WARNING.
			builder.showUrl("www.hydration-reminder.example");
			assertEquals(Level.WARNING, records.get(0).getLevel());
			builder.showUrl("http://www.hydration-reminder.example/drink water");
			assertEquals(Level.WARNING, records.get(1).getLevel());
		} finally {
			logger.removeHandler(handler);
		}
	}

}
