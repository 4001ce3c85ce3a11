/*
 * Covers level 3's devices in three tests. Each places the player with DevicesTest.standAt or
 * drop, steps the game, and checks the actionId or position of objects taken from BossTest.object.
 * drop, unlike standAt, takes a y and runs no step, so the caller's own steps decide how far the
 * player falls before the asserts. The last test reloads level 3 before the gate part. The static
 * bonusReady is cleared after the test that sets it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 3: the ring sack, the item block and trigger, the lift, the plate, type 10's sub-types 5..9, the cannon, the gate. */
public class Level3Test {
    static final int GROUND = 0x10000, AIR = 0x20000;

    /** Drops the player at (x, y) px, the camera on him. */
    static void drop(final int x, final int y) {
        final BoardState p = Play.player();
        p.setPosition(BaseCanvas.toFixed(x), BaseCanvas.toFixed(y));
        BoardState.setTarget(p, true);
    }

    @Test
    public void theSackTheBlockAndTheTriggerLetTheirThingsOut() throws Exception {
        Play.level(3);
        final BoardState p = DevicesTest.standAt(130);
        // FIRE beside the sack must give GROUND + 15, put object 10 in action 1003, and leave
        // three type-11 objects live.
        DevicesTest.tap(Play.FIRE);
        assertEquals("fire beside the sack opens it", GROUND + 15, DevicesTest.state(p));
        assertEquals(1003, BossTest.object(10).actionId);
        assertEquals("three rings out", 3, DevicesTest.count(11));

        DevicesTest.standAt(223);
        // BossTest.fire throws, and two steps later object 11 must be in action 2006.
        BossTest.fire();
        Play.step(2);
        assertEquals("a throw empties the block", 2006, BossTest.object(11).actionId);
        DevicesTest.standAt(250);
        // UP is held for six steps to jump into the item above the block, which must set
        // bonusReady.
        Play.press(Play.UP);
        Play.step(6);
        Play.release(Play.UP);
        assertTrue("the item over it, taken, makes bonusReady", BoardState.bonusReady);
        Play.step(40);
        // With bonusReady set, a throw must put the player in GROUND + 9.
        BossTest.fire();
        assertEquals("and the throw a 9", GROUND + 9, DevicesTest.state(p));
        // Cleared because bonusReady is static and would carry into other tests.
        BoardState.bonusReady = false;

        DevicesTest.standAt(340);
        // Standing at 340 px must put object 41 in action 2019.
        assertEquals("the trigger brings out its hidden rings", 2019, BossTest.object(41).actionId);
    }

    @Test
    public void theLiftThePlateAndTheLedgeHoldThePlayer() throws Exception {
        Play.level(3);
        final BoardState p = DevicesTest.standAt(400);
        drop(440, 380);
        // After the drop at (440, 380) and 60 steps, the lift must be at 340 px and the player at
        // 339 px.
        Play.step(60);
        assertEquals("the lift carries him to its point", 340, BaseCanvas.fromFixed(BossTest.object(13).posY));
        assertEquals(339, BaseCanvas.fromFixed(p.posY));

        drop(680, 400);
        Play.step(10);
        assertEquals("the plate shows its platform", 2004, BossTest.object(15).actionId);
        drop(780, 330);
        Play.step(10);
        assertEquals("which holds him", 351, BaseCanvas.fromFixed(p.posY));

        DevicesTest.standAt(1500);
        final BoardState ledge = BossTest.object(20);
        // The drop waits until the ledge reaches action 205 (at most 200 steps); eight steps later
        // the player must be at 407 px and the ledge in action 206.
        for (int i = 0; i < 200 && ledge.actionId != 205; i++) {
            Play.step(1);
        }
        drop(1560, 380);
        Play.step(8);
        assertEquals("the walker's ledge holds him", 407, BaseCanvas.fromFixed(p.posY));
        assertEquals(206, ledge.actionId);
    }

    @Test
    public void theShieldTheCannonItsPanelAndTheGate() throws Exception {
        Play.level(3);
        final BoardState p = DevicesTest.standAt(1040);
        DevicesTest.tap(Play.RIGHT);
        final BoardState shield = BossTest.object(17);
        // Steps until the shield's velocity turns negative, throws, and then allows 30 steps for
        // the shield to reach action 38.
        for (int i = 0; i < 100 && shield.velocity >= 0; i++) {
            Play.step(1);
        }
        BossTest.fire();
        for (int i = 0; i < 30 && shield.actionId != 38; i++) {
            Play.step(1);
        }
        assertEquals("a throw from ahead meets the shield", 38, shield.actionId);

        p.lives = 50;
        DevicesTest.standAt(1300);
        final BoardState panel = BossTest.object(19);
        // Waits up to 200 steps for the panel's action 204; by then the cannon, object 18, must be
        // in action 2003.
        for (int i = 0; i < 200 && panel.actionId != 204; i++) {
            Play.step(1);
        }
        assertEquals("the cannon fired", 2003, BossTest.object(18).actionId);
        drop(1412, 431);
        Play.step(1);
        // The player dropped at 1412 px must stay in AIR + 39 for over ten steps and be back in
        // the GROUND category after twenty more.
        assertEquals("the charged panel stuns the player", AIR + 39, DevicesTest.state(p));
        Play.step(10);
        assertEquals("held a while", AIR + 39, DevicesTest.state(p));
        Play.step(20);
        assertEquals("then let go", GROUND, p.category);

        Play.level(3);
        DevicesTest.standAt(1600);
        Play.press(Play.RIGHT);
        // Walks right for up to 60 steps until the player's category becomes ConstantTables2.FORM.
        for (int i = 0; i < 60 && Play.player().category != ConstantTables2.FORM; ++i) {
            Play.step(1);
        }
        Play.release(Play.RIGHT);
        Play.step(30);
        final int energy = BoardState.powerUpEnergy;
        // Moves the player to x 1740 px with his y unchanged, then walks right while object 22
        // stays in action 2001.
        Play.player().setPosition(BaseCanvas.toFixed(1740), Play.player().posY);
        Play.press(Play.RIGHT);
        for (int i = 0; i < 20 && BossTest.object(22).actionId == 2001; i++) {
            Play.step(1);
        }
        Play.release(Play.RIGHT);
        assertTrue(energy < 120);
        // The energy read before the gate must be below 120, and after it within 4 of 128.
        assertEquals("the gate crossed refills the form's energy", 128, BoardState.powerUpEnergy, 4);
    }
}
