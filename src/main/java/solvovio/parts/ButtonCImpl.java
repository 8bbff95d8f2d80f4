/*
 * Connects a ButtonC to its remote peer: rpcStart builds the ButtonProxy, incoming label and
 * enable calls go straight to the button, and doAction forwards a local click. rpcEnd drops the
 * proxy and disables the button.
 */
package solvovio.parts;

import java.io.IOException;

import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.Proxy;

/** 
  * The RPC implementation behind a ButtonC.
  */
class ButtonCImpl extends DOImplementation
    implements ButtonCRemote {
  ButtonC button;
  ButtonProxy actionProxy;
  
  ButtonCImpl (ButtonC button) {
    super(button);
    this.button = button;
  }
  public void rpcStart(Channel channel)
      throws IOException {
    actionProxy = new ButtonProxy(this, channel);
  }
  public void rpcEnd(Proxy proxy) {
    actionProxy = null;
    button.setEnabled(false);
  }
  public void doSetLabel(String label) {
    button.setLabel(label);
  }
  public void doEnable(boolean flag) {
    button.setEnabled(flag);
  }
  /** 
    * Sends the action to the remote peer, if connected.
    */
  void doAction() {
    // A null proxy means no connection, so the click is dropped.
    if (actionProxy == null) { return; }
    msgQueue().updateComponents();
    actionProxy.doAction();
  }
}
