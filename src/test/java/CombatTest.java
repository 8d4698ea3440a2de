/*
 * Drives one emulator run through combat in level 0, polling GameScreen's static fields and the
 * screen image while pressing keys. The tests run in name order, so each starts from the player
 * place, health, saves and spawned objects that the one before left behind. The midlet is shared:
 * play starts it and reaches play once, and stop ends it after the last test. The helpers move the
 * player in fixed point, find objects the code made, land a hit and wait on conditions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Combat and its mini-games in level 0 of GameData (GameData.combat), through one start of the
 * emulator: the aiming round, the fight, the combo, the companion, a death after a save in the
 * fight, encounters after a beaten one and a death and, last as it kills the player, the mission
 * timer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    /**
     * Set once in play and used by every key press and screen grab until stop.
     */
    private static MIDlet midlet;

    @BeforeClass
    public static void play() throws Exception {
        // Emu.toMainMenu is given the freshly started midlet, and Emu.play then starts play from
        // that menu.
        Emu.toMainMenu(midlet = Emu.start());
        Emu.play(midlet);
    }

    private static void place(int x, int y) throws InterruptedException {
        // Coordinates are pixels turned into the game's fixed point with 8 fraction bits, so 60
        // becomes 15360.
        GameScreen.player.setPosition(x << 8, y << 8);
        // The pause lets the game run frames, so zones, encounters and the camera react to the new
        // place before the caller checks anything.
        Thread.sleep(400);
    }

    private static Actor actor(int id) {
        // The cast fails with ClassCastException if the sprite with that id is not an Actor.
        return (Actor) GameScreen.getSpriteAt(id);
    }

    /** An object of the type that the code made (flag bit 31, or a hit from the source), or null. */
    private static Layer2 made(int type, Actor source) {
        for (int i = 0; i < GameScreen.layerCount; i++) {
            Layer2 layer = GameScreen.sprites[i];
            // Slots hidden by flag 8 are skipped. With a null source only flag bit 31 is checked;
            // with a source the slot is cast to Actor and its source compared, and the first match
            // wins.
            if (layer != null && layer.type == type && !layer.hasFlag(8)
                    && (source == null ? layer.hasFlag(Integer.MIN_VALUE) : ((Actor) layer).source == source)) {
                return layer;
            }
        }
        return null;
    }

    /** Presses the action key on the enemy; returns the health it lost. */
    private static int hit(final Actor enemy) throws Exception {
        // Read before the key press, so the difference is the damage of this one hit.
        final int before = enemy.health;
        Emu.press(midlet, Emu.KEY_5);
        // Waiting first for the player's type 101 hit object means the health wait that follows
        // belongs to a hit that was really thrown.
        Emu.waitFor("the hit on its way", 2000, new Emu.Condition() {
            public boolean holds() {
                return made(101, GameScreen.player) != null;
            }
        });
        Emu.waitFor("the hit landed", 2000, new Emu.Condition() {
            public boolean holds() {
                return enemy.health < before;
            }
        });
        return before - enemy.health;
    }

    private static void closeNotice() throws Exception {
        Emu.waitFor("the notice closed", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                // The key is pressed again on every poll until currentScreen is back to 0, because
                // one press may come before the notice takes keys.
                Emu.press(midlet, Emu.KEY_5);
                Thread.sleep(300);
                return GameScreen.currentScreen == 0;
            }
        });
    }

    private static Emu.Condition screen(final int screen) {
        // Gives waitFor a check that currentScreen equals the given screen number.
        return new Emu.Condition() {
            public boolean holds() {
                return GameScreen.currentScreen == screen;
            }
        };
    }

    @Test
    public void aimingRoundIsWonOnTargetAndLostWhenShotsOrTimeRunOut() throws Exception {
        // At the stand, where the camera rests at 0, 0 as the round's drawing needs.
        place(60, 60);
        // The action key at the stand opens screen 14, starting with 100 target health and 6
        // shots.
        Emu.press(midlet, Emu.KEY_5);
        Emu.waitFor("the aiming round", 3000, screen(14));
        assertEquals(100, GameScreen.targetHealth);
        assertEquals(6, GameScreen.shotsLeft);
        Emu.hold(midlet, Emu.DOWN, 300);
        // Both fixed-point coordinates go into one string, so a failure shows the whole position:
        // 180 << 8 is 46080 and 146 << 8 is 37376.
        assertEquals("the cursor steered onto the target", (180 << 8) + "," + (146 << 8),
                GameScreen.aimSprite.posX + "," + GameScreen.aimSprite.posY);
        BufferedImage shown = Emu.screen(midlet);
        assertEquals("the target", 0xc03030, shown.getRGB(160, 130) & 0xffffff);
        assertTrue("the cursor on it", (shown.getRGB(180, 146) & 0xffffff) != 0xc03030);
        for (int shot = 1; shot <= 4; shot++) {
            Emu.press(midlet, Emu.KEY_5);
            Thread.sleep(200);
            // Each hit takes 30, giving 70, 40 and 10; the fourth would give -20, which max clamps
            // to 0.
            assertEquals(Math.max(0, 100 - 30 * shot), GameScreen.targetHealth);
        }
        Emu.waitFor("the round won", 3000, screen(0));
        assertEquals(1007, Item.findItem(205).state);

        Emu.press(midlet, Emu.KEY_5);
        Emu.waitFor("the second round", 3000, screen(14));
        // Off the sheet, left of the target: a shot there costs nothing.
        Emu.hold(midlet, Emu.LEFT, 1500);
        // Six shots off the target use up all 6 shots with the health still at 100.
        for (int shot = 0; shot < 6; shot++) {
            Emu.press(midlet, Emu.KEY_5);
            Thread.sleep(200);
        }
        Emu.waitFor("the round lost", 3000, screen(0));
        assertEquals(100, GameScreen.targetHealth);
        assertEquals("given up", -1, Item.findItem(205).state);

        Emu.press(midlet, Emu.KEY_5);
        Emu.waitFor("the third round", 3000, screen(14));
        // No key is pressed, so the round ends only when aimClock runs below zero.
        Emu.waitFor("the time out", 15000, screen(0));
        assertTrue(GameScreen.aimClock < 0);
        assertEquals(-1, Item.findItem(205).state);
    }

    @Test
    public void combatHitsWithTheRollEnemiesHitBackDieAndEncountersSpawn() throws Exception {
        // Starting outside the zone at y 820 and then stepping in at 880 makes the game register
        // an entry into it.
        place(300, 820);
        place(300, 880);
        Emu.waitFor("the encounter at its spawn point", 3000, new Emu.Condition() {
            public boolean holds() {
                return GameScreen.spawnedActors.size() == 1;
            }
        });
        final Actor vehicle = (Actor) GameScreen.spawnedActors.elementAt(0);
        assertEquals((100 << 8) + "," + (1120 << 8), vehicle.posX + "," + vehicle.posY);
        final Actor enemy = actor(201);
        place(300, 915);
        Emu.waitFor("the alert blip", 3000, new Emu.Condition() {
            public boolean holds() {
                return made(8, null) != null && Assets.alertActive;
            }
        });
        Emu.waitFor("the enemy hits back", 5000, new Emu.Condition() {
            public boolean holds() {
                return GameScreen.player.health < 100;
            }
        });
        Layer2 marker = null;
        // Ten hits at most, so a failed hit ends the test instead of looping forever.
        for (int i = 0; i < 10 && enemy.health > 0; i++) {
            int lost = hit(enemy);
            // 16, or 24 for a strong hit (value 12: 150 percent); the last takes what is left.
            assertTrue("lost " + lost, lost == 16 || lost == 24 || enemy.health == 0);
            marker = made(37, null);
            assertTrue("the hit marker", marker != null);
            // A notice can open after a hit; it is closed so the next press reaches the fight.
            if (GameScreen.currentScreen == 1) {
                closeNotice();
            }
        }
        // A dead enemy has state 7 and is hidden by flag 8.
        assertEquals(7, enemy.state);
        assertTrue(enemy.hasFlag(8));
        assertEquals(1, Actor.count);
        // The last marker, kept: its id only counts its slot, here the variant stall's scene 411.
        // The action key beside it plays no scene.
        marker.setFrozen(true);
        marker.id = 411;
        marker.setPosition(GameScreen.player.posX, GameScreen.player.posY);
        Emu.press(midlet, Emu.KEY_5);
        Thread.sleep(400);
        assertEquals("no dialogue", 0, GameScreen.currentScreen);
        marker.setFrozen(false);
        // The encounter drives up to the player and hits.
        final int health = GameScreen.player.health;
        // The player is placed near the encounter's spawn point, and the wait needs both the
        // vehicle to move off its spawn x and the player's health to drop.
        place(160, 1050);
        Emu.waitFor("the encounter hits", 8000, new Emu.Condition() {
            public boolean holds() {
                return vehicle.posX != 100 << 8 && GameScreen.player.health < health;
            }
        });
    }

    @Test
    public void comboStepsUpToFiveWithItsNoticeAndExtraDamage() throws Exception {
        // Walking into the fight zone again starts the combo from step 0.
        place(600, 820);
        // Again from y 820 to 880, so the zone is entered anew and the combo starts over.
        place(600, 880);
        Actor enemy = actor(209);
        place(600, 970);
        // Step k lasts k hits: step 1 after hit 1, step 2 after hits 2 and 3, and so on to step 5
        // after hit 10.
        int[] steps = {1, 2, 2, 3, 3, 3, 4, 4, 4, 5};
        for (int i = 0; i < steps.length; i++) {
            hit(enemy);
            assertEquals("step after hit " + (i + 1), steps[i], GameScreen.comboStep);
            if (i == 0) {
                Emu.waitFor("notice 189", 2000, screen(1));
                // Read through Emu.field, which reads the field by name.
                assertEquals(189, ((Integer) Emu.field("overlayParam")).intValue());
                closeNotice();
            }
        }
        int lost = hit(enemy);
        // Ten percent more, truncated: 16 gives 17.6, shown as 17, and 24 gives 26.4, shown as 26.
        assertTrue("10 percent more at step 5: " + lost, lost == 17 || lost == 26);
    }

    @Test
    public void companionComesWhenCalledAndTheCameraFollowsItWhileRidden() throws Exception {
        place(500, 420);
        Emu.press(midlet, Emu.KEY_5);
        final Actor companion = actor(202);
        Emu.waitFor("the companion at the player", 8000, new Emu.Condition() {
            public boolean holds() {
                // Done when the camera's focus target is the companion, it has stopped, and it
                // stands less than 10 pixels (10 << 8 in fixed point) from the player.
                return GameScreen.focusTarget == companion && !companion.moving
                        && GameScreen.approxDistance(companion.posX - GameScreen.player.posX,
                                companion.posY - GameScreen.player.posY) < 10 << 8;
            }
        });
        Emu.press(midlet, Emu.KEY_5);
        Emu.waitFor("on it", 3000, new Emu.Condition() {
            public boolean holds() {
                return GameScreen.player.linkedActor == companion;
            }
        });
        Thread.sleep(200);
        assertEquals("vehicle mode", 1, GameScreen.cameraMode);
        assertSame(companion, GameScreen.focus);
        int x = companion.posX;
        Emu.hold(midlet, Emu.RIGHT, 500);
        assertTrue("driven", companion.posX > x);
        // While ridden, the player's x is kept equal to the companion's.
        assertEquals(companion.posX, GameScreen.player.posX);
        Emu.press(midlet, Emu.KEY_5);
        Emu.waitFor("off it, the camera on the player", 3000, new Emu.Condition() {
            public boolean holds() {
                return GameScreen.player.linkedActor == null && GameScreen.cameraMode == 0
                        && GameScreen.focus == GameScreen.player;
            }
        });
    }

    @Test
    public void deathAfterASaveInTheFightStartsOverWithAPlayerWhoCanWalkAway() throws Exception {
        // Beside the enemy that the combo left standing, with little health: the minute's autosave
        // waits while the enemy has the player in sight; the save that a scene asks for is made.
        place(600, 970);
        GameScreen.player.health = 20;
        byte[] saved = (byte[]) Emu.field("saveBuffer");
        // Byte 46 is cleared so that a 1 there later shows that a save was made.
        saved[46] = 0;
        // One tick before 960 = 60 * 16, so the autosave point comes on the next tick; byte 46
        // staying 0 shows it was held back.
        GameScreen.tickCount = 60 * 16 - 1;
        Thread.sleep(400);
        assertEquals("no autosave", 0, saved[46]);
        GameScreen.saveRequested = true;
        Emu.waitFor("the save", 3000, () -> saved[46] == 1);
        // Damage equal to the full health brings it to 0 and leads to the result screen 20.
        GameScreen.player.hit(GameScreen.player.health);
        Emu.waitFor("the result", 3000, screen(20));
        // Play is back once the screen is 0 and pendingAction is 0.
        Emu.waitFor("play again", 8000, () -> GameScreen.currentScreen == 0 && (Integer) Emu.field("pendingAction") == 0);
        assertEquals(100, GameScreen.player.health);
        // Four seconds beside the enemy, checking that the restarted player is neither beaten at
        // once nor sent back to screen 20.
        Thread.sleep(4000);
        assertTrue("not beaten again", GameScreen.player.health > 0 && GameScreen.currentScreen != 20);
    }

    /** The encounter that comes at the spawn point, out of view, after the one given. */
    private static Actor encounter(final Actor before) throws Exception {
        // A null before accepts any encounter; otherwise the single spawned actor must be a new
        // one.
        Emu.waitFor("an encounter", 5000, () -> GameScreen.spawnedActors.size() == 1
                && GameScreen.spawnedActors.elementAt(0) != before);
        return (Actor) GameScreen.spawnedActors.elementAt(0);
    }

    @Test
    public void encountersComeAgainOnceTheLastIsBeatenAndAfterADeath() throws Exception {
        place(300, 880);
        Actor vehicle = encounter(null);
        // The player stands 20 pixels above the vehicle, in reach of its driver.
        place(vehicle.posX >> 8, (vehicle.posY >> 8) - 20);
        // At 16 health one normal hit is enough to beat the driver.
        vehicle.source.health = 16;
        hit(vehicle.source);
        if (GameScreen.currentScreen == 1) {
            closeNotice();
        }
        // Out of the zone and back: the next one comes, follows the player away from the spawn
        // point and beats it there. With no save in the level, play goes on from there.
        place(300, 820);
        place(300, 880);
        vehicle = encounter(vehicle);
        place(100, 1060);
        // Moving up for three seconds draws the encounter away from its spawn point before it
        // beats the player.
        Emu.hold(midlet, Emu.UP, 3000);
        GameScreen.player.health = 1;
        ((byte[]) Emu.field("saveBuffer"))[46] = 0;
        Emu.waitFor("the result", 8000, screen(20));
        Emu.waitFor("play again", 8000, () -> GameScreen.currentScreen == 0 && (Integer) Emu.field("pendingAction") == 0);
        place(300, 880);
        vehicle = encounter(vehicle);
        place(vehicle.posX >> 8, (vehicle.posY >> 8) - 20);
        Emu.waitFor("it fights", 8000, () -> GameScreen.player.health < 100);
    }

    @Test
    public void timerCountsDownByThirdsAndTheMissionFailsAtZero() throws Exception {
        place(520, 300);
        Emu.press(midlet, Emu.KEY_5);
        Emu.waitFor("the timer", 3000, new Emu.Condition() {
            public boolean holds() {
                return GameScreen.timerMode == 1;
            }
        });
        // The mission timer starts at 90.
        assertEquals(90, ((Integer) Emu.field("timerMax")).intValue());
        // Colours of the bar's three thirds, in the order they are expected to show.
        int[] thirds = {0xff1a0d, 0xeae30d, 0x7eff0d};
        int width = 61;
        for (int i = 0; i < thirds.length; i++) {
            final int colour = thirds[i];
            final int[] run = new int[1];
            Emu.waitFor("the bar's third " + i, 5000, new Emu.Condition() {
                public boolean holds() throws Exception {
                    BufferedImage shown = Emu.screen(midlet);
                    // The loop has an empty body: it only counts the run of pixels of this colour
                    // from x 245 along row 26.
                    for (run[0] = 0; (shown.getRGB(245 + run[0], 26) & 0xffffff) == colour; run[0]++) {
                    }
                    return run[0] > 0;
                }
            });
            // Each third's bar must be shorter than the one before; 61 is the bound for the first.
            assertTrue("shorter: " + run[0], run[0] < width);
            width = run[0];
        }
        Emu.waitFor("the mission failed at zero", 5000, new Emu.Condition() {
            public boolean holds() {
                return GameScreen.player.health == 0;
            }
        });
        // At zero the mission fails and the player's state is 7, as for the dead enemy.
        assertEquals(7, GameScreen.player.state);
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stop(midlet);
    }
}
