/*
 * Disables one set of components and enables another when an action fires. The work is delegated
 * to disablingStatic, so other code can apply the same switch without a listener.
 */
package cz.tordara.signer.client.action;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener na stlacení tlacítka, ktery vypne a zapne urcite komponenty.
 *
 */
public class DisablerActionListener implements ActionListener {

  private Component[] componentToDisable = null;

  private Component[] componentToEnable = null;

  public DisablerActionListener(Component[] componentToDisable, Component[] componentToEnable) {
    super();
    this.componentToDisable = componentToDisable;
    this.componentToEnable = componentToEnable;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    DisablerActionListener.disablingStatic(componentToDisable, componentToEnable);
  }

  /**
   * Disabling runs before enabling, so a component in both arrays ends up enabled; a null array is
   * skipped, but a null element throws NullPointerException.
   */
  public static void disablingStatic(Component[] componentToDisable, Component[] componentToEnable) {
    if (componentToDisable != null) {
      for (Component c : componentToDisable) {
        c.setEnabled(false);
        c.repaint();
      }
    }
    if (componentToEnable != null) {
      for (Component c : componentToEnable) {
        c.setEnabled(true);
        c.repaint();
      }
    }
  }
}
