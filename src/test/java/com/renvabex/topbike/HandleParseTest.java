/*
 * Drives HandleParse as the native game does: a job is started by one parseJNI op and its result
 * polled through another, where 0 means still pending, while infoSet passes names, passwords,
 * messages and class names. settle and await run the main looper so callbacks and toasts land, and
 * records checks the server with blocking queries.
 */
package com.renvabex.topbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.IntSupplier;

/**
 * Each job of the game's link, driven as the native game does against the live Parse server that
 * stubs/run.sh starts; each test starts the app anew, with a new automatic user.
 */
@RunWith(RobolectricTestRunner.class)
public class HandleParseTest {

    /** Lets the main looper run, as the game's frames would, for the given time. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs what has been posted to the main looper, then sleeps so background work can
            // post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Polls as the game does until a result other than 0 lands, for 20 seconds at most. */
    static int await(IntSupplier poll) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        int ret = poll.getAsInt();
        // Because 0 means pending, a result of 0 can't be awaited; on timeout this returns 0.
        // Tests expecting 0 settle for a fixed time instead.
        while (ret == 0 && System.currentTimeMillis() < end) {
            settle(10);
            ret = poll.getAsInt();
        }
        return ret;
    }

    private static int userSaved() throws InterruptedException {
        // The automatic user has no objectId until its save reaches the server.
        return await(() -> ParseUser.getCurrentUser().getObjectId() == null ? 0 : 1);
    }

    /** Logs off or renews the game through op 6, then waits until the new user is saved. */
    private static void renewUser() throws InterruptedException {
        HandleParse.parseJNI(6, 0, 0);
        settle(100);
        assertEquals(1, userSaved());
    }

    @Before
    public void start() throws Exception {
        assertEquals("the start saves the automatic user", 1, userSaved());
    }

    static void writeFile(String name, String text) throws Exception {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }

    static String readFile(String name) throws Exception {
        try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput(name)) {
            return new String(in.readAllBytes());
        }
    }

    private static List<ParseObject> records(String className, String key, Object value) throws ParseException {
        return ParseQuery.getQuery(className).whereEqualTo(key, value).find();
    }

    /** Writes the level's local truck file as the game does, then saves the truck info. */
    private static int saveTruck(int level, int score, int truck, int wheel, String file) throws Exception {
        // Written first, since op 7 starts the save that uploads it.
        writeFile("TruckInfo_" + level, file);
        HandleParse.parseJNI(11, truck, wheel);
        HandleParse.parseJNI(7, level, score);
        return await(() -> HandleParse.parseJNI(8, 0, 0));
    }

    private static int loadTruck(int level, int score) throws InterruptedException {
        // Op 9 starts the load for a level and score; op 10 gives 1 when a truck was loaded and -2
        // when the level has none.
        HandleParse.parseJNI(9, level, score);
        return await(() -> HandleParse.parseJNI(10, 0, 0));
    }

    private static int restore(int op) throws InterruptedException {
        HandleParse.parseJNI(op, 0, 0);
        // op picks the restore, 16 for the full state and 24 for the simple one; both report
        // through op 17.
        return await(() -> HandleParse.parseJNI(17, 0, 0));
    }

    @Test
    public void startsWithAnAnonymousUserAndPublicReadAcl() throws Exception {
        // Op 21 gives 1 while the user is anonymous and 0 once a named user is logged in, as the
        // sign-up and login tests check.
        assertEquals(1, HandleParse.parseJNI(21, 0, 0));
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertTrue(new ParseObject("Any").getACL().getPublicReadAccess());

        // Before automatic users are enabled, no one is logged in: still 1.
        Method disable = ParseUser.class.getDeclaredMethod("disableAutomaticUser");
        // disableAutomaticUser is private, so it is reached by reflection; after it and logOut
        // there is no current user.
        disable.setAccessible(true);
        disable.invoke(null);
        ParseUser.logOut();
        assertEquals(1, HandleParse.parseJNI(21, 0, 0));
    }

    @Test
    public void beatPercentCountsLowerScoresOfTheSameLevel() throws Exception {
        HandleParse.parseJNI(4, 61, 100);
        settle(1500);
        // A lone score beats nothing, giving 0; since await can't wait for 0, the settle above
        // lets it land.
        assertEquals(0, HandleParse.parseJNI(5, 0, 0));
        HandleParse.parseJNI(4, 61, 300);
        // Level 61 now holds 100 and 300: one of two is lower, so 50.
        assertEquals(50, await(() -> HandleParse.parseJNI(5, 0, 0)));
        HandleParse.parseJNI(4, 61, 200);
        // 200 beats only 100 of three scores, 33.3 percent, expected as 33.
        assertEquals(33, await(() -> HandleParse.parseJNI(5, 0, 0)));
        HandleParse.parseJNI(4, 62, 500);
        settle(1500);
        assertEquals(0, HandleParse.parseJNI(5, 0, 0));
    }

    @Test
    public void logOffRenewsTheAnonymousUser() throws Exception {
        String before = ParseUser.getCurrentUser().getObjectId();
        renewUser();
        // The new automatic user is anonymous again, so op 21 stays 1.
        assertNotEquals(before, ParseUser.getCurrentUser().getObjectId());
        assertEquals(1, HandleParse.parseJNI(21, 0, 0));
        assertEquals("Warning - You just log out or renew the game successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesTruckInfoWithTheChosenTruckAndWheel() throws Exception {
        HandleParse.parseJNI(7, 21, 800);
        // No TruckInfo_21 file exists yet, so this save is expected to fail with -1.
        assertEquals(-1, await(() -> HandleParse.parseJNI(8, 0, 0)));
        assertEquals(1, saveTruck(21, 800, 3, 5, "truck data"));
        ParseObject record = records("MSTruckInfo_v1", "Level", 21).get(0);
        assertEquals(800, record.getInt("Score"));
        assertEquals(3, record.getInt("TruckIndex"));
        assertEquals(5, record.getInt("WheelIndex"));
        assertEquals("Android", record.getString("DeviceType"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), record.getParseUser("User").getObjectId());
        assertEquals("truck data", new String(((ParseFile) record.get("File")).getData()));
    }

    @Test
    public void loadsTheFirstTruckScoringBelowElseTheLowest() throws Exception {
        // Level 31 gets 900 from one user, then 700 and 500 from the renewed user.
        assertEquals(1, saveTruck(31, 900, 9, 1, "900 by another"));
        renewUser();
        assertEquals(1, saveTruck(31, 700, 4, 6, "700 by me"));
        assertEquals(1, saveTruck(31, 500, 7, 8, "500 by me"));

        assertEquals(1, loadTruck(31, 750));
        // Below 750 the truck scoring 700, saved with indexes 4 and 6, is loaded: op 12 gives
        // 10406 and the file takes that truck's data.
        assertEquals(10406, HandleParse.parseJNI(12, 0, 0));
        assertEquals("700 by me", readFile("TruckInfo_31"));
        assertEquals(1, loadTruck(31, 950));
        // Below 950 the other user's 900, saved with indexes 9 and 1, is picked, and op 12 gives
        // 901.
        assertEquals(901, HandleParse.parseJNI(12, 0, 0));
        assertEquals(1, loadTruck(31, 400));
        // No score lies below 400, so the lowest, 500 with indexes 7 and 8, is loaded.
        assertEquals(10708, HandleParse.parseJNI(12, 0, 0));
        assertEquals("500 by me", readFile("TruckInfo_31"));
        // Level 32 has no trucks at all, which gives -2.
        assertEquals(-2, loadTruck(32, 400));
    }

    @Test
    public void championFlagsMarkTheLevelsWithTheUsersTrucks() throws Exception {
        assertEquals(1, saveTruck(42, 100, 0, 0, "truck of another"));
        renewUser();
        assertEquals(1, saveTruck(41, 100, 0, 0, "truck"));
        HandleParse.parseJNI(13, 0, 0);
        assertEquals(1, await(() -> HandleParse.parseJNI(14, 41, 0)));
        // Not awaited: 0 is the expected answer and the flags have landed by the check above;
        // level 42's truck belongs to the earlier user.
        assertEquals(0, HandleParse.parseJNI(14, 42, 0));
    }

    @Test
    public void backsUpAndRestoresTheGameState() throws Exception {
        assertEquals(-1, restore(16));
        // The test expects op 17 to read 0 again right after a result was taken.
        assertEquals(0, HandleParse.parseJNI(17, 0, 0));
        // Op 18 sets a game-state key to a value; op 20, given the key as its third argument,
        // reads it back.
        HandleParse.parseJNI(18, 5, 4242);
        HandleParse.parseJNI(18, 66, 12);
        HandleParse.parseJNI(18, 67, 345);
        HandleParse.parseJNI(15, 0, 0);
        // The backup started by op 15 gives no polled result, so a fixed settle lets it finish.
        settle(1500);
        assertEquals(1, restore(16));
        assertEquals(0, HandleParse.parseJNI(17, 0, 0));
        assertEquals(4242, HandleParse.parseJNI(20, 0, 5));
        assertEquals(12, HandleParse.parseJNI(20, 0, 66));
        assertEquals(345, HandleParse.parseJNI(20, 0, 67));
        List<ParseObject> state = records("MSGameInfo", "User", ParseUser.getCurrentUser());
        assertEquals(120345, state.get(0).getInt("Coins"));

        HandleParse.parseJNI(18, 5, 77);
        HandleParse.parseJNI(15, 0, 0);
        settle(1500);
        assertEquals(1, restore(16));
        assertEquals(77, HandleParse.parseJNI(20, 0, 5));
        // A second backup updates the user's one MSGameInfo record instead of adding another.
        assertEquals(1, records("MSGameInfo", "User", ParseUser.getCurrentUser()).size());
    }

    @Test
    public void backsUpAndRestoresTheSimpleGameState() throws Exception {
        HandleParse.parseJNI(18, 1000, 7);
        HandleParse.parseJNI(23, 0, 0);
        settle(1500);
        // Zeroed locally, so only the restore through op 24 can bring back the 7.
        HandleParse.parseJNI(18, 1000, 0);
        assertEquals(1, restore(24));
        assertEquals(7, HandleParse.parseJNI(20, 0, 1000));
        List<?> stored = records("MSGameInfo", "User", ParseUser.getCurrentUser()).get(0).getList("GameState");
        // 1024 entries, matching the key range: keys from 1024 on give 1 from ops 18 and 20, as
        // the last test shows.
        assertEquals(1024, stored.size());
    }

    @Test
    public void registersAFreeNameOnly() throws Exception {
        HandleParse.infoSet(2, "rider", "pw");
        // Sign-up through infoSet id 2 reports 1 through op 22; the user is then named, so op 21
        // gives 0.
        assertEquals(1, await(() -> HandleParse.parseJNI(22, 0, 0)));
        assertEquals(0, HandleParse.parseJNI(21, 0, 0));
        assertEquals("rider", HandleParse.infoGet(1));
        assertEquals("Welcome - Congratulations! You log in successfully!", ShadowToast.getTextOfLatestToast());

        renewUser();
        HandleParse.infoSet(2, "rider", "other");
        assertEquals(-1, await(() -> HandleParse.parseJNI(22, 0, 0)));
        assertEquals("Error - Sign up failed! Name available or network error!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logsInWithTheRightPasswordOnly() throws Exception {
        HandleParse.infoSet(2, "racer", "secret");
        assertEquals(1, await(() -> HandleParse.parseJNI(22, 0, 0)));
        renewUser();

        HandleParse.infoSet(3, "racer", "wrong");
        // Login through infoSet id 3 reports through the same op 22: -1 for a wrong password.
        assertEquals(-1, await(() -> HandleParse.parseJNI(22, 0, 0)));
        assertEquals("Error - Invalid username or password!", ShadowToast.getTextOfLatestToast());
        HandleParse.infoSet(3, "racer", "secret");
        // A successful login gives 2, unlike the 1 of a sign-up.
        assertEquals(2, await(() -> HandleParse.parseJNI(22, 0, 0)));
        assertEquals("racer", HandleParse.infoGet(1));
        assertEquals(0, HandleParse.parseJNI(21, 0, 0));
    }

    @Test
    public void showsAMessage() throws Exception {
        HandleParse.infoSet(1, "Hi", "there");
        settle(100);
        // infoSet id 1 shows its two strings joined by ' - '.
        assertEquals("Hi - there", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void classNamesSendLaterRequestsElsewhere() throws Exception {
        try {
            // infoSet id 4 names the truck and game classes that later saves use.
            HandleParse.infoSet(4, "OtherTruckInfo", "OtherGameInfo");
            assertEquals(1, saveTruck(51, 100, 0, 0, "truck"));
            HandleParse.parseJNI(23, 0, 0);
            settle(1500);
            assertEquals(1, records("OtherTruckInfo", "Level", 51).size());
            assertEquals(1, records("OtherGameInfo", "User", ParseUser.getCurrentUser()).size());
            assertEquals(0, records("MSTruckInfo_v1", "Level", 51).size());
        } finally {
            // Puts back the default class names that the other tests query, in case HandleParse
            // keeps them past the app's restart.
            HandleParse.infoSet(4, "MSTruckInfo_v1", "MSGameInfo");
        }
    }

    @Test
    public void infoGetGivesTheUserNameElseHello() {
        assertEquals(ParseUser.getCurrentUser().getUsername(), HandleParse.infoGet(1));
        assertEquals("hello", HandleParse.infoGet(7));
    }

    @Test
    public void unknownOperationsAndKeysFromTheLastOnGiveOne() {
        assertEquals(1, HandleParse.parseJNI(99, 0, 0));
        assertEquals(1, HandleParse.parseJNI(18, 1024, 5));
        assertEquals(1, HandleParse.parseJNI(20, 0, 1024));
    }
}
