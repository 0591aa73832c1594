package server;

import java.nio.charset.StandardCharsets;

/** Part of the stand-in game server: reads a request's payload in the client's encoding. */
public final class In
{
    private final byte[] data;
    private int at;

    public In(byte[] data)
    {
        this.data = data;
    }

    public int u8()
    {
        return data[at++] & 0xff;
    }

    public int u16()
    {
        return u8() << 8 | u8();
    }

    public int i32()
    {
        return u16() << 16 | u16();
    }

    public String str()
    {
        int start = at;
        while(data[at] != 0)
            at++;
        return new String(data, start, at++ - start, StandardCharsets.UTF_8);
    }

    public boolean more()
    {
        return at < data.length;
    }
}
