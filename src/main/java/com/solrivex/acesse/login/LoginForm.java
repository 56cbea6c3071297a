package com.solrivex.acesse.login;

/**
 * Holds the entered credentials. The fields are package-private and this class has no getters.
 */
public class LoginForm{
    String username;
    String password;

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
