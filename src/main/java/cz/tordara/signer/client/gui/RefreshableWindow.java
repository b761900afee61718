package cz.tordara.signer.client.gui;

/**
 * This interface is for windows which have the option to be refreshed.
 *
 */
public interface RefreshableWindow {

	/** Method which should refresh informations in this window. */
	void refresh();

}
