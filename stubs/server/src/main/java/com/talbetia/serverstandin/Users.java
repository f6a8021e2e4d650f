// Stand-in for the workflow server: its user accounts; not the server's code.
package com.talbetia.serverstandin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The users and groups of the stand-in, read from users.properties (name=password) and groups.properties
 * (group=user,user) on the classpath, the same files the EJB login of the embedded container reads. Members of the
 * group "admin" are administrators.
 */
public final class Users {

    /** The group whose members are administrators. */
    public static final String ADMINS = "admin";

    private static final Properties USERS = load("users.properties");

    private static final Properties GROUPS = load("groups.properties");

    private Users() {
    }

    private static Properties load(final String name) {
        Properties p = new Properties();
        try (InputStream in = Users.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
        return p;
    }

    /**
     * @param user a user name
     * @param password a password
     * @return true if the user exists and the password is his
     */
    public static boolean check(final String user, final String password) {
        return (user != null) && (password != null) && password.equals(USERS.getProperty(user));
    }

    /**
     * @param user a user name
     * @return true if the user exists
     */
    public static boolean exists(final String user) {
        return (user != null) && USERS.containsKey(user);
    }

    /**
     * @param user a user name
     * @return the groups the user is a member of
     */
    public static Set<String> groupsOf(final String user) {
        Set<String> result = new TreeSet<>();
        for (Map.Entry<Object, Object> e : GROUPS.entrySet()) {
            if (Arrays.stream(e.getValue().toString().split(",")).map(String::trim).anyMatch(u -> u.equals(user))) {
                result.add(e.getKey().toString());
            }
        }
        return result;
    }

    /**
     * @param user a user name
     * @return true if the user is a member of {@link #ADMINS}
     */
    public static boolean isAdmin(final String user) {
        return groupsOf(user).contains(ADMINS);
    }

    /** @return all user names */
    public static Set<String> all() {
        return USERS.keySet().stream().map(Object::toString).collect(Collectors.toCollection(TreeSet::new));
    }
}
