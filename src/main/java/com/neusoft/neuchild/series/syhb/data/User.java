package com.neusoft.neuchild.series.syhb.data;

/**
 * A user of the app, stored by the ORM. loginState 1 marks the logged-in one; userId -1 is the visitor.
 */
public class User {
    /**
     * id is the local row. userId is the store's, and -1 means the visitor.
     */
    private int id = -1;
    private int userId = -1;
    private String name;
    private String email;
    /**
     * Starts at -1, so a new user is not the logged-in one until set to 1.
     */
    private int loginState = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getLoginState() {
        return loginState;
    }

    public void setLoginState(int loginState) {
        this.loginState = loginState;
    }
}
