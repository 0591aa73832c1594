package server;

/**
 * Part of the stand-in game server: chat, mail and contacts, trade with a player, the clan.
 */
final class Social
{
    static void register(GameServer s)
    {
    }
}
