/*
 * Shows a text the server returns for a label and hands a code back to the parent screen on action
 * 1. loadResources requests the text, onData wraps the reply into lines, and onUpdate draws those
 * lines through the base text list.
 */
package unnamed;

public final class ConfirmDialog
extends TextListScreen {
    private int confirmCode;
    private String label;

    public ConfirmDialog(int dataId, Screen parent, int code, String label) {
        super(dataId, parent);
        this.confirmCode = code;
        this.label = label;
    }

    @Override
    public final void onUpdate() {
        super.onUpdate();
        this.drawLabels(2, 1, null, null);
    }

    @Override
    public final void loadResources() {
        super.loadResources();
        // The text is requested only while no lines are held, so later resource loads after the
        // reply has arrived send nothing more.
        if (this.lines == null) {
            NetworkClient.instance.sendStringsWithId(this, 62342, this.dataId, new String[]{this.label}, false, -1);
        }
    }

    @Override
    public final void onData(byte kind, byte requestId, int code, byte[] payload) {
        super.onData(kind, requestId, code, payload);
        if (kind == 0 && code == 62342) {
            // The reply holds one string read from offset 0, which the canvas wraps into the lines
            // drawn by onUpdate.
            this.lines = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(0)), null, -1, null);
        }
    }

    @Override
    public final boolean hasResources() {
        return false;
    }

    @Override
    public final void onKey(int action) {
        switch (action) {
            case 1: {
                if (this.parent != null) {
                    // Passes the stored confirmCode back so the caller treats this screen as cancelled.
                    this.parent.returnToPrevious(this.confirmCode);
                }
                return;
            }
        }
        super.onKey(action);
    }
}
