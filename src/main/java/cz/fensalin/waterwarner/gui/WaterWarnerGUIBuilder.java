/*
 * Builds and runs a system-tray interface with SWT. initializeApp loads two tray images and
 * creates a tray item with a balloon tooltip and a right-click menu. It hands these widgets to a
 * WaterWarnerApp through the inner GuiHandler implementation, then runs the SWT event loop until
 * the hidden shell is disposed. Each handler method queues its widget change with
 * Display.asyncExec, so the change runs on the UI thread whichever thread calls it. The popup menu
 * is rebuilt on every menu-detect event and disposed after it hides. After the loop, the app is
 * shut down and the images, shell and display are released.
 */
package cz.fensalin.waterwarner.gui;

import cz.fensalin.waterwarner.GuiHandler;
import cz.fensalin.waterwarner.WaterWarnerApp;
import cz.fensalin.waterwarner.WaterWarnerConfig;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class WaterWarnerGUIBuilder {
	private static Logger logger = Logger.getLogger(WaterWarnerGUIBuilder.class.getName());
	private WaterWarnerConfig config;
	private WaterWarnerApp app;
	/**
	 * Kept across menu openings so that a second Options click reuses the dialog while it is still
	 * undisposed.
	 */
	private OptionsDialog optionsDialog;

	/**
	 * Lets the app switch the tray icon, toggle the balloon and beep; the app never touches the
	 * widgets directly.
	 */
	class GuiHandlerImplementation implements GuiHandler {
		private Display display;
		private ToolTip toolTip;
		private Image normalImage;
		private Image warningImage;
		private TrayItem trayItem;

		public GuiHandlerImplementation(TrayItem trayItem, Display display, ToolTip toolTip, Image normalImage,
				Image warningImage) {
			super();
			this.trayItem = trayItem;
			this.display = display;
			this.toolTip = toolTip;
			this.normalImage = normalImage;
			this.warningImage = warningImage;
		}

		@Override
		public void beep() {
			// asyncExec returns at once, so the beep happens later on the UI thread, not inside
			// this call.
			this.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					display.beep();
				}
			});
		}

		@Override
		public void hideWarningMessage() {
			this.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					toolTip.setVisible(false);
				}
			});
		}

		@Override
		public void showWarningMessage() {
			this.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					toolTip.setVisible(true);
				}
			});
		}

		@Override
		public void showNormalIcon() {
			this.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					trayItem.setImage(normalImage);
				}
			});
		}

		@Override
		public void showWarningIcon() {
			this.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					trayItem.setImage(warningImage);
				}
			});
		}
	}

	public WaterWarnerGUIBuilder(WaterWarnerConfig config) {
		this.config = config;
	}

	public void initializeApp() {
		// getDefault creates the display on first use and makes the calling thread the UI thread;
		// Display.getCurrent below depends on this method running on that same thread.
		final Display display = Display.getDefault();
		// The shell is never opened; it serves as parent for the tooltip and popup menu, and its
		// disposal ends the event loop.
		Shell shell = new Shell(display);

		InputStream imageStream = WaterWarnerGUIBuilder.class.getResourceAsStream("/waterwarner_default.jpg");
		// The Image constructor reads the whole stream, so closing it right afterwards is correct;
		// a failed close is only logged.
		final Image trayImage = new Image(display, imageStream);
		try {
			imageStream.close();
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to close stream", e);
		}

		imageStream = WaterWarnerGUIBuilder.class.getResourceAsStream("/waterwarner_drink.jpg");
		final Image warningImage = new Image(display, imageStream);
		try {
			imageStream.close();
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to close stream", e);
		}

		final Tray tray = Display.getCurrent().getSystemTray();
		// getSystemTray returns null where the platform has no tray; in that case the app is never
		// started and everything is disposed straight away.
		if (tray != null) {
			TrayItem trayItem = new TrayItem(tray, SWT.NONE);
			trayItem.setImage(trayImage);
			trayItem.setToolTipText(config.getText(".trayicon.tooltip"));
			trayItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {

				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			// MenuDetect fires on a right-click or context-menu request on the tray icon, and a
			// new menu is built each time.
			trayItem.addListener(SWT.MenuDetect, new Listener() {
				public void handleEvent(Event event) {
					showPopupMenu(shell, trayImage);
				}
			});

			// A balloon tooltip attached to the tray item pops out from the icon when
			// showWarningMessage sets it visible.
			ToolTip toolTip = new ToolTip(shell, SWT.BALLOON | SWT.ICON_WARNING);
			toolTip.setMessage(config.getText(".trayicon.warning"));
			trayItem.setToolTip(toolTip);

			app = new WaterWarnerApp(config, new GuiHandlerImplementation(trayItem, display, toolTip, trayImage,
					warningImage));
			app.start();

			// Blocks here until the Close menu item calls shell.close(), sleeping whenever no
			// events are pending.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			// The app is stopped before the images and display are disposed, so it cannot queue
			// icon changes onto widgets that are gone.
			app.shutdown();
		} else {
			logger.severe("Could not access system tray.");
		}
		trayImage.dispose();
		warningImage.dispose();
		shell.dispose();
		display.dispose();

	}

	private void showPopupMenu(Shell shell, final Image trayImage) {
		final Menu popupMenu = new Menu(shell, SWT.POP_UP);

		MenuItem optionsMenuItem = new MenuItem(popupMenu, SWT.PUSH);
		optionsMenuItem.setText(config.getText(".popup.optionDialog"));
		optionsMenuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// A new dialog is built if none exists yet or the previous one was closed;
				// otherwise the existing one is activated.
				if (optionsDialog == null || optionsDialog.isDisposed()) {
					optionsDialog = new OptionsDialog(trayImage, config, app);
				}
				optionsDialog.setActive();
			}
		});

		MenuItem linksMenuItem = new MenuItem(popupMenu, SWT.CASCADE);
		linksMenuItem.setText(config.getText(".popup.links"));
		Menu linksSubmenu = new Menu(popupMenu);
		linksMenuItem.setMenu(linksSubmenu);
		// Each link string serves as both the label and the URL, since the handler reads the URL
		// back from the clicked item's text.
		for (String link : config.getLinks()) {
			MenuItem linkMenuItem = new MenuItem(linksSubmenu, SWT.CASCADE);
			linkMenuItem.setText(link);
			linkMenuItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					showUrl(((MenuItem) e.widget).getText());
				}
			});
		}

		MenuItem articleMenuItem = new MenuItem(popupMenu, SWT.PUSH);
		articleMenuItem.setText(config.getText(".popup.article"));
		articleMenuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				showUrl(config.getArticleUrl());
			}
		});

		MenuItem aboutMenuItem = new MenuItem(popupMenu, SWT.PUSH);
		aboutMenuItem.setText(config.getText(".popup.about"));
		aboutMenuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				new AboutDialog(trayImage);
			}
		});

		MenuItem closeMenuItem = new MenuItem(popupMenu, SWT.PUSH);
		closeMenuItem.setText(config.getText(".popup.close"));
		closeMenuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				shell.close();
			}
		});

		// The separator and entry appear only when a today link exists; the click handler reads
		// the link again at click time.
		String todayLink = config.getTodayLink();
		if (todayLink != null) {
			new MenuItem(popupMenu, SWT.SEPARATOR);
			MenuItem todayLinkMenuItem = new MenuItem(popupMenu, SWT.PUSH);
			todayLinkMenuItem.setText(config.getTodayLink());
			todayLinkMenuItem.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event e) {
					showUrl(config.getTodayLink());
				}
			});
		}

		popupMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent e) {
			}

			@Override
			public void menuHidden(MenuEvent e) {
				// Disposal is deferred to a later UI-loop pass, so a selection delivered after the
				// hide still finds its menu item alive.
				Display.getCurrent().asyncExec(new Runnable() {
					@Override
					public void run() {
						popupMenu.dispose();
					}
				});
			}
		});

		popupMenu.setVisible(true);
	}

	/**
	 * Every failure is logged rather than thrown: a malformed URL (IllegalArgumentException from
	 * URI.create), no desktop browse support (UnsupportedOperationException), or a browser launch
	 * error (IOException).
	 */
	void showUrl(String url) {
		try {
			Desktop.getDesktop().browse(URI.create(url));
		} catch (IOException | IllegalArgumentException | UnsupportedOperationException e) {
			logger.log(Level.WARNING, "Link '" + url + "' could not be opened", e);
		}
	}

}
