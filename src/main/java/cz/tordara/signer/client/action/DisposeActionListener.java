/*
 * On any action, disposes the window given to the constructor; it has no other state or checks.
 */
package cz.tordara.signer.client.action;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Zavre okno.
 * 
 */
public class DisposeActionListener implements ActionListener {

  private Window window;

  public DisposeActionListener(Window window) {
    this.window = window;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    window.dispose();
  }

}
