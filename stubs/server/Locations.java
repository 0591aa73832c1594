package server;

/**
 * Part of the stand-in game server: locations: the location menu and its services (shops, units, bank, notice board).
 */
final class Locations
{
    static void register(GameServer s)
    {
    }
}
