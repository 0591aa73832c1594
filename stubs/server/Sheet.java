package server;

/**
 * Part of the stand-in game server: the character sheet: stats, level up, equipment, inventory, formation, tactics, rename, dismiss, unit actions.
 */
final class Sheet
{
    static void register(GameServer s)
    {
    }
}
