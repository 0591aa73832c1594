package server;

/**
 * Part of the stand-in game server: the small in-memory world (an account, its characters) that
 * the job handlers share, and the place where every job's handlers are registered.
 */
public final class World
{
    static void register(GameServer server)
    {
    }
}
