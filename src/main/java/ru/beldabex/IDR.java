/*
 * Starts the client as a MIDlet. The constructor publishes the singleton and the Display and shows
 * a new MainCanvas. The first startApp runs that canvas's loop on a new thread, and later calls
 * re-show the current screen through replaceScreen. destroyApp only clears the running flags of
 * the network client and the canvas, and exit calls it before notifyDestroyed.
 */
package ru.beldabex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.NetworkClient;

public class IDR extends MIDlet {
	
	public static IDR instance;
        public static Display display;
	private boolean firstStart;
	
	public IDR() {
            instance = this;
            display = Display.getDisplay(this);
            firstStart = true;
            display.setCurrent(new MainCanvas());
        }
	
        public final void startApp() {
            if(firstStart) {
                firstStart = false;
                // MainCanvas.instance is already set here, because the constructor above builds
                // the MainCanvas.
                new Thread(MainCanvas.instance).start();
            } else {
                MainCanvas.instance.replaceScreen(MainCanvas.instance.getCurrentScreen());
            }
        }
	
        public final void pauseApp() {}
	
        public final void destroyApp(boolean unconditional) {
            try  {
                if(NetworkClient.instance != null) NetworkClient.instance.running = false;
                if(MainCanvas.instance != null) MainCanvas.instance.running = false;
            }
            catch(Throwable ignored) {
            }
        }
	
        public static void exit() {
            try {
                if(instance != null) {
                    instance.destroyApp(true);
                    instance.notifyDestroyed();
                }
            }
            catch(Throwable ignored) {
            }
        }
}
