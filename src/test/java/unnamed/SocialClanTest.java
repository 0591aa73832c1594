package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import server.Out;
import server.Social;
import server.GameServer.Request;

public class SocialClanTest extends ClientTest
{
    static void dump(String what) throws Exception
    {
        Screen s = MainCanvas.instance.getCurrentScreen();
        System.out.println(what + ": " + current() + " / " + s + " id " + Integer.toHexString(s.dataId) + " tab " + s.cursorIndex + " row " + s.selectedColumn + " entries " + s.entries
            + (s instanceof TextListScreen ? " lines " + java.util.Arrays.toString(((TextListScreen)s).lines) : ""));
    }

    @Test
    public void clan() throws Exception
    {
        server.world.heroes.get("player").get(0).location = 500;
        server.world.heroes.get("player").get(0).mode = 1;
        server.on(0xf222, (s, r) -> s.reply(r, 0, new Out().i32(0).u8(1).str("Found a clan").i32(38).u16(0x8500).str("Leave").i32(15).u16(0x8501)));
        server.on(0xf223, (s, r) -> s.reply(r, 0, new Out().str("Clan hall").u16(0x30).i32(0).i32(0).str("Here clans are founded.")));
        server.on(0xf310, (s, r) -> s.reply(r, 0, new Out().i32(server.world.hero.money)));
        logIn();
        press(1);
        MenuScreen menu = shown(MenuScreen.class);
        dump("menu");
        press(1);
        TextInputForm form = shown(TextInputForm.class);
        dump("form");
        type(form, "Wolves");
        command(form, true);
        Thread.sleep(1000);
        dump("emblems");
        press(3);
        press(1);
        Thread.sleep(1000);
        dump("founded");
        press(7);
        shown(ItemListScreen3.class);
        choose(8);
        Thread.sleep(1000);
        dump("clan");
        // message
        press(1);
        form = shown(TextInputForm.class); dump("msg form");
        type(form, "meet at noon"); command(form, true); Thread.sleep(800); dump("after msg");
        Social.applyToClan("Trader");
        // applicants: reopen to get the list
        press(0); shown(ItemListScreen3.class); press(6); Thread.sleep(800);
        press(3); dump("applicants"); press(1); Thread.sleep(800); dump("accepted");
        press(0); shown(ItemListScreen3.class); press(6); Thread.sleep(800); press(3);
        press(3); dump("members"); press(5); dump("members row"); press(1); Thread.sleep(800); dump("expel confirm"); press(1); Thread.sleep(800); dump("expelled");
        press(3); press(1); Thread.sleep(800); dump("emblems"); press(3); press(1); Thread.sleep(800); dump("emblem set");
        press(3); press(1); form = shown(TextInputForm.class); dump("edit"); type(form, "Howl"); command(form, true); Thread.sleep(800); dump("edited");
        press(3); press(6); Thread.sleep(500); dump("digits"); press(3); press(4); press(1); Thread.sleep(300); press(1); Thread.sleep(800); dump("donated " + server.world.hero.money);
        press(3); press(1); Thread.sleep(800); dump("store"); press(6); Thread.sleep(300); press(4); press(1); Thread.sleep(300); press(1); Thread.sleep(800); dump("took"); press(0); Thread.sleep(500);
        press(3); press(1); Thread.sleep(800); dump("improvements"); press(1); Thread.sleep(800); dump("bought"); press(0); Thread.sleep(500);
        press(3); press(1); Thread.sleep(800); dump("disband confirm"); press(1); Thread.sleep(800); dump("disbanded");
    }
}
