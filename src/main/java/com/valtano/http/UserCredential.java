/*
 * Holds an immutable user name and password, and offers static helpers that build a credential and
 * test whether a scheme code is tracked.
 */
package com.valtano.http;

/**
 * A user name and password.
 */
public class UserCredential implements Credential
{
    private final String user;
    private final String password;

    public UserCredential(String user, String password)
    {
        this.user = user;
        this.password = password;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * True for the schemes that authenticate a connection rather than a
     * request (NTLM), whose credentials a connection keeps.
     */
    public static boolean isTrackedScheme(int scheme)
    {
        // Only scheme code 3 counts as tracked.
        return scheme == 3;
    }

    public static Credential createCredential(String user, String password)
    {
        // With a null user there is no credential at all, while a null password is kept as given.
        return user == null ? null : new UserCredential(user, password);
    }

    public String toString()
    {
        return user;
    }
}
