package unnamed;

/**
 * Text screen that fetches wrapped text once for its label and, on action 1, cancels the given id
 * on the return screen.
 */
public final class DetailScreen3
extends TextListScreen {
    private int index;
    private String label;

    public DetailScreen3(int n, Screen screen, int n2, String string) {
        super(n, screen);
        this.index = n2;
        this.label = string;
    }

    @Override
    public final void onUpdate() {
        super.onUpdate();
        this.drawLabels(2, 1, null, null);
    }

    @Override
    public final void loadResources() {
        super.loadResources();
        // Requests only while no lines are loaded, so repeated calls do not resend.
        if (this.lines == null) {
            NetworkClient.instance.sendStringsWithId(this, 62342, this.dataId, new String[]{this.label}, false, -1);
        }
    }

    @Override
    public final void onData(byte by, byte by2, int n, byte[] arrby) {
        super.onData(by, by2, n, arrby);
        if (by == 0 && n == 62342) {
            this.lines = MainCanvas.instance.wrapText(NetworkClient.readString(arrby, new IntValue(0)), null, -1, null);
        }
    }

    @Override
    public final boolean hasResources() {
        // Always false, so the base class cannot close it; leaving goes through action 1.
        return false;
    }

    @Override
    public final void onKey(int n) {
        switch (n) {
            case 1: {
                if (this.parent != null) {
                    // Passes the stored index back so the caller treats this screen as cancelled.
                    this.parent.returnToPrevious(this.index);
                }
                return;
            }
        }
        super.onKey(n);
    }
}
