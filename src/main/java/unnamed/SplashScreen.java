/*
 * A loading screen shown while another screen prepares. open stores the target as parent and may
 * start its loading, and each tick switches to it as soon as its isReady returns true. Until then
 * onUpdate draws a logo, a progress image sliding back and forth, and the host name. Network data
 * and child lookups are passed on to the waiting parent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen
{
    public Image logoImage;
    public Image progressImage;

    private byte progress;
    private byte progressStep;
    private boolean loading;

    public SplashScreen()
    {
        super(36871, -1, null);
    }

    public final void open(Screen parent, boolean load)
    {
        this.loading = true;
        this.parent = parent;
        this.progress = 0;

        // With load false, the parent's loading is not started here.
        if(load)
            this.parent.loadResources();
    }

    public final void tick()
    {
        // The network ready flag is consumed once, running a garbage collection.
        if(NetworkClient.instance.ready)
        {
            NetworkClient.instance.ready = false;
            Runtime.getRuntime().gc();
        }

        if(this.parent != null && this.parent.isReady())
            MainCanvas.instance.setScreen(this.parent);
        else
        {
            if(this.loading)
                this.loading = false;
        }

        // progress bounces between 0 and 100 in steps of 5: 0, 5, ... 100, 95, ... 0.
        if(this.progress == 0)
            this.progressStep = 5;
        else
            if(this.progress == 100)
                this.progressStep = -5;

        this.progress += this.progressStep;
    }

    public final void onUpdate()
    {
        MainCanvas.instance.drawImage(this.logoImage, MainCanvas.instance.centerX, MainCanvas.instance.centerY, Graphics.VCENTER | Graphics.HCENTER);
        // The image moves 48 px, from centerX - 32 at progress 0 to centerX + 16 at 100; at 50 it
        // is at centerX - 8.
        MainCanvas.instance.drawImage(this.progressImage, MainCanvas.instance.centerX - 32 + 48 * this.progress / 100, MainCanvas.instance.centerY + 22, Graphics.VCENTER | Graphics.LEFT);

        if(MainCanvas.instance.secondaryFont != null)
            MainCanvas.instance.secondaryFont.drawText(NetworkClient.instance.host, MainCanvas.instance.centerX, MainCanvas.instance.centerY - 43, Graphics.TOP | Graphics.HCENTER);
    }

    public final boolean isReady()
    {
        return true;
    }

    public final boolean onPointer(int x, int y)
    {
        // Taps are consumed and ignored while loading.
        return true;
    }

    public final void onKey(int action)
    {
    }

    public final boolean isSelectable()
    {
        return false;
    }

    public final void onData(byte kind, byte requestId, int code, byte[] payload)
    {
        if(this.parent != null)
            this.parent.onData(kind, requestId, code, payload);
    }

    public final Screen getChild(int code)
    {
        if(this.parent != null)
            return this.parent.getChild(code);
        return super.getChild(code);
    }
}
