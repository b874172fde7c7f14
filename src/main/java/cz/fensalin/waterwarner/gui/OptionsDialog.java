/*
 * Edits the warner's options in a window: hours and weekdays of operation, glasses per day,
 * warning sound, tray flashing, popup and autostart. The constructor builds the widgets panel by
 * panel, shows the shell and then fills the widgets from the stored options through
 * setFieldsFromOptionsData. Save copies the widget values back through setOptionsDataFromFields,
 * saves the config, closes the window and asks the app to reschedule and reapply autostart.
 * Listeners check input as it is typed: time fields turn red while unparseable and are rewritten
 * or restored on focus loss, and the glasses field accepts only digits, clamped to a maximum. One
 * formatter serves for showing, checking and parsing both time fields.
 */
package cz.fensalin.waterwarner.gui;

import cz.fensalin.waterwarner.WaterWarnerApp;
import cz.fensalin.waterwarner.WaterWarnerConfig;
import cz.fensalin.waterwarner.WaterWarnerOptionsData;
import cz.fensalin.waterwarner.WaterWarnerOptionsData.SoundType;

import java.math.BigInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class OptionsDialog {
	
	private Shell sShell = null;
	private Composite timeOfOperationPanel = null;
	private Label timesLabel = null;
	private Text timeFrom = null;
	private Label toLabel = null;
	private Text timeTo = null;
	private Composite daysOfOperationPanel = null;
	private Button monday = null;
	private Button tuesday = null;
	private Button wednesday = null;
	private Button thursday = null;
	private Button friday = null;
	private Button saturday = null;
	private Button sunday = null;
	private Label daysLabel = null;
	private Composite numberOfGlassesPanel = null;
	private Label numberOfGlassesLabel = null;
	private Text numberOfGlasses = null;
	private Composite soundsPanel = null;
	private Label soundLabel = null;
	private Button noSound = null;
	private Button beep = null;
	private Button trickle = null;
	private Button customSound = null;
	private Button selectSound = null;
	private Button trayIconFlashing = null;
	private Button showPopupMessage = null;
	private Button autoStart = null;
	private Composite buttonPanel = null;
	private Button saveButton = null;
	private Button defaultsButton = null;
	private Button cancelButton = null;
	
	private WaterWarnerConfig config;
	private WaterWarnerApp app;
	/**
	 * Shared by the modify and focus listeners, setFieldsFromOptionsData and
	 * setOptionsDataFromFields, so all of them read and write the same text form.
	 */
	private DateTimeFormatter timeFormatter;
	/**
	 * Text of the from field when it last gained focus, put back if the field loses focus while
	 * either time fails to parse.
	 */
	private String lastTimeFrom;
	/**
	 * Same as lastTimeFrom, for the to field.
	 */
	private String lastTimeTo;
	
	public OptionsDialog(Image appIcon, WaterWarnerConfig config, WaterWarnerApp app) {
		super();
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		// Hour on the 12-hour clock counted from 0 (at least one digit), a colon, two-digit
		// minutes and the locale's half-day text; in an English locale 21:05 prints as 9:05PM and
		// noon as 0:00PM.
		builder.appendHourOfHalfday(1).appendLiteral(':').appendMinuteOfHour(2).appendHalfdayOfDayText();
        this.timeFormatter = builder.toFormatter();
		this.config = config;
		this.app = app;
		createSShell();
		this.sShell.setImage(appIcon);
		// pack resizes the shell to its content's preferred size, replacing the size set in
		// createSShell.
		this.sShell.pack();
		this.sShell.setVisible(true);
		// Runs last because every widget must exist first; the setText calls fire the modify
		// listeners, which color the time fields and check the glasses value.
		setFieldsFromOptionsData(config.getOptions());
	}
	
	/**
	 * Save and Cancel dispose the shell, so this tells a caller whether the window has been
	 * closed.
	 */
	public boolean isDisposed() {
		return sShell.isDisposed();
	}
	
	public void setActive() {
		this.sShell.setActive();
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		// No parent shell, so the window is top-level; DIALOG_TRIM gives it a title bar, border
		// and close box.
		sShell = new Shell(SWT.DIALOG_TRIM);
		sShell.setText(config.getText(".options.title"));
		// The layout has one column, so the order in which the panels and checkboxes are created
		// is their top-to-bottom order in the window.
		createTimeOfOperationPanel();
		sShell.setLayout(gridLayout);
		createDaysOfOperationPanel();
		createNumberOfGlassesPanel();
		createSoundsPanel();
		sShell.setSize(new Point(545, 316));
		trayIconFlashing = new Button(sShell, SWT.CHECK);
		trayIconFlashing.setText(config.getText(".options.trayIconFlashing"));
		showPopupMessage = new Button(sShell, SWT.CHECK);
		showPopupMessage.setText(config.getText(".options.popupMessage"));
		autoStart = new Button(sShell, SWT.CHECK);
		autoStart.setText(config.getText(".options.autoStart"));
		createButtonPanel();
	}

	/**
	 * This method initializes timeOfOperationPanel	
	 *
	 */
	private void createTimeOfOperationPanel() {
		GridLayout gridLayout1 = new GridLayout();
		// Four columns keep the label, from field, "to" label and to field on one row.
		gridLayout1.numColumns = 4;
		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.verticalAlignment = GridData.CENTER;
		timeOfOperationPanel = new Composite(sShell, SWT.NONE);
		timeOfOperationPanel.setLayoutData(gridData2);
		timeOfOperationPanel.setLayout(gridLayout1);
		timesLabel = new Label(timeOfOperationPanel, SWT.NONE);
		timesLabel.setText(config.getText(".options.timesOfOperation"));
		timeFrom = new Text(timeOfOperationPanel, SWT.BORDER);
		// Parses the text on every change only to color it: black when the formatter accepts it,
		// red when parseDateTime throws.
		timeFrom.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
		public void modifyText(org.eclipse.swt.events.ModifyEvent e) {
			Text textWidget = (Text) e.widget;
			try {
				timeFormatter.parseDateTime(textWidget.getText());
				textWidget.setForeground(sShell.getDisplay().getSystemColor(SWT.COLOR_BLACK));
			} catch(IllegalArgumentException iae) {
				textWidget.setForeground(sShell.getDisplay().getSystemColor(SWT.COLOR_RED));
			}
		}
		});
		timeFrom.addFocusListener(new org.eclipse.swt.events.FocusListener() {
		public void focusGained(org.eclipse.swt.events.FocusEvent e) {
			Text textWidget = (Text) e.widget;
			lastTimeFrom = textWidget.getText();
		}
		public void focusLost(org.eclipse.swt.events.FocusEvent e) {
			Text textWidget = (Text) e.widget;
			try {
				// Works on a clone so the stored options are not changed before Save.
				WaterWarnerOptionsData optionsData = config.getOptions().clone();
				// Both times are parsed, so an unparseable to field also sends the from field back
				// to its earlier text.
				optionsData.setTimeTo(timeFormatter.parseDateTime(timeTo.getText()).toLocalTime());
				optionsData.setTimeFrom(timeFormatter.parseDateTime(textWidget.getText()).toLocalTime());
				// Both fields are rewritten from the clone's getters, so the text becomes the
				// formatter's own form of whatever the setters kept, and the modify listener
				// recolors it.
				timeTo.setText(timeFormatter.print(optionsData.getTimeTo()));
				timeFrom.setText(timeFormatter.print(optionsData.getTimeFrom()));
			} catch(IllegalArgumentException iae) {
				// Restores the text from focusGained, which also fires the modify listener and
				// recolors the field.
				textWidget.setText(lastTimeFrom);
			} 
		}
		});
		toLabel = new Label(timeOfOperationPanel, SWT.NONE);
		toLabel.setText(config.getText(".options.to"));
		timeTo = new Text(timeOfOperationPanel, SWT.BORDER);
		timeTo.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
		public void modifyText(org.eclipse.swt.events.ModifyEvent e) {
			Text textWidget = (Text) e.widget;
			try {
				timeFormatter.parseDateTime(textWidget.getText());
				textWidget.setForeground(sShell.getDisplay().getSystemColor(SWT.COLOR_BLACK));
			} catch(IllegalArgumentException iae) {
				textWidget.setForeground(sShell.getDisplay().getSystemColor(SWT.COLOR_RED));
			}
		}
		});
		// Mirror of the from field's handling: the from time is set on the clone first, then the
		// to time, and only this field is restored when parsing fails.
		timeTo.addFocusListener(new org.eclipse.swt.events.FocusListener() {
		public void focusGained(org.eclipse.swt.events.FocusEvent e) {
			Text textWidget = (Text) e.widget;
			lastTimeTo = textWidget.getText();
		}
		public void focusLost(org.eclipse.swt.events.FocusEvent e) {
			Text textWidget = (Text) e.widget;
			try {
				WaterWarnerOptionsData optionsData = config.getOptions().clone();
				optionsData.setTimeFrom(timeFormatter.parseDateTime(timeFrom.getText()).toLocalTime());
				optionsData.setTimeTo(timeFormatter.parseDateTime(textWidget.getText()).toLocalTime());
				timeFrom.setText(timeFormatter.print(optionsData.getTimeFrom()));
				timeTo.setText(timeFormatter.print(optionsData.getTimeTo()));
			} catch(IllegalArgumentException iae) {
				textWidget.setText(lastTimeTo);
			}
		}
		});
	}

	/**
	 * This method initializes daysOfOperationPanel	
	 *
	 */
	private void createDaysOfOperationPanel() {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.BEGINNING;
		// Spanning all seven columns puts the label on its own row, above the seven day
		// checkboxes.
		gridData.horizontalSpan = 7;
		gridData.verticalAlignment = GridData.CENTER;
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 7;
		GridData gridData1 = new GridData();
		gridData1.horizontalAlignment = GridData.FILL;
		gridData1.grabExcessVerticalSpace = false;
		gridData1.verticalAlignment = GridData.CENTER;
		daysOfOperationPanel = new Composite(sShell, SWT.NONE);
		daysOfOperationPanel.setLayoutData(gridData1);
		daysOfOperationPanel.setLayout(gridLayout);
		daysLabel = new Label(daysOfOperationPanel, SWT.NONE);
		daysLabel.setText(config.getText(".options.daysOfOperation"));
		daysLabel.setLayoutData(gridData);
		monday = new Button(daysOfOperationPanel, SWT.CHECK);
		monday.setText(config.getText(".options.monday"));
		tuesday = new Button(daysOfOperationPanel, SWT.CHECK);
		tuesday.setText(config.getText(".options.tuesday"));
		wednesday = new Button(daysOfOperationPanel, SWT.CHECK);
		wednesday.setText(config.getText(".options.wednesday"));
		thursday = new Button(daysOfOperationPanel, SWT.CHECK);
		thursday.setText(config.getText(".options.thursday"));
		friday = new Button(daysOfOperationPanel, SWT.CHECK);
		friday.setText(config.getText(".options.friday"));
		saturday = new Button(daysOfOperationPanel, SWT.CHECK);
		saturday.setText(config.getText(".options.saturday"));
		sunday = new Button(daysOfOperationPanel, SWT.CHECK);
		sunday.setText(config.getText(".options.sunday"));
	}

	/**
	 * This method initializes numberOfGlassesPanel	
	 *
	 */
	private void createNumberOfGlassesPanel() {
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		GridData gridData3 = new GridData();
		gridData3.horizontalAlignment = GridData.FILL;
		gridData3.grabExcessHorizontalSpace = true;
		gridData3.verticalAlignment = GridData.CENTER;
		numberOfGlassesPanel = new Composite(sShell, SWT.NONE);
		numberOfGlassesPanel.setLayoutData(gridData3);
		numberOfGlassesPanel.setLayout(gridLayout2);
		numberOfGlassesLabel = new Label(numberOfGlassesPanel, SWT.NONE);
		numberOfGlassesLabel.setText(config.getText(".options.numberOfGlassesPerDay"));
		numberOfGlasses = new Text(numberOfGlassesPanel, SWT.BORDER);
		// Vetoes any insertion, typed or pasted, that holds a non-digit; a deletion has empty
		// inserted text and passes.
		numberOfGlasses.addVerifyListener(new org.eclipse.swt.events.VerifyListener() {
			public void verifyText(org.eclipse.swt.events.VerifyEvent e) {
				String text = e.text;
				char[] chars = new char[text.length()];
				text.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		});
		numberOfGlasses.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
			public void modifyText(org.eclipse.swt.events.ModifyEvent e) {
				Text textWidget = (Text) e.widget;
				// An emptied field becomes "0"; that setText fires this listener again, and "0"
				// passes both checks.
				if (textWidget.getText().isEmpty()) {
					textWidget.setText("0");
				}
				// BigInteger compares digit strings of any length, so a value too large for an
				// int, such as 99999999999, is still clamped to MAXIMUM_GLASSES_PER_DAY instead of
				// failing to parse.
				if (new BigInteger(textWidget.getText()).compareTo(
						BigInteger.valueOf(WaterWarnerOptionsData.MAXIMUM_GLASSES_PER_DAY)) > 0) {
					textWidget.setText(Integer.toString(WaterWarnerOptionsData.MAXIMUM_GLASSES_PER_DAY));
				}
			}
		});
	}

	/**
	 * This method initializes soundsPanel	
	 *
	 */
	private void createSoundsPanel() {
		GridData gridData5 = new GridData();
		gridData5.horizontalAlignment = GridData.FILL;
		gridData5.grabExcessHorizontalSpace = true;
		// Spanning all five columns puts the label on its own row, above the four sound choices
		// and the browse button.
		gridData5.horizontalSpan = 5;
		gridData5.verticalAlignment = GridData.CENTER;
		GridLayout gridLayout3 = new GridLayout();
		gridLayout3.numColumns = 5;
		GridData gridData6 = new GridData();
		gridData6.horizontalAlignment = GridData.FILL;
		gridData6.verticalAlignment = GridData.CENTER;
		soundsPanel = new Composite(sShell, SWT.NONE);
		soundsPanel.setLayoutData(gridData6);
		soundsPanel.setLayout(gridLayout3);
		soundLabel = new Label(soundsPanel, SWT.NONE);
		soundLabel.setText(config.getText(".options.setWarnerSound"));
		soundLabel.setLayoutData(gridData5);
		// Radio buttons sharing this composite are mutually exclusive, so selecting one clears the
		// others.
		noSound = new Button(soundsPanel, SWT.RADIO);
		noSound.setText(config.getText(".options.sound.noSound"));
		beep = new Button(soundsPanel, SWT.RADIO);
		beep.setText(config.getText(".options.sound.beep"));
		trickle = new Button(soundsPanel, SWT.RADIO);
		trickle.setText(config.getText(".options.sound.trickle"));
		customSound = new Button(soundsPanel, SWT.RADIO);
		customSound.setText(config.getText(".options.sound.customSound"));
		customSound.addSelectionListener(new org.eclipse.swt.events.SelectionListener() {
			public void widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent e) {
			}
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// SWT also sends a selection event to the radio button being deselected, so
				// picking another sound disables the browse button again.
				selectSound.setEnabled(customSound.getSelection());
			}
		});
		selectSound = new Button(soundsPanel, SWT.NONE);
		selectSound.setText(config.getText(".options.sound.browse"));
		// Starts disabled; setFieldsFromOptionsData enables it when the stored sound type is the
		// custom one.
		selectSound.setEnabled(false);
		selectSound.addSelectionListener(new org.eclipse.swt.events.SelectionListener() {
			public void widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent e) {
			}
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(sShell, SWT.OPEN);
				// The dialog opens on the stored custom path and lists only .mp3 and .wav files.
				fileDialog.setFileName(config.getOptions().getCustomSoundPath());
				fileDialog.setFilterExtensions(new String[]{ "*.mp3", "*.wav" });
				String newFileName = fileDialog.open();
				// open returns null when the user cancels, leaving the path unchanged.
				if (newFileName != null) {
					// The chosen path goes straight into the stored options, not into a widget, so
					// Cancel does not undo it and setOptionsDataFromFields does not touch it.
					config.getOptions().setCustomSoundPath(newFileName);
				}
			}
		});
	}

	/**
	 * This method initializes buttonPanel	
	 *
	 */
	private void createButtonPanel() {
		GridData gridData7 = new GridData();
		gridData7.horizontalAlignment = GridData.END;
		// The Save cell takes the spare width and aligns to its end, which pushes all three
		// buttons to the right edge.
		gridData7.grabExcessHorizontalSpace = true;
		gridData7.verticalAlignment = GridData.END;
		GridData gridData8 = new GridData();
		gridData8.horizontalAlignment = GridData.END;
		gridData8.verticalAlignment = GridData.END;
		GridData gridData9 = new GridData();
		gridData9.horizontalAlignment = GridData.END;
		gridData9.grabExcessHorizontalSpace = false;
		gridData9.verticalAlignment = GridData.END;
		GridLayout gridLayout4 = new GridLayout();
		gridLayout4.numColumns = 3;
		GridData gridData10 = new GridData();
		gridData10.horizontalAlignment = GridData.FILL;
		// Filling and grabbing the spare height puts this panel, and its END-aligned buttons, at
		// the bottom of the window.
		gridData10.grabExcessVerticalSpace = true;
		gridData10.verticalAlignment = GridData.FILL;
		buttonPanel = new Composite(sShell, SWT.NONE);
		buttonPanel.setLayoutData(gridData10);
		buttonPanel.setLayout(gridLayout4);
		saveButton = new Button(buttonPanel, SWT.NONE);
		saveButton.setText(config.getText(".options.action.save"));
		saveButton.setLayoutData(gridData7);
		saveButton.addSelectionListener(new org.eclipse.swt.events.SelectionListener() {
			public void widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent e) {
			}
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// Writes the widget values into the stored options object before saving, then
				// closes the window; reSchedule and setAutoStart are called only after the options
				// have been updated and saved.
				setOptionsDataFromFields(config.getOptions());
				config.saveOptions();
				sShell.dispose();
				app.reSchedule();
				app.setAutoStart();
			}
		});
		defaultsButton = new Button(buttonPanel, SWT.NONE);
		defaultsButton.setText(config.getText(".options.action.setDefaults"));
		defaultsButton.setLayoutData(gridData8);
		defaultsButton.addSelectionListener(new org.eclipse.swt.events.SelectionListener() {
			public void widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent e) {
			}
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// Fills the widgets from a fresh options object only; the stored options stay
				// unchanged until Save.
				setFieldsFromOptionsData(new WaterWarnerOptionsData());
			}
		});
		cancelButton = new Button(buttonPanel, SWT.NONE);
		cancelButton.setText(config.getText(".options.action.cancel"));
		cancelButton.setLayoutData(gridData9);
		cancelButton.addSelectionListener(new org.eclipse.swt.events.SelectionListener() {
			public void widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent e) {
			}
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				sShell.dispose();
			}
		});
	}

	/**
	 * This method sets values to fields on GUI. 
	 *
	 * @param optionsData to be set in GUI
	 */
	private void setFieldsFromOptionsData(WaterWarnerOptionsData optionsData) {
		// Each setText fires that widget's modify listener, so time colors and the glasses clamp
		// apply to these values too.
		timeFrom.setText(timeFormatter.print(optionsData.getTimeFrom()));
		timeTo.setText(timeFormatter.print(optionsData.getTimeTo()));
		monday.setSelection(optionsData.isMondayOn());
		tuesday.setSelection(optionsData.isTuesdayOn());
		wednesday.setSelection(optionsData.isWednesdayOn());
		thursday.setSelection(optionsData.isThursdayOn());
		friday.setSelection(optionsData.isFridayOn());
		saturday.setSelection(optionsData.isSaturdayOn());
		sunday.setSelection(optionsData.isSundayOn());
		numberOfGlasses.setText(Integer.toString(optionsData.getNumberOfGlasses()));
		// Each radio is set from an equality test, so exactly one matches the stored sound type.
		noSound.setSelection(optionsData.getSoundType() == SoundType.NO_SOUND);
		beep.setSelection(optionsData.getSoundType() == SoundType.BEEP);
		trickle.setSelection(optionsData.getSoundType() == SoundType.TRICKLE);
		customSound.setSelection(optionsData.getSoundType() == SoundType.CUSTOM_SOUND);
		// Programmatic setSelection sends no selection event, so the browse button's state has to
		// be set here.
		selectSound.setEnabled(customSound.getSelection());
		trayIconFlashing.setSelection(optionsData.isTrayIconFlashing());
		showPopupMessage.setSelection(optionsData.isPopupMessage());
		autoStart.setSelection(optionsData.isAutoStart());
	}

	/**
	 * This method sets values to optionsData from values in GUI. 
	 *
	 * @param optionsData object where values from GUI are put to
	 */
	private void setOptionsDataFromFields(WaterWarnerOptionsData optionsData) {
		// parseDateTime throws IllegalArgumentException on text the formatter cannot read, so both
		// time fields must hold valid times when Save is pressed.
		optionsData.setTimeFrom(timeFormatter.parseDateTime(timeFrom.getText()).toLocalTime());
		optionsData.setTimeTo(timeFormatter.parseDateTime(timeTo.getText()).toLocalTime());
		optionsData.setMondayOn(monday.getSelection());
		optionsData.setTuesdayOn(tuesday.getSelection());
		optionsData.setWednesdayOn(wednesday.getSelection());
		optionsData.setThursdayOn(thursday.getSelection());
		optionsData.setFridayOn(friday.getSelection());
		optionsData.setSaturdayOn(saturday.getSelection());
		optionsData.setSundayOn(sunday.getSelection());
		// The verify and modify listeners keep this text to digits no greater than
		// MAXIMUM_GLASSES_PER_DAY, so parseInt does not overflow.
		optionsData.setNumberOfGlasses(Integer.parseInt(numberOfGlasses.getText()));
		// The first selected radio in order wins; when none of no sound, beep or trickle is
		// selected, including when no radio is selected at all, the result is CUSTOM_SOUND.
		optionsData.setSoundType(
				noSound.getSelection() ? SoundType.NO_SOUND : 
					(beep.getSelection() ? SoundType.BEEP : 
						(trickle.getSelection() ? SoundType.TRICKLE : SoundType.CUSTOM_SOUND)));
			
		optionsData.setTrayIconFlashing(trayIconFlashing.getSelection());
		optionsData.setPopupMessage(showPopupMessage.getSelection());
		optionsData.setAutoStart(autoStart.getSelection());
	}
}
