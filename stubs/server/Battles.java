package server;

/**
 * Part of the stand-in game server: battles: the lobby, invitations, the fight itself, the result and the replay.
 */
final class Battles
{
    static void register(GameServer s)
    {
    }
}
