/*
 * Shows one entry: its title, a score taken from server replies, and an animated sprite.
 * loadResources requests the score list (61454) and the sprite data (62160), and isReady keeps the
 * screen back until both replies are handled. The 62160 reply holds an image id followed by frame
 * indices that onUpdate steps through, one per paint. The 61454 reply also triggers a 62165
 * message with the record id and entry value. A 62175 reply or key 0 returns to the parent; key 0
 * first sends 62168.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EntryScreen extends Screen
{
    private int recordId;
    private ItemEntry entry;
    private int score;
    private boolean loaded;
    private Integer spriteImageId;
    private byte[] frames;
    private byte frameIndex;

    public EntryScreen(int recordId, ItemEntry entry, Screen parent)
    {
        super(36949, 4, parent);
        this.recordId = recordId;
        this.entry = entry;
    }

    private void parseScores(byte[] data)
    {
        // Records start at offset 4 and are six bytes each, a 2-byte id and then a 4-byte value.
        // The first record whose id matches entry.value sets score; with no match, score keeps its
        // previous value.
        for(int offset = 4; offset < data.length; offset += 6)
        {
            int id = NetworkClient.readShort(data, offset);
            int value = NetworkClient.readInt(data, offset + 2);

            if(id == this.entry.value)
            {
                this.score = value;
                break;
            }
        }
    }

    public final boolean onPointer(int x, int y)
    {
        return super.handleTouch(x, y, -1, -1, true, true, -1, true);
    }

    public final void onUpdate()
    {
        drawTitle();
        drawLabels(1, -1, null, null);
        MainCanvas.instance.tertiaryFont.drawText(this.entry.title, MainCanvas.instance.firstItemX, MainCanvas.instance.subHeaderY, Graphics.TOP | Graphics.LEFT);
        MainCanvas.instance.tertiaryFont.drawText(String.valueOf(this.score), MainCanvas.instance.screenWidth - MainCanvas.instance.firstItemX, MainCanvas.instance.subHeaderY, Graphics.TOP | Graphics.RIGHT);
        // frameIndex is a byte, so the negative check covers it wrapping past 127; with three
        // frames the shown sequence is 1, 2, 0, 1, 2, 0.
        byte frame = ++this.frameIndex;
        if(this.frameIndex < 0 || this.frameIndex >= this.frames.length)
            frame = this.frameIndex = 0;
        MainCanvas.instance.drawSprite(getSprite(this.spriteImageId, 4, 1), -1, this.frames[frame], MainCanvas.instance.centerX, MainCanvas.instance.centerY, true);
    }

    public final boolean isReady()
    {
        return super.isReady() && this.loaded && this.spriteImageId != null;
    }

    public final void loadResources()
    {
        super.loadResources();
        // Each request is sent only while its reply is still outstanding, so calling loadResources
        // again does not repeat a finished request.
        if(!this.loaded)
            NetworkClient.instance.sendFlagValue(this, 61454, NetworkClient.instance.sessionId, true);
        if(this.spriteImageId == null)
            NetworkClient.instance.sendFlagValue(this, 62160, this.entry.value, true);
    }

    public final void onData(byte kind, byte requestId, int code, byte[] payload)
    {
        super.onData(kind, requestId, code, payload);

        if(kind == 0)
            if(code == 62175)
                MainCanvas.instance.replaceScreen(parent);
            else
                if(code == 61455)
                    parseScores(payload);
                else
                    if(code == 61454)
                    {
                        parseScores(payload);
                        this.loaded = true;
                        NetworkClient.instance.sendTripleValue(this, 62165, NetworkClient.instance.sessionId, this.recordId, this.entry.value, false);
                    }
                    else
                        if(code == 62160)
                        {
                            Integer imageId = new Integer(NetworkClient.readShort(payload, 0));
                            queueImage(imageId);
                            super.loadResources();
                            // The frame list is every payload byte after the 2-byte image id; a
                            // 5-byte payload gives three frames.
                            this.frames = new byte[payload.length - 2];

                            for(int i = 0; i < this.frames.length; ++i)
                                this.frames[i] = payload[i + 2];
                            // spriteImageId is set last because isReady and onUpdate depend on it and on
                            // frames being filled.
                            this.spriteImageId = imageId;
                        }
    }

    public final Screen getChild(int code)
    {
        // The same parent is returned for every code.
        return parent;
    }

    public final void onKey(int action)
    {
        switch(action)
        {
            case 0:
                NetworkClient.instance.sendPairValue(null, 62168, NetworkClient.instance.sessionId, this.recordId, true);
                MainCanvas.instance.replaceScreen(super.parent);
                break;
        }
    }
}
