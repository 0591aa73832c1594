/*
 * Exercises battles from the client's side against the test server. It covers reaching the lobby
 * through the game menu, fighting by aiming and confirming, the result and the replay, and
 * invitations. It also covers the server's yes-or-no questions, practice, timeouts and giving up.
 * Tests share the static map screen: onMap enters the game on first use and afterwards asks the
 * server to bring the client back to the map, so a test need not know which ran before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Battles;
import server.GameServer;
import server.In;
import server.Out;

/**
 * Battles (jobs 21 and 22): the lobby of the game menu, invitations and questions pushed by the server, the fight
 * against the stand-in's small battle, the result and the replay.
 */
public class BattlesTest extends BattlesClientTest
{
    /**
     * Null until the first test enters the game; later calls of onMap replace it with the map
     * shown again.
     */
    static MapCanvas map;

    /** In the game, on the map (the first test logs in; the server's 0xf22b brings a later one back to the map). */
    static void onMap() throws Exception
    {
        if(map == null)
            map = enterGame();
        else
        {
            Screen before = current();
            // An empty push with code 0xf22b is how the server sends the client back to the map.
            server.push(0xf22b, 0, new server.Out());
            // Waits up to 100 × 50 ms = 5 s for the screen to change before checking that it is
            // the map.
            for(int i = 0; i < 100 && current() == before; i++)
                Thread.sleep(50);
            map = at(MapCanvas.class);
        }
    }

    static ListScreen lobby() throws Exception
    {
        onMap();
        // Action 7 opens the game menu, whose row 1 is the battles lobby.
        press(7);
        at(GameMenu.class);
        choose(1);
        ListScreen lobby = at(ListScreen.class);
        assertEquals(0x901f, lobby.dataId);
        return lobby;
    }

    /** Moves down the lobby's current list to the row with this title. */
    static void row(ListScreen list, String title) throws Exception
    {
        // Each press of 5 moves one row down; once the presses outnumber the entries without a
        // match, the assert fails rather than looping forever.
        for(int i = 0; !title.equals(list.getEntry(list.selectedRow).title); i++)
        {
            assertTrue("no row " + title, i < list.entries.size());
            press(5);
        }
    }

    @Test
    public void joinABattleInTheLobbyFightItAndWatchTheReplay() throws Exception
    {
        int mark = server.count();
        ListScreen lobby = lobby();
        // Opening the lobby sends three requests, 0xf270 to 0xf272, each carrying the session id
        // 100.
        assertEquals(100, server.await(0xf270, mark, 5000).in().i32());
        assertEquals(100, server.await(0xf271, mark, 5000).in().i32());
        assertEquals(100, server.await(0xf272, mark, 5000).in().i32());
        row(lobby, "Grim challenges you");

        mark = server.count();
        press(1);
        In join = server.await(0xf273, mark, 5000).in();
        assertEquals(100, join.i32());
        // The join carries the session and 301.
        assertEquals(301, join.i32());
        GridScreen grid = turn();
        assertSame(MainCanvas.instance.battle, grid);
        // Four units stand on the grid; those with ids 1, 11 and 12 are read below.
        assertEquals(4, grid.entries.size());
        UnitSprite knight = unit(grid, 1), grunt = unit(grid, 11), brute = unit(grid, 12);
        // The knight's start: xEnd 30, row (y) 4, column (x) 2.
        assertEquals(30, knight.xEnd);
        assertEquals(4, knight.y);
        assertEquals(2, knight.x);

        // the knight steps forward; the grunt hits him, the brute advances
        mark = server.count();
        aim(grid, 3, 2);
        press(6);
        // This choice is action 0 to row 3, column 2, in turn 1.
        int[] step = choice(server.await(0xe276, mark, 5000));
        assertEquals(0, step[2]);
        assertEquals(3, step[3]);
        assertEquals(2, step[4]);
        assertEquals(1, step[1]);
        turn();
        assertEquals(3, knight.y);
        // The grunt's hit takes the knight from 30 to 25, and he is now one row up.
        assertEquals(25, knight.xEnd);
        assertEquals(2, brute.y);

        // the archer fells the grunt; the brute hits the knight
        mark = server.count();
        aim(grid, 1, 2);
        press(6);
        // The second choice is sent in turn 2.
        assertEquals(2, choice(server.await(0xe276, mark, 5000))[1]);
        turn();
        assertEquals(0, grunt.xEnd);
        // A unit brought to 0 is marked dead.
        assertTrue(grunt.dead);
        assertEquals(20, knight.xEnd);

        // the knight fells the brute: the result waits for the key (setting 2 is off)
        aim(grid, 2, 3);
        press(6);
        // Waits for every frame to play, so the final state is checked rather than one in between.
        played(grid);
        assertEquals(0, brute.xEnd);
        assertSame(grid, current());
        press(1);
        ActionRequest result = at(ActionRequest.class);
        assertEquals(0x9072, result.dataId);
        assertEquals("Victory over Grim! Replay to watch it again", text(result));
        // The battle is cleared from the canvas once the result opens.
        assertNull(MainCanvas.instance.battle);

        mark = server.count();
        press(1);
        ReplayScreen replay = at(ReplayScreen.class);
        In asked = server.await(0xe273, mark, 5000).in();
        // The replay is asked for by the slot from the first choice, then the session.
        assertEquals(step[0], asked.i32());
        assertEquals(100, asked.i32());
        assertEquals(4, replay.entries.size());
        // slower, then faster again
        press(2);
        // Key 2 doubles the frame delay from 200 to 400 ms, and key 3 halves it back.
        assertEquals(400, BattleScreen.frameDelay);
        press(3);
        assertEquals(200, BattleScreen.frameDelay);
        played(replay);
        // The replay ends in the same state the fight left: knight at 20 in row 3, brute at 0.
        assertEquals(20, unit(replay, 1).xEnd);
        assertEquals(3, unit(replay, 1).y);
        assertEquals(0, unit(replay, 12).xEnd);
        press(1);
        // OK on the replay returns to the result's parent, the game menu.
        assertSame(result.parent, at(GameMenu.class));
    }

    @Test
    public void anInvitationShowsTheOpponentAndIsDeclinedOrAccepted() throws Exception
    {
        onMap();
        int mark = server.count();
        // The server sends an invitation; the client shows it and asks the server about the
        // opponent.
        Battles.instance.invite("Rook");
        ActionRequest invitation = at(ActionRequest.class);
        assertEquals(0x9057, invitation.dataId);
        assertEquals("Rook challenges you", invitation.getString(0));
        // The value returned here later shows up as the opponent's entry value in the list.
        int value = server.await(0xf240, mark, 5000).in().i32();
        assertEquals("Level: 4 Battles: 0 Won: 0", text(invitation));

        // the list of the invitation: the favourites come from the server, one by one
        press(1);
        ListScreen list = at(ListScreen.class);
        assertSame(list, invitation.parent);
        // While the invitation is open, its list is also the canvas's favourites screen.
        assertSame(list, MainCanvas.instance.favoritesScreen);
        assertEquals("Rook", list.getEntry(0).title);
        assertEquals(value, list.getEntry(0).value);
        press(3);
        mark = server.count();
        press(1);
        assertEquals(100, server.await(0xf500, mark, 5000).in().i32());
        TextHistoryScreen message = at(TextHistoryScreen.class);
        // Gives the favourites that arrive one by one time to land before they are counted.
        Thread.sleep(300);
        assertEquals(2, list.favorites.size());
        assertEquals("Vex", ((ItemBase)list.favorites.elementAt(1)).title);
        assertEquals("Vex is online", text(message));
        // Three Backs close the message and return to the list.
        press(0);
        press(0);
        press(0);
        assertSame(list, at(ListScreen.class));
        assertEquals("Vex", list.getEntry(1).title);

        // Back declines
        mark = server.count();
        press(0);
        // Declining sends the session and 0; accepting below sends 1.
        In no = server.await(0xf278, mark, 5000).in();
        assertEquals(100, no.i32());
        assertEquals(0, no.u8());
        assertSame(list.parent, at(list.parent.getClass()));
        // Closing the invitation clears the favourites screen.
        assertNull(MainCanvas.instance.favoritesScreen);

        // OK on the first tab accepts: the battle begins
        Battles.instance.invite("Vex");
        at(ActionRequest.class);
        press(1);
        list = at(ListScreen.class);
        mark = server.count();
        press(1);
        In yes = server.await(0xf278, mark, 5000).in();
        assertEquals(100, yes.i32());
        assertEquals(1, yes.u8());
        GridScreen grid = turn();
        // The battle's default cell names the opponent.
        ItemEntry cell = (ItemEntry)get(grid, "defaultCell");
        assertEquals("Battle with Vex", cell.title);
        ActionRequest result = auto();
        assertEquals("Victory over Vex! Replay to watch it again", text(result));
        press(0);
        // After the result the client returns to the screen the invitation list came from.
        assertSame(list.parent, at(list.parent.getClass()));
    }

    @Test
    public void yesOrNoQuestionsOfTheServer() throws Exception
    {
        onMap();
        // a duel: No goes back, Yes opens the battle at once
        int duel = Battles.instance.ask(0xf501, "Grim");
        ActionRequest question = at(ActionRequest.class);
        assertEquals(0x9086, question.dataId);
        assertEquals("Grim challenges you to a duel. Fight?", text(question));
        int mark = server.count();
        press(0);
        // No sends the session, the duel's id and 0.
        In no = server.await(0xf502, mark, 5000).in();
        assertEquals(100, no.i32());
        assertEquals(duel, no.i32());
        assertEquals(0, no.u8());
        assertSame(map, at(MapCanvas.class));
        duel = Battles.instance.ask(0xf501, "Vex");
        at(ActionRequest.class);
        press(1);
        GridScreen grid = turn();
        // The server records the answer to this duel as yes.
        assertTrue(Battles.instance.answers.get(duel));
        assertTrue(grid.parent instanceof MapCanvas);
        auto();
        press(0);
        assertSame(grid.parent, at(MapCanvas.class));

        // a team battle: Yes, and the team's list comes to be confirmed
        onMap();
        int team = Battles.instance.ask(0xf27e, "Grim");
        question = at(ActionRequest.class);
        assertEquals(0x9051, question.dataId);
        mark = server.count();
        press(1);
        // Yes to the team question sends the session, the team's id and 1.
        In yes = server.await(0xf27b, mark, 5000).in();
        assertEquals(100, yes.i32());
        assertEquals(team, yes.i32());
        assertEquals(1, yes.u8());
        assertEquals("The team of Grim is ready", text(at(TextHistoryScreen.class)));
        press(0);
        ListScreen list = at(ListScreen.class);
        // Two list entries, matched by two items.
        assertEquals(2, list.entries.size());
        assertEquals(2, list.items.length);
        mark = server.count();
        press(1);
        // Confirming the team sends 1 after the first int, and the battle starts.
        In confirm = server.await(0xf278, mark, 5000).in();
        confirm.i32();
        assertEquals(1, confirm.u8());
        turn();
        auto();
        press(0);

        // a watcher: No, and the server's answer is shown
        onMap();
        int watcher = Battles.instance.ask(0xf27f, "Vex");
        question = at(ActionRequest.class);
        assertEquals(0x9050, question.dataId);
        mark = server.count();
        press(0);
        // Turning a watcher away sends, after the first int, the watcher's id and 0; the server
        // answers with a message.
        In away = server.await(0xf27c, mark, 5000).in();
        away.i32();
        assertEquals(watcher, away.i32());
        assertEquals(0, away.u8());
        assertEquals("You turned Vex away", text(at(TextHistoryScreen.class)));
        press(0);
        assertSame(map, at(MapCanvas.class));
    }

    @Test
    public void startAPracticeBattlePlayItOnAutoAndRefreshTheLobby() throws Exception
    {
        ListScreen lobby = lobby();
        press(3);
        row(lobby, "Practice duel");
        int mark = server.count();
        press(1);
        In start = server.await(0xf274, mark, 5000).in();
        assertEquals(100, start.i32());
        // Starting practice sends the session and 401.
        assertEquals(401, start.i32());
        GridScreen grid = turn();
        // The practice battle returns to the lobby's parent, the game menu.
        assertSame(lobby.parent, grid.parent);
        // a practice battle's result is local: OK goes back, with no replay
        ActionRequest result = auto();
        // No replay sentence here, because the practice result is kept on the client.
        assertEquals("Victory over Dummies!", text(result));
        mark = server.count();
        press(1);
        GameMenu menu = at(GameMenu.class);
        assertSame(lobby.parent, menu);

        // the battles fought: the practice isn't one of them
        assertEquals(1, menu.selectedRow);
        press(6);
        lobby = at(ListScreen.class);
        press(3);
        press(3);
        row(lobby, "Duel with Vex: victory");
        for(int i = 0; i < lobby.entries.size(); i++)
            assertTrue(!lobby.getEntry(i).title.startsWith("Practice"));
        // The mark was taken before OK on the result, so this checks that no replay was asked for.
        none(0xe273, mark);
        mark = server.count();
        press(1);
        In refresh = server.await(0xf275, mark, 5000).in();
        assertEquals(100, refresh.i32());
        // Refreshing sends the session and 7001, and the lobby's three lists are requested again.
        assertEquals(7001, refresh.i32());
        server.await(0xf270, mark, 5000);
        server.await(0xf271, mark, 5000);
        server.await(0xf272, mark, 5000);
        assertSame(lobby, at(ListScreen.class));
        // The cursor stays at 2, where the two presses of 3 put it, with the fought duel first.
        assertEquals(2, lobby.cursorIndex);
        assertEquals("Duel with Vex: victory", lobby.getEntry(0).title);
    }

    @Test
    public void aReplayedFrameMovesEachUnitInIt() throws Exception
    {
        onMap();
        Battles.instance.ask(0xf501, "Vex");
        at(ActionRequest.class);
        press(1);
        turn();
        auto();
        // the replay: the four units where they stand, then one frame in which both foes advance a row
        Out replay = new Out().u16(0xa400).u16(0xa401).str("Duel with Vex").i32(4);
        // Each record holds the id, a fixed field, a name, a byte, two tens, then its row and
        // column; the knight starts at row 4, column 2, as in the fight.
        for(int[] u : new int[][] {{1, 4, 2}, {2, 4, 3}, {11, 1, 2}, {12, 1, 3}})
            replay.i32(u[0]).u16(0xa410).str("Unit " + u[0]).u8(0).i32(10).i32(10).u16(u[1]).u16(u[2]);
        // One frame follows with two moves, each an id, a value, the new row, the new column and a
        // byte, which put both foes in row 2.
        replay.i32(1).str("The foes advance").u16(0xffff).u8(0).u16(0xffff).i32(2)
            .i32(11).i32(10).u16(2).u16(2).u8(0).i32(12).i32(10).u16(2).u16(3).u8(0);
        // The usual replay handler is saved and swapped for one that replies with these bytes. It
        // is put back once the replay has loaded, so later replays are served as before.
        GameServer.Handler replays = server.handler(0xe273);
        server.on(0xe273, (s, r) -> s.reply(r, 0, replay));
        press(1);
        ReplayScreen screen = at(ReplayScreen.class);
        until(() -> screen.loaded);
        server.on(0xe273, replays);
        played(screen);
        assertEquals(2, unit(screen, 11).y);
        assertEquals(2, unit(screen, 12).y);
        press(1);
        at(MapCanvas.class);
    }

    @Test
    public void skipTimeOutAndGiveUpATurn() throws Exception
    {
        ListScreen lobby = lobby();
        row(lobby, "Bandits challenges you");
        press(1);
        GridScreen grid = turn();

        // '#' skips the knight's turn; the next turn runs out
        Battles.turnMillis = 1000;
        int mark = server.count();
        press(11);
        int[] skip = choice(server.await(0xe276, mark, 5000));
        // A skip is action 1 with row and column -1.
        assertEquals(1, skip[2]);
        assertEquals(-1, skip[3]);
        assertEquals(-1, skip[4]);
        // the stand-in holds back its answer to the late turn: the frame the turn stands for shows meanwhile
        GameServer.Handler choose = server.handler(0xe276);
        // Ignores choices, so the late turn's request stays unanswered and the frame shown
        // meanwhile can be checked.
        server.on(0xe276, (s, r) -> {});
        mark = server.count();
        // Waits up to 8 s, longer than the 1 s turn, for the choice sent on timeout: action 3 in
        // turn 2.
        GameServer.Request timedOut = server.await(0xe276, mark, 8000);
        int[] late = choice(timedOut);
        // Restored at once so later turns do not time out.
        Battles.turnMillis = 15000;
        assertEquals(3, late[2]);
        assertEquals(2, late[1]);
        assertSame(get(grid, "savedFrame"), grid.currentFrame);
        server.on(0xe276, choose);
        // The saved handler answers the held request so the battle goes on.
        choose.handle(server, timedOut);

        // '0' asks first: No keeps the turn, Yes gives up the battle
        grid = turn();
        mark = server.count();
        // Key 9 first opens dialog 0x908f, whose request carries that id and an empty string.
        press(9);
        ConfirmDialog sure = at(ConfirmDialog.class);
        assertEquals(0x908f, sure.dataId);
        In asked = server.await(0xf386, mark, 5000).in();
        assertEquals(0x908f, asked.i32());
        assertEquals("", asked.str());
        mark = server.count();
        press(0);
        assertSame(grid, turn());
        // The mark is not moved: since nothing was sent after No, the await after Yes below finds
        // only the give-up choice.
        none(0xe276, mark);
        press(9);
        at(ConfirmDialog.class);
        press(1);
        int[] give = choice(server.await(0xe276, mark, 5000));
        // Giving up is action 2.
        assertEquals(2, give[2]);
        assertEquals(1, give[1]);
        assertSame(grid, at(GridScreen.class));
        played(grid);
        press(1);
        ActionRequest result = at(ActionRequest.class);
        assertEquals("You gave up the battle with Bandits Replay to watch it again", text(result));
        press(0);
        assertSame(lobby.parent, at(GameMenu.class));
    }
}
