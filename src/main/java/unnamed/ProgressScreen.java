package unnamed;

/**
 * Screen that fetches and shows data for one slot and goes back to the return screen on action 1.
 */
public final class ProgressScreen
extends AnimatedSprite {
    public ProgressScreen(Screen screen, int n) {
        super(36977, screen);
        this.slotIndex = n;
    }

    @Override
    public final boolean onPointerPressed(int n, int n7) {
        return this.hitTest(n, n7, -1, -1, true, true, -1, false);
    }

    @Override
    public final void refresh() {
        this.setPanel(2, 1, "46", null);
        super.render(true, false, false, false);
    }

    @Override
    public final void requestData() {
        super.requestData();
        // Requests only while no header is loaded, so reopening does not resend.
        if (this.headerId == null) {
            NetworkClient.instance.sendPairValue(this, 57971, this.slotIndex, NetworkClient.instance.sessionId, true);
        }
    }

    @Override
    public final void onReply(byte by, byte by2, int n, byte[] arrby) {
        super.onReply(by, by2, n, arrby);
        if (by == 0 && n == 57971) {
            this.load(arrby, true, 0, null);
        }
    }

    @Override
    public final Screen getScreen(int n) {
        // Every index maps to the return screen.
        return this.returnScreen;
    }

    @Override
    public final void onAction(int n) {
        super.onAction(n);
        switch (n) {
            case 1: {
                MainCanvas.instance.replaceScreen(this.returnScreen);
                return;
            }
        }
    }
}
