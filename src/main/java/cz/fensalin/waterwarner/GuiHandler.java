/*
 * Callbacks the reminder cycle uses to show, hide and signal warnings.
 */
package cz.fensalin.waterwarner;

public interface GuiHandler {

	public void hideWarningMessage();
	
	public void showWarningMessage();

	public void beep();

	public void showWarningIcon();

	public void showNormalIcon();

}
