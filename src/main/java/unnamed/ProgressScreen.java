package unnamed;

/**
 * Screen that fetches and shows data for one slot and goes back to the return screen on action 1.
 */
public final class ProgressScreen
extends AnimatedSprite {
    public ProgressScreen(Screen screen, int n) {
        super(36977, screen);
        this.state = n;
    }

    @Override
    public final boolean onPointer(int n, int n7) {
        return this.handleTouch(n, n7, -1, -1, true, true, -1, false);
    }

    @Override
    public final void onUpdate() {
        this.drawLabels(2, 1, "46", null);
        super.render(true, false, false, false);
    }

    @Override
    public final void loadResources() {
        super.loadResources();
        // Requests only while no header is loaded, so reopening does not resend.
        if (this.headerId == null) {
            NetworkClient.instance.sendPairValue(this, 57971, this.state, NetworkClient.instance.sessionId, true);
        }
    }

    @Override
    public final void onData(byte by, byte by2, int n, byte[] arrby) {
        super.onData(by, by2, n, arrby);
        if (by == 0 && n == 57971) {
            this.load(arrby, true, 0, null);
        }
    }

    @Override
    public final Screen getChild(int n) {
        // Every index maps to the return screen.
        return this.parent;
    }

    @Override
    public final void onKey(int n) {
        super.adjustSpeed(n);
        switch (n) {
            case 1: {
                MainCanvas.instance.replaceScreen(this.parent);
                return;
            }
        }
    }
}
