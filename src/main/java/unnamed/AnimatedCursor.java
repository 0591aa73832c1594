/*
 * Shows a map image pinned to one of the four screen corners, with an animated marker at a
 * position sent by the server. loadResources asks for the map data once, and onData stores the
 * area size, the position and the map image id. The first time isReady finds everything loaded, it
 * picks a starting corner and converts the position from area units to map-image pixels. onUpdate
 * then draws the map, a 16-pixel corner selector at the top left and the marker; touches inside
 * the selector and keys 2 to 5 change which corner the map is pinned to.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedCursor extends Screen
{

    /**
     * Sprite strip for the marker: onUpdate cuts 16x16 frames from it side by side, at x = 0, 16,
     * 32 and 48.
     */
    private final Integer markerImageId = new Integer(0xa116);

    /**
     * Animation frame, cycling 0 to 3 once per onUpdate call.
     */
    private int frame;

    /**
     * Marker position, in area units as received until isReady's first run rescales it to
     * map-image pixels.
     */
    private int posX;

    private int posY;

    private int areaWidth;

    private int areaHeight;

    private int requestCode;

    private Integer mapImageId;

    /**
     * Corner the map is pinned to: 0 top left, 1 bottom left, 2 top right, 3 bottom right.
     */
    private byte corner;

    /**
     * Makes the corner choice and the rescale in isReady run once; a second rescale would scale an
     * already converted position again.
     */
    private boolean firstRun;

    public AnimatedCursor(int dataId, Screen parent)
    {
        super(dataId, -1, parent);
        firstRun = true;
        queueImage(markerImageId);
        // Reply code this screen asks for and accepts in onData: 0xF450 for data id 0x9060, 0xF460
        // otherwise.
        requestCode = dataId != 0x9060 ? '\uF460' : '\uF450';
    }

    public final boolean onPointer(int x, int y)
    {
        // Touches outside the 16x16 selector box queue key action 0; inside it, the 8x8 quadrant
        // touched picks the corner, e.g. (10, 3) fails x < 8 but passes y < 8, giving corner 2.
        if(x >= 16 || y >= 16)
        {
            MainCanvas.instance.setKeyAction(0);
            return true;
        }
        if(x < 8 && y < 8)
            corner = 0;
        else
        if(x < 8)
            corner = 1;
        else
        if(y < 8)
            corner = 2;
        else
            corner = 3;
        return true;
    }

    public final void onUpdate()
    {
        Image image = getImage(mapImageId);
        int x = 0;
        int y = 0;
        int anchor = Graphics.LEFT | Graphics.TOP;
        int drawX = posX;
        int drawY = posY;
        int shadowX = 0;
        int shadowY = 0;
        switch(corner)
        {
        case 1: // '\001'
            y = MainCanvas.instance.screenHeight - 1;
            anchor = Graphics.LEFT | Graphics.BOTTOM;
            // The offset keeps the marker on the same map point: anchored at its bottom on y, the
            // image's top edge sits at y - height, and posX/posY are relative to that edge.
            drawY += y - image.getHeight();
            shadowY = 8;
            break;

        case 2: // '\002'
            x = MainCanvas.instance.screenWidth - 1;
            anchor = Graphics.RIGHT | Graphics.TOP;
            drawX += x - image.getWidth();
            shadowX = 8;
            break;

        case 3: // '\003'
            x = MainCanvas.instance.screenWidth - 1;
            y = MainCanvas.instance.screenHeight - 1;
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
            drawX += x - image.getWidth();
            drawY += y - image.getHeight();
            shadowX = 8;
            shadowY = 8;
            break;
        }
        MainCanvas.instance.drawImage(image, x, y, anchor);
        MainCanvas.instance.graphics.setColor(0xffffdd);
        MainCanvas.instance.graphics.fillRect(0, 0, 16, 16);
        MainCanvas.instance.graphics.setColor(0);
        // Blacks out the quadrant of the light selector box that matches the current corner.
        MainCanvas.instance.graphics.fillRect(shadowX, shadowY, 8, 8);
        try
        {
            frame++;
            if(frame >= 4)
                frame = 0;
            // Any failure drawing the marker, such as a strip too narrow for the frame, is
            // swallowed so the map still shows.
            MainCanvas.instance.graphics.drawRegion(getImage(markerImageId), frame << 4, 0, 16, 16, Sprite.TRANS_NONE, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);

        }
        catch(Throwable t) { }
    }

    public final boolean isReady()
    {
        boolean ready = super.isReady() && mapImageId != null;
        if(ready && firstRun)
        {
            firstRun = false;
            // The starting corner is the quarter of the area the position falls in, judged against
            // half the area width and height.
            if(posX > areaWidth >> 1)
            {
                if(posY > areaHeight >> 1)
                    corner = 3;
                else
                    corner = 2;
            } else
            if(posY > areaHeight >> 1)
                corner = 1;
            else
                corner = 0;
            Image image = getImage(mapImageId);
            // Maps cell posX to the centre of its span in the image: width * (2 * posX + 1) /
            // areaWidth, then halved. With width 100, area 50 and posX 10: 100 * 21 / 50 = 42,
            // shifted right to 21.
            posX = image.getWidth() * ((posX << 1) + 1) / areaWidth >> 1;
            posY = image.getHeight() * ((posY << 1) + 1) / areaHeight >> 1;
        }
        return ready;
    }

    public final void loadResources()
    {
        super.loadResources();
        // The request is sent only while the map id is unknown; once a reply fills it, later
        // reloads don't ask again.
        if(mapImageId == null)
            NetworkClient.instance.sendFlagValue(this, requestCode, NetworkClient.instance.sessionId, true);
    }

    public final void onData(byte kind, byte requestId, int code, byte payload[])
    {
        super.onData(kind, requestId, code, payload);
        if(kind == 0 && code == requestCode)
        {
            // Payload layout: area width, area height, x and y as ints at offsets 0, 4, 8 and 12,
            // then the map image id as a short at 16.
            areaWidth = NetworkClient.readInt(payload, 0);
            areaHeight = NetworkClient.readInt(payload, 4);
            posX = NetworkClient.readInt(payload, 8);
            posY = NetworkClient.readInt(payload, 12);
            Integer imageId = new Integer(NetworkClient.readShort(payload, 16));
            // 0xffff means there is no map, so the screen goes straight back to its parent.
            if(imageId.intValue() == 0xffff)
            {
                MainCanvas.instance.replaceScreen(parent);
                return;
            }
            queueImage(imageId);
            // mapImageId is set only after the image is queued and loading starts; isReady needs
            // it, so readiness waits for this reply.
            super.loadResources();
            mapImageId = imageId;
        }
    }

    public final Screen getChild(int code)
    {
        // Every code leads back to the parent screen.
        return parent;
    }

    public final void onKey(int action)
    {
        // Keys 2 and 3 move the map to the left or right corners, 4 and 5 to the top or bottom
        // ones; a key pointing at the edge it is already on does nothing.
        switch(action)
        {
        case 2: // '\002'
            if(corner == 3)
                corner = 1;
            else
            if(corner == 2)
                corner = 0;
            break;

        case 3: // '\003'
            if(corner == 1)
                corner = 3;
            else
            if(corner == 0)
                corner = 2;
            break;

        case 4: // '\004'
            if(corner == 1)
                corner = 0;
            else
            if(corner == 3)
                corner = 2;
            break;

        case 5: // '\005'
            if(corner == 0)
                corner = 1;
            else
            if(corner == 2)
                corner = 3;
            break;

        default:
            handleCommand(action, 0, 0, false, false, false, false);
            break;
        }
    }
}
