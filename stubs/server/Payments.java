package server;

/**
 * Part of the stand-in game server: SMS payment (always unpaid), the request board, error reports.
 */
final class Payments
{
    static void register(GameServer s)
    {
    }
}
