package cz.fensalin.waterwarner.gui;

import cz.fensalin.waterwarner.VersionInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class AboutDialog {

    private Shell sShell = null;
    private Composite panel = null;
    private CLabel cLabel = null;
    private CLabel cLabel1 = null;

	public AboutDialog(Image appIcon) {
		super();
		createSShell();
		// The icon can only be set here, after createSShell has created the shell.
		this.sShell.setImage(appIcon);
		this.sShell.setVisible(true);
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		sShell = new Shell();
		sShell.setText("Water Warner");
		sShell.setLayout(gridLayout);
		createPanel();
		// The size is fixed after the content is built; the shell is never packed, so the labels
		// must fit within it.
		sShell.setSize(new Point(242, 156));
	}

	/**
	 * This method initializes panel	
	 *
	 */
	private void createPanel() {
		GridData gridData1 = new GridData();
		gridData1.horizontalAlignment = GridData.CENTER;
		gridData1.verticalAlignment = GridData.CENTER;
		GridData gridData = new GridData();
		// Grabbing the spare space in both directions while centering keeps the panel, and so both
		// labels, in the middle of the window.
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.CENTER;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessHorizontalSpace = true;
		panel = new Composite(sShell, SWT.NONE);
		panel.setLayoutData(gridData);
		panel.setLayout(new GridLayout());
		cLabel = new CLabel(panel, SWT.NONE);
		cLabel.setText("Water Warner " + VersionInfo.getVersion());
		cLabel1 = new CLabel(panel, SWT.NONE);
		cLabel1.setText("(c) 2010");
		cLabel1.setLayoutData(gridData1);
	}

}
