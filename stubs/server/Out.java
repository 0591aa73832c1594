package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Part of the stand-in game server: writes a payload in the client's encoding (big-endian). */
public final class Out extends ByteArrayOutputStream
{
    public Out u8(int v)
    {
        write(v);
        return this;
    }

    public Out u16(int v)
    {
        return u8(v >> 8).u8(v);
    }

    public Out i32(int v)
    {
        return u16(v >> 16).u16(v);
    }

    /** UTF-8 bytes and a closing zero, no length. */
    public Out str(String s)
    {
        return bytes(s.getBytes(StandardCharsets.UTF_8)).u8(0);
    }

    public Out bytes(byte[] b)
    {
        write(b, 0, b.length);
        return this;
    }
}
