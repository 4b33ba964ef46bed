/*
 * Keeps the logged-in user as a process-wide singleton backed by a serialized UserDao in the
 * private file "u.o". Each card's number is also stored in the "c" preferences, keyed by apply id.
 * login writes the file and fills the preferences, and loginOut blanks them and rewrites the file
 * with the flag cleared. isLogin reloads userDao from the file on every call, so isVip, hasPayCard
 * and loginOut all see the last state written.
 */
package com.melnovo.aplug.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnovo.aplug.SpaceF;
import com.melnovo.http.dao.Card;
import com.melnovo.http.dao.UserDao;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class UserManager {

    /**
     * Created lazily by getUserManager on first use; there is no synchronization.
     */
    private static UserManager userManager;

    public static UserManager getUserManager() {
        if (userManager == null) {
            userManager = new UserManager();
        }
        return userManager;
    }

    private UserDao userDao;

    public UserDao getUserDao() {
        return userDao;
    }

    public Card hasPayCard(String applyId) {
        // Reads the list from the cached userDao, so it reflects the last isLogin load.
        List<Card> cards = getUserManager().getUserDao().getApplyList();
        Card res = null;
        for (Card card : cards) {
            // apply_id is turned into a string before comparing; e.g. id 42 becomes "42" and
            // matches applyId "42". The first match is returned, and null is returned if none
            // matches.
            if (("" + card.getApply_id()).equals(applyId)) {
                res = card;
                break;
            }
        }
        return res;
    }

    public boolean isLogin() {
        try (FileInputStream fi = SpaceF.instance.openFileInput("u.o");
             ObjectInputStream si = new ObjectInputStream(fi)) {
            // Overwrites the cached userDao on each successful read; if the read fails, the
            // previous value stays.
            userDao = (UserDao) si.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // No saved user yet or unreadable file: keep the current state
        }
        // A user who has logged out is still loaded from the file, but its login flag makes this
        // false.
        return userDao != null && userDao.isLogin();
    }

    public boolean isVip() {
        if (!isLogin()) {
            return false;
        } else {
            // Only the value 1 counts as VIP; isLogin has just refreshed userDao from the file.
            return userDao.getIs_vip() == 1;
        }
    }

    public void login(UserDao dao) {
        List<Card> cards = dao.getApplyList();
        // A null or empty card list leaves the "c" preferences untouched.
        if (cards != null && cards.size() > 0) {
            SharedPreferences sp2 = SpaceF.instance.getSharedPreferences("c",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp2.edit();
            for (Card card : cards) {
                // Key is the apply id as text and value is the card number, the same key form
                // hasPayCard compares against.
                editor.putString(card.getApply_id() + "", card.getNumber());
            }
            // commit writes synchronously, so the numbers are stored before the user file is
            // written.
            editor.commit();
        }
        dao.setLogin(true);
        dao.setTime(System.currentTimeMillis());
        try {
            // MODE_PRIVATE replaces the whole file. The cached userDao is not set here; the next
            // isLogin call loads this dao from the file.
            FileOutputStream fos = SpaceF.instance.openFileOutput(
                    "u.o", Context.MODE_PRIVATE);
            ObjectOutputStream oo = new ObjectOutputStream(fos);
            oo.writeObject(dao);
            oo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void loginOut() {
        // Doing this through isLogin first reloads userDao, so logging out acts on the saved user
        // and does nothing when no one is logged in.
        if (isLogin()) {
            List<Card> cards = userDao.getApplyList();
            if (cards != null && cards.size() > 0) {
                SharedPreferences sp2 = SpaceF.instance
                        .getSharedPreferences("c", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp2.edit();
                for (Card card : cards) {
                    // Entries are set to an empty string rather than removed, so the keys remain
                    // with blank values.
                    editor.putString(card.getApply_id() + "", "");
                }
                editor.commit();
            }
            // The user object is kept and rewritten with the flag off, which is what makes isLogin
            // return false afterwards.
            userDao.setLogin(false);
            userDao.setTime(System.currentTimeMillis());
            try {
                FileOutputStream fos = SpaceF.instance.openFileOutput(
                        "u.o", Context.MODE_PRIVATE);
                ObjectOutputStream oo = new ObjectOutputStream(fos);
                oo.writeObject(userDao);
                oo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
