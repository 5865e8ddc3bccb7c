/*
 * Keeps the local user table and each user's book purchase records. A user is logged in when
 * loginState is 1 and logged out at -1. logonUser and logoutAllUser set every row marked 1 to -1
 * before anything else. getLoginUser falls back to saving a guest with userId -1 when no row is
 * marked, and saveRegisterUser marks the new account while demoting that guest. setBookBought
 * writes UserBook records keyed by bookId and userId, and isBoughtBook and getUserBook read them
 * back. Each method works through its own Session.
 */
package com.neusoft.neuchild.series.syhb.datacontrol;

import android.content.Context;

import com.neusoft.neuchild.series.syhb.R;
import com.neusoft.neuchild.series.syhb.data.User;
import com.neusoft.neuchild.series.syhb.data.UserBook;
import com.neusoft.neuchild.series.syhb.orm.Session;
import com.neusoft.neuchild.series.syhb.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作User表的方法类,User登录,退出时的数据操作封装
 */
public class UserDataControl {
    private Context mContext;

    /**
     * 构造方法
     *
     * @param context
     */
    public UserDataControl(Context context) {
        this.mContext = context;
    }

    /**
     * 获取已登录的User对象，没有时创建游客用户
     *
     * @return
     */
    public User getLoginUser() {
        String selection = "loginState =? ";
        String[] selectionArgs = new String[]{"1"};
        Session session = new Session(mContext);
        User user = (User) session.prepareLoad(User.class).setSelection(selection, selectionArgs).loadFirst();
        // When no row has loginState 1, a guest named from R.string.vister is saved with userId -1
        // and loginState 1. The method then calls itself, which finds that guest and returns the
        // stored copy. The outer session is destroyed only after the nested call has opened and
        // closed its own.
        if (user == null) {
            User youke = new User();
            youke.setName(mContext.getResources().getString(R.string.vister));
            youke.setLoginState(1);
            youke.setUserId(-1);
            session.prepareSave(youke).save();
            user = getLoginUser();
        }

        session.destroy();
        return user;
    }


    /**
     * 将所有已登录用户的状态关掉，再将指定用户设置为登录状态
     *
     * @param userId
     * @param userName
     * @param userEmail
     */
    public void logonUser(String userId, String userName, String userEmail) {
        String selection = "loginState =? ";
        String[] selectionArgs = new String[]{"1"};
        Session session = new Session(mContext);
        ArrayList<User> users = session.prepareLoad(User.class).setSelection(selection, selectionArgs).load();
        // Clearing every marked row first means this call leaves only the chosen user marked as
        // logged in.
        for (int i = 0; i < users.size(); i++) {
            // 将所记录的所有用户状态设置为退出
            users.get(i).setLoginState(-1);
            session.prepareSave(users.get(i)).save();
        }
        User user;
        if (Utils.isEmpty(userId)) {// 如果userId为空串时 按用户名获取
            selection = "name =? ";
            selectionArgs = new String[]{userName};
        } else {
            // An empty userId makes the lookup go by name, and anything else makes it go by the
            // userId column.
            selection = "userId =? ";
            selectionArgs = new String[]{userId};
        }
        user = (User) session.prepareLoad(User.class).setSelection(selection, selectionArgs).loadFirst();
        if (user == null) {
            // A non-empty userId must be decimal digits, because Integer.valueOf throws
            // NumberFormatException otherwise. By then the other users have already been set to
            // -1.
            User createUser = new User();
            // An empty userId, with no user of that name stored, keeps the default id -1.
            createUser.setUserId(Utils.isEmpty(userId) ? -1 : Integer.valueOf(userId));
            createUser.setName(userName);
            createUser.setEmail(userEmail);
            createUser.setLoginState(1);
            session.prepareSave(createUser).save();
        } else {
            user.setLoginState(1);
            session.prepareSave(user).save();
        }
        session.destroy();
    }


    /**
     * 注册完之后需要将loginState设置为1
     * <br>
     * 1、将该Id对应的数据的loginState设置为1
     * <br>
     * 2、将游客数据的loginState设置为-1
     */
    public void saveRegisterUser(String userid, String userName, String email) {
        // 将该Id对应的数据的loginState设置为1
        Session session = new Session(mContext);
        // A new User is always built here rather than loaded, and userid must parse as an int,
        // just as in logonUser.
        User loginUser = new User();
        loginUser.setUserId(Integer.valueOf(userid));
        loginUser.setName(userName);
        loginUser.setEmail(email);
        loginUser.setLoginState(1);
        session.prepareSave(loginUser).save();
        // 将游客数据的loginState设置为-1
        String selection = "userId =? ";
        String[] selectionArgs = new String[]{"-1"};
        // The guest saved by getLoginUser carries userId -1, so this finds it and marks it logged
        // out. If no guest exists, only the new user is saved.
        User youke = (User) session.prepareLoad(User.class).setSelection(selection, selectionArgs).loadFirst();
        if (youke != null) {
            youke.setLoginState(-1);
            session.prepareSave(youke).save();
        }
        session.destroy();
    }


    /**
     * 设置一本书已购买
     *
     * @param user_id
     * @param book_id
     */
    public void setBookBought(int user_id, int book_id) {
        Session session = new Session(mContext);
        String selection = "bookId =?  and userId =? ";
        String[] selectionArgs = new String[]{String.valueOf(book_id), String.valueOf(user_id)};
        // An existing record for the same book and user is reused, so buying twice updates one
        // record. Its isBuy is set to 1, which isBoughtBook reads as bought.
        UserBook userBook = (UserBook) session.prepareLoad(UserBook.class).setSelection(selection, selectionArgs).loadFirst();
        if (userBook == null) {
            userBook = new UserBook();
        }
        userBook.setId(book_id);
        userBook.setBookId(book_id);
        userBook.setUserId(user_id);
        userBook.setIsBuy(1);
        session.prepareSave(userBook).save();
        session.destroy();
    }

    /**
     * 判断一本书是否购买
     *
     * @param user_id
     * @param book_id
     * @return 是否购买了该书 true\false
     */
    public boolean isBoughtBook(int user_id, int book_id) {
        boolean isBought = false;
        Session session = new Session(mContext);
        String selection = "bookId =?  and userId =? ";
        String[] selectionArgs = new String[]{String.valueOf(book_id), String.valueOf(user_id)};
        UserBook userBook = (UserBook) session.prepareLoad(UserBook.class).setSelection(selection, selectionArgs).loadFirst();
        if (userBook != null) {
            // Any isBuy above 0 counts as bought. A missing record, or isBuy of 0 or less, yields
            // false.
            if (userBook.getIsBuy() > 0) {
                isBought = true;
            }
        }
        session.destroy();
        return isBought;
    }


    /**
     * 获取某个用户对应某本书的记录
     *
     * @param user_id
     * @param book_id
     * @return
     */
    public UserBook getUserBook(int user_id, int book_id) {
        Session session = new Session(mContext);
        String selection = "userId =? and bookId =? ";
        // The arguments follow this method's selection order, userId first, which is the reverse
        // of isBoughtBook.
        String[] selectionArgs = new String[]{String.valueOf(user_id), String.valueOf(book_id)};
        UserBook userBook = (UserBook) session.prepareLoad(UserBook.class).setSelection(selection, selectionArgs).loadFirst();
        session.destroy();
        return userBook;
    }


    /**
     * @param user_id
     * @return 获取某个用户的所有书籍记录
     */
    public List<UserBook> getUserBookList(int user_id) {
        Session session = new Session(mContext);
        String selection = "userId =? ";
        String[] selectionArgs = new String[]{String.valueOf(user_id)};
        List<UserBook> userBook = session.prepareLoad(UserBook.class).setSelection(selection, selectionArgs).load();
        session.destroy();
        return userBook;
    }

    /**
     * 通过用户名获取用户
     *
     * @param name
     * @return
     */
    public User getUserWithName(String name) {
        Session session = new Session(mContext);
        String selection = "name =? ";
        String[] selectionArgs = new String[]{name};
        User user = (User) session.prepareLoad(User.class).setSelection(selection, selectionArgs)
                .loadFirst();
        session.destroy();
        return user;
    }


    /**
     * 退出用户
     */
    public void logoutAllUser() {
        // After this runs no row is marked, so the next getLoginUser call saves a guest user
        // again.
        String selection = "loginState =? ";
        String[] selectionArgs = new String[]{"1"};
        Session session = new Session(mContext);
        ArrayList<User> users = session.prepareLoad(User.class).setSelection(selection, selectionArgs).load();
        for (int i = 0; i < users.size(); i++) {
            //将所记录的所有用户状态设置为退出
            users.get(i).setLoginState(-1);
            session.prepareSave(users.get(i)).save();
        }
        session.destroy();
    }

    /**
     * Saves the user exactly as given and leaves every other user's loginState unchanged.
     */
    public void saveUser(User user) {
        Session session = new Session(mContext);
        session.prepareSave(user).save();
        session.destroy();
    }


}
