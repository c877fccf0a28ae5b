/*
 * Connects a game's integer-coded requests to a Parse backend for score records, per-level truck
 * files, game-state backups and user accounts. parseJNI, infoSet and infoGet take a numeric id
 * with plain ints or strings, post the matching Parse call to a main-looper handler, and return at
 * once. Each asynchronous method reports through Callback, and the dispatcher copies its code and
 * data into static fields that the caller later polls with a separate id, where 0 means still
 * pending. init must run first because toasts and private file access use the stored context.
 * setParseAcl installs the automatic anonymous user that register later turns into a named
 * account.
 */
package com.renvabex.topbike;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.os.HandlerCompat;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.LogInCallback;
import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HandleParse {

    /**
     * Application context stored by init; toasts and openFileInput/openFileOutput all go through
     * it, so any request that reaches them before init would have no context.
     */
    private static Context context;
    /**
     * Every request from the dispatchers is posted here so Parse calls and toasts start on the
     * main thread. createAsync marks its messages asynchronous, so synchronization barriers on the
     * main queue do not hold them back.
     */
    private static final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());

    private final static String TAG = "HandleParse";

    /**
     * Only written to the log by init.
     */
    private final static String VER = "0.0.1";


    /**
     * Keeps the application context rather than the given one, so the static field does not hold
     * on to an activity.
     */
    public static void init(Context context) {
        Log.w(TAG, "version:" + VER);
        HandleParse.context = context.getApplicationContext();
    }

    /**
     * check if user is anonymous, 1 when anonymous or not logged in, 0 when logged in
     */
    protected static int isAnonymous() {
        // Once setParseAcl or logOff has enabled automatic users, the current user exists but is
        // linked as anonymous, so this returns 1 until that user is replaced or converted by
        // sign-up or login.
        if (ParseUser.getCurrentUser() == null || ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
            return 1;
        return 0;
    }

    /**
     * Get current user name
     */
    protected static String getUserName() {
        // Runs on the calling thread, not through the handler; infoGet calls it directly.
        return ParseUser.getCurrentUser().getUsername();
    }

    /**
     * set parse ACL
     */
    protected static void setParseAcl() {
        // With automatic users on, getCurrentUser returns an anonymous user instead of null when
        // no one is logged in. The default ACL grants public read, and true also gives the current
        // user access on each new object. The save stores that user, as logOff does, so that
        // queries on the current user work from the start.
        ParseUser.enableAutomaticUser();
        ParseACL defaultACL = new ParseACL();
        defaultACL.setPublicReadAccess(true);
        ParseACL.setDefaultACL(defaultACL, true);
        ParseUser.getCurrentUser().saveInBackground();
    }

    /**
     * save level score and get player beat percent
     */
    protected static void savelevelScore(int level,int score, final HandleParse.Callback callback) {
        // These three keys are the whole parameter set sent to the cloud function.
        HashMap<String, Object> params = new HashMap<>();
        params.put("level", level);
        params.put("devicetype", "Android");
        params.put("score", score);
        // The cloud function replies with a fraction as text, which done turns into a whole
        // percentage.
        ParseCloud.callFunctionInBackground("beatPercent", params, new FunctionCallback<String>() {
            @Override
            public void done(String recstr, ParseException e) {
                int rst=0;
                if (e == null) {
                    // Worked example: a reply of "0.756" gives 0.756 × 100 = 75.6, and the int
                    // cast truncates it to 75.
                    float rstf = Float.valueOf(recstr);
                    rst = (int)(rstf*100.0);
                }
                // A failed call also yields 0, the same value as a real zero percent, and the data
                // array is always empty here.
                callback.done(rst, new int[0]);
            }
        });
    }


    /**
     * Parse log off
     */
    protected static void logOff() {
        // logOut drops the current user; the lines after it repeat the setup of setParseAcl so a
        // fresh automatic user exists before any later query on the current user.
        ParseUser.logOut();
        ParseUser.enableAutomaticUser();
        ParseACL defaultACL = new ParseACL();
        defaultACL.setPublicReadAccess(true);
        ParseACL.setDefaultACL(defaultACL, true);
        ParseUser.getCurrentUser().saveInBackground();
        // Needs init to have run, since context is the stored application context.
        Toast.makeText(context.getApplicationContext(), "Warning - You just log out or renew the game successfully!", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * save truck info with type 'TruckInfo_LevelIndex'
     * e.g. save truck info of level 3 with type 'TruckInfo_3'
     */
    protected static void saveTruckInfo(final String collection, final int level,
                                      	final int score, final int truckIndex, final int wheelIndex, final HandleParse.Callback callback) {
        // The same name serves as the local private file read here and as the name of the uploaded
        // ParseFile, and loadTruckInfo writes downloads back under it.
        String key = "TruckInfo_" + level;
        byte[] fileData = null;
        try {
            // The whole file is read in one call into a buffer sized by available(). When the file
            // cannot be opened, fileData stays null, the callback gets -1 and nothing is uploaded.
            FileInputStream inputFile = context.openFileInput(key);
            fileData = new byte[inputFile.available()];
            inputFile.read(fileData);
            inputFile.close();
        } catch (Exception e) {
            e.printStackTrace();
            callback.done(-1, new int[0]);
        }
        if (fileData != null) {
            // The record object is only built after the file upload succeeds, so each record this
            // method creates refers to an uploaded file.
            final ParseFile infoFile = new ParseFile(key, fileData);
            infoFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // Either failure path reports -1, and 1 is reported only once both the file
                    // and the record are stored.
                    if (e == null) {
                        final ParseObject infoObject = new ParseObject(collection);
                        infoObject.put("Level", level);
                        infoObject.put("Score", score);
                        infoObject.put("TruckIndex", truckIndex);
                        infoObject.put("WheelIndex", wheelIndex);
                        infoObject.put("DeviceType", "Android");
                        // The owning user is stored so loadTruckInfo can flag records that belong
                        // to whoever is signed in.
                        infoObject.put("User", ParseUser.getCurrentUser());
                        infoObject.put("File", infoFile);

                        infoObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    callback.done(1, new int[0]);
                                } else {
                                    callback.done(-1, new int[0]);
                                }
                            }
                        });
                    } else callback.done(-1, new int[0]);

                }
            }, new ProgressCallback() {
                // Upload progress is only logged; the caller never sees it.
                @Override
                public void done(Integer percent) {
                    Log.d(TAG, "savePercent=" + percent.toString());

                }
            });
        }
    }

    /**
     * load truck info with level and score, the callback result is the load status, data[0] and data[1] are truck index and wheel index, data[2] is 1 when the record belongs to the current user.
     */
    protected static void loadTruckInfo(String collection, final int level, final int score, final HandleParse.Callback callback) {
        // The result codes match saveTruckInfo's convention: 1 for success and negative values for
        // failure.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(collection);
        query.whereEqualTo("Level", level);
        query.whereEqualTo("DeviceType", "Android");
        // The scan below depends on this descending order: it walks from the highest score down to
        // the first one below the given score.
        query.orderByDescending("Score");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> scoreList, ParseException e) {
                ParseObject getScore = null;

                if (e == null) {
                    // An empty list with no error leaves getScore null, which is reported as -2.
                    int listSize = scoreList.size();
                    int listIndex = 0;
                    for (ParseObject theInfo : scoreList) {
                        int tmpScore = theInfo.getInt("Score");

                        // Picks the first record scoring strictly below score, or the last record
                        // if none is lower. Worked example with scores 900, 700, 500: score 700
                        // skips 900 and 700 and picks 500; score 1000 picks 900; score 100 skips
                        // to index 2, where listIndex equals listSize-1, so 500 is picked.
                        if (tmpScore >= score && listIndex < listSize-1){
                            listIndex++;
                        }
                        else{
                            getScore = theInfo;
                            break;
                        }
                    }

                }

                if (getScore == null) {
                    Log.d(TAG, "The getFirst request failed.");
                    // -2 stays as the code when the query succeeded but gave nothing to pick.
                    int replyIdx = -2;
                    if (e != null) {
                        switch (e.getCode()) {
                            // Codes: -1 for a failed connection, -2 for no record, -3 for any
                            // other error.
                            case ParseException.CONNECTION_FAILED:     //network error
                                replyIdx = -1;
                                break;
                            case ParseException.OBJECT_NOT_FOUND:        //no such score record
                                replyIdx = -2;
                                break;
                            default:
                                replyIdx = -3;
                                break;
                        }
                    }
                    callback.done(replyIdx, new int[0]);

                } else {
                    // Index 0 holds the truck, 1 the wheel, and 2 the ownership flag. The array is
                    // final so the download callback can send it, and the caller gets it only
                    // after the file step finishes.
                    final int[] replyIdx = new int[]{0, 0, 0};

                    replyIdx[0] = getScore.getInt("TruckIndex");
                    replyIdx[1] = getScore.getInt("WheelIndex");
                    replyIdx[2] = 0;
                    ParseUser getUser = (ParseUser) getScore.get("User");
                    ParseUser curUser = ParseUser.getCurrentUser();

                    // Ownership is decided by comparing object ids. A missing user on either side,
                    // or an unsaved user without an id, leaves the flag at 0.
                    if (getUser != null && curUser != null) {
                        String getID = getUser.getObjectId();
                        String curID = curUser.getObjectId();

                        if (getID != null && curID != null) {
                            if (getID.equals(curID)) replyIdx[2] = 1;
                        }
                    }

                    // The record's file is downloaded and stored under the same local name that
                    // saveTruckInfo uploads from, replacing any existing file for that level.
                    ParseFile infoFile = (ParseFile) getScore.get("File");

                    infoFile.getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] infoData, ParseException e) {
                            // Stays -3 if the download worked but writing the local file threw.
                            int replyMsg = -3;

                            if (e == null) {
                                Log.d(TAG, "get file succ!");
                                String key = "TruckInfo_" + level;
                                try {
                                    // try-with-resources closes the stream even when write throws;
                                    // replyMsg becomes 1 only after the write completes.
                                    try (FileOutputStream outputFile = context.openFileOutput(key, Context.MODE_PRIVATE)) {
                                        outputFile.write(infoData);
                                    }
                                    replyMsg = 1;
                                } catch (Exception he) {
                                    he.printStackTrace();
                                }

                            } else {
                                Log.d(TAG, "get file failed!");

                                switch (e.getCode()) {
                                    case ParseException.CONNECTION_FAILED:     //network error
                                        replyMsg = -1;
                                        break;
                                    case ParseException.OBJECT_NOT_FOUND:        //no such score record
                                        replyMsg = -2;
                                        break;
                                    default:
                                        replyMsg = -3;
                                        break;
                                }
                            }
                            // The truck, wheel and ownership values are sent whatever replyMsg is,
                            // so a caller should check the code before using them.
                            callback.done(replyMsg, replyIdx);

                        }
                    });
                }
            }
        });

    }


    /**
     * load champion shatter info with level and score
     */
    protected static void getChampionInfo(String collection, final HandleParse.Callback callback) {
        // Matches records by the current user object, so the result depends on who is signed in at
        // the time of the call.
        ParseUser curUser = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> query = ParseQuery.getQuery(collection);
        query.include("User");
        query.whereEqualTo("DeviceType", "Android");
        query.whereEqualTo("User", curUser);
        // Only Level and Score are fetched; Level alone decides the flags.
        query.selectKeys(Arrays.asList("Level", "Score"));
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> replyList, ParseException e) {
                // 256 slots, one per level, the same size as championShatterFlag. On failure it
                // goes back all zero with code -1.
                int[] championList = new int[256];
                int replyMsg;

                if (e == null) {
                    for (ParseObject theObject : replyList) {
                        int level = theObject.getInt("Level");
                        // Level n sets slot n-1; for example, a record for level 3 sets
                        // championList[2]. Levels above 256 are ignored.
                        if(level <=256) championList[level-1] = 1;
                    }
                    Log.d(TAG, "retrieve champion shatter successfully!");
                    replyMsg = 1;

                } else {
                    Log.d(TAG, "retrieve champion shatter failed!");
                    replyMsg = -1;
                }

                callback.done(replyMsg, championList);

            }
        });
    }


    /**
     * Save game info
     */
    protected static void saveGameState(String collection, final int[] info) {
        // No callback: the caller gets no result from this backup, and save failures are not
        // reported.
        ParseUser curUser = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> query = ParseQuery.getQuery(collection);

        query.include("User");
        query.whereEqualTo("DeviceType", "Android");
        query.whereEqualTo("User", curUser);

        // One record per user and device type is expected; getFirst reads at most one, which is
        // updated if found and created otherwise.
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject getInfo, ParseException e) {
                // A query that runs but matches nothing arrives here as OBJECT_NOT_FOUND, and only
                // that code leads to a new record; a connection failure or any other error saves
                // nothing.
                if (getInfo == null) {
                    Log.d(TAG, "The getFirst request failed.");
                    switch (e.getCode()) {
                        case ParseException.CONNECTION_FAILED:     //network error
                            break;
                        case ParseException.OBJECT_NOT_FOUND:        //no such info record
                            final ParseObject infoObject = new ParseObject(collection);

                            ArrayList<Integer> productList = new ArrayList<>();
                            int intIndex = 0;
                            int intCount = 0;

                            // info layout, 138 ints in all: indexes 0–63 are products, 64 is the
                            // wheel index, 65 the truck index, 66 and 67 the coin high and low
                            // parts, and 68–137 the 70 scores. loadGameState reads the data back
                            // in the same order.
                            while(intCount < 64){
                                productList.add(info[intIndex]);
                                intCount++;
                                intIndex++;
                            }
                            int wheelIndex = info[intIndex++];
                            int truckIndex = info[intIndex++];
                            // Coins are split across two ints in base 10000; for example, info[66]
                            // = 12 and info[67] = 345 give 12 × 10000 + 345 = 120345.
                            int coins = info[intIndex++] * 10000;
                            coins += info[intIndex++];
                            ArrayList<Integer> scoreList = new ArrayList<>();
                            intCount = 0;
                            while(intCount < 70){
                                scoreList.add(info[intIndex++]);
                                intCount++;
                            }


                            infoObject.put("DeviceType", "Android");
                            infoObject.put("User", ParseUser.getCurrentUser());
                            infoObject.put("Scores", scoreList);
                            infoObject.put("WheelIndex", wheelIndex);
                            infoObject.put("TruckIndex", truckIndex);
                            infoObject.put("Coins", coins);
                            infoObject.put("GetProducts", productList);


                            // The save result is not checked, and the log line runs before the
                            // save finishes.
                            infoObject.saveInBackground();
                            Log.d(TAG, "Save game info succ!");

                            break;
                        default:
                            break;
                    }

                } else {
                    // Same layout as the new-record path; the fields are written over the existing
                    // record, and DeviceType and User stay as stored.
                    ArrayList<Integer> productList = new ArrayList<>();
                    int intIndex = 0;
                    int intCount = 0;

                    while(intCount < 64){
                        productList.add(info[intIndex]);
                        intCount++;
                        intIndex++;
                    }
                    int wheelIndex = info[intIndex++];
                    int truckIndex = info[intIndex++];
                    int coins = info[intIndex++] * 10000;
                    // Same coin formula as the new-record branch.
                    coins +=  info[intIndex++];
                    ArrayList<Integer> scoreList = new ArrayList<>();
                    intCount = 0;
                    while(intCount < 70){
                        scoreList.add(info[intIndex++]);
                        intCount++;
                    }

                    getInfo.put("Scores", scoreList);
                    getInfo.put("WheelIndex", wheelIndex);
                    getInfo.put("TruckIndex", truckIndex);
                    getInfo.put("Coins",  coins);
                    getInfo.put("GetProducts", productList);




                    getInfo.saveInBackground();
                    Log.d(TAG, "Save game info succ!");

                }
            }
        });

    }


    /**
     * Restore game info
     */
    protected static void loadGameState(String collection, final HandleParse.Callback callback) {
        // The reply code is 1 on success and -1 whenever no record is returned, whatever the
        // error.
        ParseUser curUser = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> query = ParseQuery.getQuery(collection);

        query.include("User");
        query.whereEqualTo("DeviceType", "Android");
        query.whereEqualTo("User", curUser);

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            // Fields of the anonymous callback, so each restore starts with a new zeroed 1024-slot
            // buffer and write position.
            int[] data = new int[1024];
            int intIndex = 0;

            public void done(ParseObject getInfo, ParseException e) {
                int replyMsg;
                // On failure the all-zero buffer is still sent, with code -1.
                if (getInfo == null) {
                    Log.d(TAG, "The getFirst restore failed.");
                    replyMsg = -1;

                } else {

                    // The stored lists are read as raw ArrayList and each element is cast to
                    // Integer below, so the record must hold at least 64 products and 70 scores.
                    ArrayList productList = (ArrayList) getInfo.get("GetProducts");
                    int wheelIndex = getInfo.getInt("WheelIndex");
                    int truckIndex = getInfo.getInt("TruckIndex");
                    int coins = getInfo.getInt("Coins");
                    ArrayList scoreList = (ArrayList) getInfo.get("Scores");

                    for(int count = 0; count < 64; count++){
                        data[intIndex++] = (Integer) productList.get(count);
                    }

                    data[intIndex++] = wheelIndex;
                    data[intIndex++] = truckIndex;
                    // Splits coins back into the two parts saveGameState joined; for example,
                    // 120345 gives 12 and 345 at indexes 66 and 67.
                    data[intIndex++] = coins / 10000;
                    data[intIndex++] = coins % 10000;

                    // Scores fill indexes 68–137, so all slots from 138 on stay zero.
                    for (int count = 0; count < 70; count++) {
                        data[intIndex++] = (Integer) scoreList.get(count);
                    }
                    Log.d(TAG, "restore game info succ!");
                    replyMsg = 1;
                }
                // The full 1024-int buffer is sent, not just the 138 filled slots.
                callback.done(replyMsg, data);

            }
        });
    }

    /**
     * Save game info
     */
    protected static void saveGameStateSimple(String collection, final int[] info) {
        // Unlike saveGameState, the whole info array is stored as one list with no fixed layout;
        // from the dispatcher that is all 1024 slots of usSetInts.
        ParseUser curUser = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> query = ParseQuery.getQuery(collection);

        query.include("User");
        query.whereEqualTo("DeviceType", "Android");
        query.whereEqualTo("User", curUser);

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject getInfo, ParseException e) {
                if (getInfo == null) {
                    Log.d(TAG, "The getFirst request failed.");
                    switch (e.getCode()) {
                        case ParseException.CONNECTION_FAILED:     //network error
                            break;
                        case ParseException.OBJECT_NOT_FOUND:        //no such info record
                            final ParseObject infoObject = new ParseObject(collection);

                            ArrayList<Integer> saveList = new ArrayList<>();
                            int intIndex = 0;

                            // Copies every element in order, so the list length equals
                            // info.length.
                            while(intIndex < info.length){
                                saveList.add(info[intIndex++]);

                            }

                            infoObject.put("DeviceType", "Android");
                            infoObject.put("User", ParseUser.getCurrentUser());
                            // Only GameState is written; the fields used by saveGameState are left
                            // alone on a shared record.
                            infoObject.put("GameState", saveList);



                            infoObject.saveInBackground();
                            Log.d(TAG, "Save game info succ!");

                            break;
                        default:
                            break;
                    }

                } else {
                    // Same copy as the create path, written over the GameState of the existing
                    // record.
                    ArrayList<Integer> saveList = new ArrayList<>();
                    int intIndex = 0;

                    while(intIndex < info.length){
                        saveList.add(info[intIndex++]);

                    }



                    getInfo.put("GameState", saveList);



                    getInfo.saveInBackground();
                    Log.d(TAG, "Save game info succ!");

                }
            }
        });

    }

    /**
     * Restore game info
     */
    protected static void loadGameStateSimple(String collection, final HandleParse.Callback callback) {
        ParseUser curUser = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> query = ParseQuery.getQuery(collection);

        query.include("User");
        query.whereEqualTo("DeviceType", "Android");
        query.whereEqualTo("User", curUser);

        query.getFirstInBackground(new GetCallback<ParseObject>() {
                                       // Fresh 1024-slot zeroed buffer for each restore, like
                                       // loadGameState.
                                       int[] data = new int[1024];

                                       public void done(ParseObject getInfo, ParseException e) {
                                           int replyMsg;
                                           if (getInfo == null) {
                                               Log.d(TAG, "The getFirst restore failed.");
                                               replyMsg = -1;

                                           } else {

                                               // A record with no GameState list still counts as
                                               // success (1) and returns all zeros.
                                               ArrayList saveList = (ArrayList) getInfo.get("GameState");

                                                // Copies each stored element by position, so a
                                                // stored list longer than 1024 would not fit the
                                                // buffer.
                                                if(saveList != null) {
                                                    for(int i =0;i < saveList.size();i++)
                                                        data[i] = (Integer) saveList.get(i);
                                                }



                                               Log.d(TAG, "restore game info succ!");
                                               replyMsg = 1;
                                           }
                                           callback.done(replyMsg, data);

                                       }
                                   });
    }

    /**
     * new user register, always return 1 (succ) or -1 (failed)
     */
    protected static void register(final String theName, final String thePasswd, final HandleParse.Callback callback) {
        // First checks whether the name is taken, then signs up only if the lookup reports
        // OBJECT_NOT_FOUND. Replies are 1 for success and -1 for any failure.
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("username", theName);
        query.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // An existing user with this name fails at once with -1, and the callback runs
                // before the toast.
                if (user != null) {
                    callback.done(-1, new int[0]);
                    Log.d(TAG, "Username existed.");
                    Toast.makeText(context.getApplicationContext(), "Error - Sign up failed! Name available or network error!", Toast.LENGTH_LONG).show();
                } else {
                    switch (e.getCode()) {
                        case ParseException.OBJECT_NOT_FOUND:        //no such user, can do sign up
                            Log.d(TAG, "Username not exist.");
                            // The current user is the automatic anonymous one from setParseAcl or
                            // logOff. Giving it a name and password and signing it up turns that
                            // user into a registered account in place.
                            ParseUser curUser = ParseUser.getCurrentUser();
                            curUser.setUsername(theName);
                            curUser.setPassword(thePasswd);

                            curUser.signUpInBackground(new SignUpCallback() {
                                @Override
                                public void done(ParseException e) {
                                    int replyMsg;
                                    if (e == null) {
                                        Log.d(TAG, "sign up succ.");
                                        Toast.makeText(context.getApplicationContext(), "Welcome - Congratulations! You log in successfully!", Toast.LENGTH_LONG).show();
                                        replyMsg = 1;
                                    } else {
                                        Log.d(TAG, "sign up failed.");
                                        Toast.makeText(context.getApplicationContext(), "Error - Sign up failed! Name available or network error!", Toast.LENGTH_LONG).show();
                                        replyMsg = -1;
                                    }
                                    // The code reaches the caller after the toast in both
                                    // branches.
                                    callback.done(replyMsg, new int[0]);
                                }
                            });

                            break;
                        default:
                            Log.d(TAG, "do not know username info.");
                            Toast.makeText(context.getApplicationContext(), "Error - Sign up failed! Name available or network error!", Toast.LENGTH_LONG).show();
                            // Any other lookup error, such as a lost connection, is treated as a
                            // failed sign-up.
                            callback.done(-1, new int[0]);
                            break;
                    }
                }

            }
        });

    }


    /**
     * do login
     */
    protected static void login(final String theName, final String thePasswd, final HandleParse.Callback callback) {
        // Replies 2 on success and -1 on failure; 2 differs from register's 1, so a poller of
        // regResult can tell which request succeeded.
        ParseUser.logInInBackground(theName, thePasswd, new LogInCallback() {
                public void done(ParseUser user, ParseException e) {
                    int replyMsg;
                    if (e == null && user != null) {
                        Log.d(TAG, "login successfully");
                        Toast.makeText(context.getApplicationContext(), "Welcome - Congratulations! You log in successfully!", Toast.LENGTH_LONG).show();
                        replyMsg = 2;
                    } else {
                        // A null user is taken to mean wrong credentials; a user returned together
                        // with an error gets the general failure message.
                        if (user == null) {
                            Log.d(TAG, "username or password invalid");
                            Toast.makeText(context.getApplicationContext(), "Error - Invalid username or password!", Toast.LENGTH_LONG).show();
                        } else {
                            Log.d(TAG, "what is wrong");
                            Toast.makeText(context.getApplicationContext(), "Error - Log in failed!", Toast.LENGTH_LONG).show();
                        }
                        replyMsg = -1;
                    }
                    callback.done(replyMsg, new int[0]);
                }
            });

    }


    /* save beat percent */
    private final static int GS_SAVESCORE    = 4;
    /* get beat percent */
    private final static  int GS_GETBEATPER = 5;
    /* logoff parse */
    private final static  int GS_LOGOFF = 6;
    /* save truck information (score and truck data) */
    private final static  int GS_SAVEINFO  = 7;
    /* get truck information save return */
    private final static  int GS_GETSAVEINFO = 8;
    /* load truck information (score and truck data) */
    private final static  int GS_LOADINFO     = 9;
    /* get truck information load return */
    private final static  int GS_GETLOADINFO = 10;
    /* set truck index and wheel index for the next truck information save */
    private final static  int GS_SETTW        = 11;
    /* get champion flag, truck index and wheel index as flag * 10000 + truck * 100 + wheel */
    private final static  int GS_GETTW        = 12;
    /* get champion flags for all the levels */
    private final static  int GS_CHAMUPDATE        = 13;
    /* check champion for one level, GS_CHAMCHECK(level, 0) as the example */
    private final static  int GS_CHAMCHECK        = 14;
    /* save game state for points, level scores and collected weapons */
    private final static  int GS_GSBACKUP = 15;
    /* restore game state for points, level scores and collected weapons (reply GS_GSCHECK)*/
    private final static  int GS_GSRESTORE = 16;
    /* check the result for restore state is succ or not (0: wait, 1: succ, -1: failed), */
    private final static  int GS_GSCHECK = 17;
    /* store a integer for the next backup @GS_SETINT(key, value) */
    private final static  int GS_SETINT        = 18;
    /* get a restored integer @GS_GETINT(0, key) */
    private final static  int GS_GETINT        = 20;
    /* check whether the current user is anonymous */
    private final static  int GS_REGANONY        = 21;
    /* register user return */
    private final static  int GS_REGLOGINRET        = 22;
    /* store a simple game state as a plain integer list */
    private final static int GS_GSBACKUP_SIMPLE = 23;
    /* get a simple game state as a plain integer list */
    private final static int GS_GSRESTORE_SIMPLE = 24;


    /**
     * Class name for truck records used by GS_SAVEINFO, GS_LOADINFO and GS_CHAMUPDATE; IS_SETCOL
     * replaces it.
     */
    private static String collectionInfo  = "MSTruckInfo_v1";

    /**
     * Class name for game-state backups and restores; IS_SETCOL replaces it.
     */
    private static String collectionState = "MSGameInfo";

    /**
     * Set to 0 by GS_SAVESCORE and filled by its callback; GS_GETBEATPER reads it.
     */
    private static int beatPercent = 0;



    /**
     * 0 while pending, then 1 or -1 from saveTruckInfo; GS_GETSAVEINFO reads it.
     */
    private static int infoSaveRet = 0;
    /**
     * 0 while pending, then 1, -1, -2 or -3 from loadTruckInfo; GS_GETLOADINFO reads it.
     */
    private static int infoLoadRet = 0;

    /**
     * Filled only when a load callback has at least three data values, so a failed load keeps the
     * previous indexes.
     */
    private static int infoTruckIndex      = 0;

    private static int infoWheelIndex      = 0;


    /**
     * Index 2 of loadTruckInfo's data: 1 when the picked record belongs to the current user.
     */
    private static int infoChampionFlag    = 0;

    private static int infoSaveTruckIndex  = 0;

    private static int infoSaveWheelIndex  = 0;


    /* 0 for not champion and 1 for champion, indexed by level - 1 */
    private static int[] championShatterFlag      = new int[64*4];

    /**
     * Atomic so GS_GSCHECK can read and clear it in one step while a restore callback may be
     * setting it.
     */
    private static final AtomicInteger gsrestoreRet = new AtomicInteger(0);


    /**
     * Staging area filled by GS_SETINT and sent whole by GS_GSBACKUP or GS_GSBACKUP_SIMPLE. The
     * posted call reads the array when it runs, so values set after posting but before it runs are
     * included.
     */
    private static int[] usSetInts               = new int[1024];


    /**
     * Filled by the restore callbacks and read one slot at a time by GS_GETINT; slots stay from
     * the last restore that delivered data.
     */
    private static int[] usGetInts               = new int[1024];

    /**
     * 0 while pending, 1 after a successful register, 2 after a successful login, -1 on failure;
     * GS_REGLOGINRET reads it.
     */
    private static int regResult = 0;

    /**
     * Built by IS_TOAST; the posted toast reads it when it runs, so a second IS_TOAST before then
     * shows the newer text.
     */
    private static String toastStr               = "";


    /**
     * Starting requests return 1 at once and clear their result field to 0, and the matching read
     * id later returns the result. Reads and setters run on the calling thread. Any id without a
     * case returns 1.
     */
    public static int  parseJNI(final int infoId, final int arg1, final int arg2 ) {
        int ret = 0;


        switch(infoId) {
            case GS_SAVESCORE:
                // Cleared so GS_GETBEATPER returns 0 until the cloud reply arrives.
                beatPercent= 0;
                // The lambda runs later on the main thread, so arg1 is the level and arg2 the
                // score at the time of this call.
                handler.post(() -> HandleParse.savelevelScore( arg1, arg2, new HandleParse.Callback() {
                    @Override
                    public void done(int retValue, int[] data) {

                        beatPercent = retValue;
                    }
                }));
                ret = 1;
                break;
            case GS_LOGOFF:

                handler.post(() -> HandleParse.logOff());

                ret = 1;
                break;
            case GS_GETBEATPER:
                ret = beatPercent;
                // Negative values are clamped to 0.
                if(ret < 0) ret = 0;
                break;
            case GS_SAVEINFO:
                infoSaveRet = 0;

                // infoSaveTruckIndex and infoSaveWheelIndex are read when the posted call runs, so
                // GS_SETTW must come before this request for its values to be stored.
                handler.post(() -> HandleParse.saveTruckInfo(collectionInfo, arg1, arg2, infoSaveTruckIndex,
                        infoSaveWheelIndex, new HandleParse.Callback() {
                            @Override
                            public void done(int retValue, int[] data) {
                                infoSaveRet = retValue;
                            }
                }));

                ret = 1;
                break;
            case GS_GETSAVEINFO:
                ret = infoSaveRet;

                break;
            case GS_LOADINFO:
                // Cleared to 0 so GS_GETLOADINFO shows pending until loadTruckInfo reports.
                infoLoadRet = 0;

                handler.post(() -> HandleParse.loadTruckInfo(collectionInfo, arg1, arg2, new HandleParse.Callback() {
                    @Override
                    public void done(int retValue, int[] data) {
                        infoLoadRet = retValue;
                        // Only the success path sends three values; error replies send an empty
                        // array, so the previous indexes stay.
                        if(data != null && data.length >= 3) {
                            infoTruckIndex = data[0];
                            infoWheelIndex = data[1];
                            infoChampionFlag = data[2];
                        }

                    }
                }));
                ret = 1;
                break;
            case GS_GETLOADINFO:
                ret = infoLoadRet;
                break;
            // Only stores the indexes; nothing is sent until GS_SAVEINFO.
            case GS_SETTW:
                infoSaveTruckIndex = arg1;
                infoSaveWheelIndex = arg2;
                ret = 1;

                break;
            case GS_GETTW:
                // Packs three values into one int; for example, truck 3, wheel 5 and flag 1 give 3
                // × 100 + 5 + 1 × 10000 = 10305. The packing holds only while truck and wheel
                // indexes stay below 100.
                ret = infoTruckIndex * 100 + infoWheelIndex + infoChampionFlag * 10000;

                break;
            case GS_CHAMUPDATE:

                // The reply code is ignored, so a failed query still copies its all-zero array and
                // clears every flag.
                handler.post(() -> HandleParse.getChampionInfo(collectionInfo, new HandleParse.Callback() {
                    @Override
                    public void done(int retValue, int[] data) {
                        if(data != null) {
                            // Copies no more than the shorter of the two arrays, 256 slots with
                            // getChampionInfo's reply.
                            int arrLen = championShatterFlag.length < data.length ? championShatterFlag.length : data.length;
                            for(int i = 0; i < arrLen; i++) championShatterFlag[i] = data[i];
                        }
                    }
                }));
                ret = 1;

                break;
            case GS_CHAMCHECK:
                // arg1 is a level counted from 1 and reads the flag left by the last
                // GS_CHAMUPDATE.
                ret = championShatterFlag[arg1 - 1];

                break;
            case GS_GSBACKUP:

                // Sends usSetInts itself with its fixed 138-int layout; there is no result to
                // poll.
                handler.post(() -> HandleParse.saveGameState(collectionState, usSetInts));

                ret = 1;

                break;
            case GS_GSBACKUP_SIMPLE:

                // Sends all 1024 slots of usSetInts as one list.
                handler.post(() -> HandleParse.saveGameStateSimple(collectionState, usSetInts));

                ret = 1;

                break;
            case GS_GSRESTORE:
                // Cleared before posting so GS_GSCHECK returns 0 until the callback sets 1 or -1.
                gsrestoreRet.set(0);

                handler.post(() -> HandleParse.loadGameState(collectionState, new HandleParse.Callback() {
                    @Override
                    public void done(int retValue, int[] data) {
                        gsrestoreRet.set(retValue);
                        if(data != null) {
                            int arrLen = usGetInts.length < data.length ? usGetInts.length : data.length;
                            for(int i = 0; i < arrLen; i++) usGetInts[i] = data[i];
                        }
                    }
                }));
                ret = 1;
                break;
            case GS_GSRESTORE_SIMPLE:
                gsrestoreRet.set(0);

                handler.post(() -> HandleParse.loadGameStateSimple(collectionState, new HandleParse.Callback() {
                    @Override
                    public void done(int retValue, int[] data) {
                        gsrestoreRet.set(retValue);
                        if(data != null) {
                            int arrLen = usGetInts.length < data.length ? usGetInts.length : data.length;
                            for(int i = 0; i < arrLen; i++) usGetInts[i] = data[i];
                        }
                    }
                }));
                ret = 1;
                break;
            case GS_SETINT:

                // arg1 is the slot and arg2 the value; slots from 1024 on are ignored.
                if(arg1 < 1024) usSetInts[arg1] = arg2;


                ret = 1;
                break;
            case GS_GETINT:

                // The key comes in arg2, and keys from 1024 on return 1 instead of a stored value.
                if(arg2 < 1024) ret = usGetInts[arg2];
                else ret = 1;


                break;
            case GS_GSCHECK:
                // The restore status is cleared on read, in one step so that a result landing
                // meanwhile is not lost. A caller that sees 1 or -1 gets 0 on the next check until
                // another restore finishes.
                ret = gsrestoreRet.getAndSet(0);
                break;
            // Reads the current user on the calling thread: 1 for anonymous or absent, 0
            // otherwise.
            case GS_REGANONY:
                ret = HandleParse.isAnonymous();
                break;
            case GS_REGLOGINRET:
                ret = regResult;
                break;
            default:
                // Unknown ids, including the read-only codes when called out of place, are
                // answered with 1.
                ret = 1;
                break;
        }

        return ret;
    }

    /**
     * Only id that infoGet answers with real data.
     */
    private final static int IG_USER = 1;

    private final static  int IS_TOAST = 1;
    private final static  int IS_REGISTER = 2;
    private final static  int IS_LOGIN = 3;
    private final static  int IS_SETCOL = 4;

    /**
     * Handles requests that carry two strings; the result is never reported through the return
     * value, which is always 1.
     */
    public static  int infoSet(final int infoId, final String cName, final String cPasswd) {
        switch (infoId) {
            case IS_TOAST:
                // The two strings are joined with " - ", which gives the "Title - message" form
                // used by the other toasts.
                toastStr = cName + " - " + cPasswd;
                // The text is read when the posted toast runs, on the main thread.
                handler.post(() -> Toast.makeText(context.getApplicationContext(), toastStr, Toast.LENGTH_LONG).show());
                break;
            case IS_REGISTER:
                // Reset to 0 before posting so GS_REGLOGINRET shows pending until register reports
                // 1 or -1.
                regResult = 0;
                handler.post(() -> HandleParse.register(cName,cPasswd, new HandleParse.Callback() {
                    @Override
                    public void done(int retValue, int[] data) {
                        regResult = retValue;
                    }
                }));
                break;
            case IS_LOGIN:
                // Same pending reset; login reports 2 or -1.
                regResult = 0;
                handler.post(() -> HandleParse.login(cName,cPasswd, new HandleParse.Callback() {
                    @Override
                    public void done(int retValue, int[] data) {
                        regResult = retValue;
                    }
                }));
                break;
            case IS_SETCOL:
                // cName becomes the truck-record class and cPasswd the game-state class for
                // requests started afterwards.
                collectionInfo = cName;
                collectionState = cPasswd;
                break;
        }

        return 1;
    }

    /**
     * Runs on the calling thread; IG_USER reads the current user's name directly.
     */
    public static String infoGet(final int infoId) {
        String ret = null;

        switch (infoId) {
            case IG_USER:
                ret = HandleParse.getUserName();
                break;
            default:
                // Any id other than IG_USER gets this fixed string.
                ret = "hello";
                break;
        }

        return ret;
    }

    // Receives the result code and data of an asynchronous Parse request
    public interface Callback {
        /**
         * err carries the status code and data the payload. Every caller in this class passes a
         * non-null array, empty when there is nothing to return.
         */
        void done(int err, int[] data);
    }
}
