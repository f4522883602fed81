// Stand-in for the board's com.norletor.commonframework.SMARTPersonalizationService: creates, removes, logs in and logs out Android users; keeps them in memory.
package com.norletor.commonframework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class SMARTPersonalizationService {
    static final int OWNER_ID = 0;
    /** Non-owner users the board keeps before one must be recycled. */
    static final int MAX_USERS = 4;
    // Result codes of the stand-in (0 = success).
    static final int NO_SUCH_USER = -1;
    static final int WRONG_PASSWORD = -2;
    static final int USER_EXISTS = -3;
    static final int USER_IN_USE = -4;
    static final int NO_ROOM = -6;

    private static final class User {
        final int id;
        final String password;
        long lastLogin;
        Bundle options;

        User(int id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private static final Map<String, User> users = new LinkedHashMap<>();
    private static int nextId;
    private static volatile int currentId = OWNER_ID;
    /** Board state: the OS will log a user in by itself (as after a reboot); a test sets it as the board has it. */
    public static volatile boolean autoLoginPending;

    private final Context context;

    private SMARTPersonalizationService(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SMARTPersonalizationService create(Context context) {
        return new SMARTPersonalizationService(context);
    }

    /** Forgets every user and returns to the owner, as after a fresh boot. */
    static synchronized void reset() {
        users.clear();
        nextId = 10;
        currentId = OWNER_ID;
        autoLoginPending = false;
    }

    static int currentUserId() {
        return currentId;
    }

    public synchronized int createUser(String name, String password) {
        if (users.containsKey(name)) return USER_EXISTS;
        if (needUserRecycle()) return NO_ROOM;
        users.put(name, new User(nextId++, password));
        return 0;
    }

    public synchronized int removeUser(String name) {
        User user = name == null ? null : users.get(name);
        if (user == null) return NO_SUCH_USER;
        if (user.id == currentId) return USER_IN_USE;
        users.remove(name);
        return 0;
    }

    public synchronized boolean userExists(String name) {
        return users.containsKey(name);
    }

    public synchronized boolean userIsValid(String name, String password) {
        User user = users.get(name);
        return user != null && user.password.equals(password);
    }

    public synchronized long getUserLastLoggedInTime(String name) {
        User user = users.get(name);
        return user == null ? 0L : user.lastLogin;
    }

    public synchronized boolean needUserRecycle() {
        return users.size() >= MAX_USERS;
    }

    /** The user signed in least recently, other than the current one; null when there is none. */
    public synchronized String getRecyclebleUserName() {
        String oldest = null;
        long oldestLogin = Long.MAX_VALUE;
        for (Map.Entry<String, User> e : users.entrySet()) {
            User user = e.getValue();
            if (user.id != currentId && user.lastLogin < oldestLogin) {
                oldest = e.getKey();
                oldestLogin = user.lastLogin;
            }
        }
        return oldest;
    }

    /** Switches the board to the user; the options are handed to that user's session. */
    public int login(String name, String password, Bundle options) {
        int from;
        int to;
        synchronized (SMARTPersonalizationService.class) {
            User user = users.get(name);
            if (user == null) return NO_SUCH_USER;
            if (!user.password.equals(password)) return WRONG_PASSWORD;
            user.options = options == null ? null : new Bundle(options);
            user.lastLogin = System.currentTimeMillis();
            from = currentId;
            to = currentId = user.id;
        }
        announceSwitch(context, from, to);
        return 0;
    }

    /** Returns the board to the owner; the user stays on the board. */
    static int logout(Context context) {
        int from;
        synchronized (SMARTPersonalizationService.class) {
            if (currentId == OWNER_ID) return NO_SUCH_USER;
            from = currentId;
            currentId = OWNER_ID;
        }
        announceSwitch(context, from, OWNER_ID);
        return 0;
    }

    /** The options the current user was logged in with, as the session keeps them (what the session removes stays removed); null for the owner. */
    public Bundle getUserOptions() {
        return currentOptions();
    }

    static synchronized Bundle currentOptions() {
        User user = currentUser();
        return user == null ? null : user.options;
    }

    /** A user session that came up without the options of a login (an auto-login after a reboot) must be logged out. */
    static synchronized boolean needLogout() {
        User user = currentUser();
        return user != null && user.options == null;
    }

    /** The board drops the automatic login it has pending, if any. */
    public void cancelPendingAutoLogin() {
        autoLoginPending = false;
    }

    private static User currentUser() {
        for (User user : users.values()) {
            if (user.id == currentId) return user;
        }
        return null;
    }

    private static void announceSwitch(Context context, int from, int to) {
        context.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND).putExtra(Intent.EXTRA_USER_HANDLE, from));
        context.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND).putExtra(Intent.EXTRA_USER_HANDLE, to));
    }

    static {
        reset();
    }
}
