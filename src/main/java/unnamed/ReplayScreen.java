/*
 * Replays a finished battle. loadResources asks for the battle by its id and the session id while
 * no header is loaded, onData loads the 57971 reply, and onUpdate draws labels and then the plain
 * battle view. Touches go to the base controls, keys adjust the speed, action 1 returns to the
 * parent, and getChild answers with the parent for every code.
 */
package unnamed;

public final class ReplayScreen
extends BattleScreen {
    public ReplayScreen(Screen parent, int battleId) {
        super(36977, parent);
        this.battleId = battleId;
    }

    @Override
    public final boolean onPointer(int x, int y) {
        return this.handleTouch(x, y, -1, -1, true, true, -1, false);
    }

    @Override
    public final void onUpdate() {
        this.drawLabels(2, 1, "46", null);
        super.render(true, false, false, false);
    }

    @Override
    public final void loadResources() {
        super.loadResources();
        if (this.headerId == null) {
            NetworkClient.instance.sendPairValue(this, 57971, this.battleId, NetworkClient.instance.sessionId, true);
        }
    }

    @Override
    public final void onData(byte kind, byte requestId, int code, byte[] payload) {
        super.onData(kind, requestId, code, payload);
        if (kind == 0 && code == 57971) {
            this.load(payload, true, 0, null);
        }
    }

    @Override
    public final Screen getChild(int code) {
        return this.parent;
    }

    @Override
    public final void onKey(int action) {
        super.adjustSpeed(action);
        switch (action) {
            case 1: {
                MainCanvas.instance.replaceScreen(this.parent);
                return;
            }
        }
    }
}
