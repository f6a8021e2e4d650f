package com.talbetia.enterprise.utility;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.scijava.parsington.ExpressionParser;
import org.scijava.parsington.SyntaxTree;
import org.scijava.parsington.Token;

/**
 * Allows to check reservation rules against a set of roles and rules a user (and its roles) fulfill.
 */
public class RequirementRuleChecker {

    /** Constant SyntaxTree that has only the true element */
    public static final SyntaxTree TRUE_TREE = new ExpressionParser().parseTree("true");

    /**
     * Any character outside ASCII letters and digits makes appendString quote the text. For
     * example, "admins" stays bare while "my-group" becomes 'my-group'.
     */
    private static final Pattern SPECIAL_CHARACTERS = Pattern.compile("[^A-Za-z0-9]");

    private RequirementRuleChecker() {
        // utility class
    }

    /**
     * Checks whether the provided rules are fulfilled by the combination of the set of roles and the user and the
     * groups it is member of.
     *
     * @param rules can not be null, e.g. {@link #TRUE_TREE}
     * @param requiredResources can no be null or contain null
     * @param username can no be null
     * @param userGroups can no be null or contain null
     * @return either <code>true</code> or <code>false</code>
     */
    public static boolean checkRules(final SyntaxTree rules, final Set<String> requiredResources,
        final String username, final Set<String> userGroups) {
        return checkRules(rules, requiredResources, username, userGroups, false);
    }

    /**
     * Checks whether the provided rules are fulfilled by the combination of the user and the groups that the user is a
     * member of.
     *
     * @param rules can not be null, e.g. {@link #TRUE_TREE}
     * @param username can no be null
     * @param userGroups can no be null or contain null
     * @return either <code>true</code> or <code>false</code>
     */
    public static boolean checkUserAndGroupsOnly(final SyntaxTree rules, final String username,
        final Set<String> userGroups) {
        return checkRules(rules, Collections.emptySet(), username, userGroups, true);
    }

    /**
     * Walks the parsed tree recursively. In user-and-groups-only mode, constants and bare resource
     * names all count as fulfilled, so only user and group equalities can make the result false.
     */
    private static boolean checkRules(final SyntaxTree rules, final Set<String> requiredResources,
        final String username, final Set<String> userGroups, final boolean checkUserAndGroupsOnly) {
        // Return the constant if the tree consists only of a constant
        if (rules.token() instanceof Boolean) {
            // A false constant fails only in full mode. In user-and-groups-only mode it yields
            // true like every other constant.
            if (((boolean)rules.token()) == false && !checkUserAndGroupsOnly) {
                return false;
            } else {
                return true;
            }
        }

        var tokenString = extractTokenString(rules);
        if (tokenString.equals("=")) { // Case (user|group) = X
            // The left operand must be a Token naming "user" or "group". Any other name makes the
            // equality false.
            return checkEquals(rules, username, userGroups);
        } else if (tokenString.equals("!")) { // Case operator: NOT
            return !checkRules(rules.child(0), requiredResources, username, userGroups, checkUserAndGroupsOnly);
        } else if (tokenString.equals("&&")) { // Case operator: AND
            // Short-circuits, so the right child is not evaluated once the left one is false.
            if (checkRules(rules.child(0), requiredResources, username, userGroups, checkUserAndGroupsOnly)
                && checkRules(rules.child(1), requiredResources, username, userGroups, checkUserAndGroupsOnly)) {
                return true;
            }
            return false;
        } else if (tokenString.equals("||")) { // Case operator: OR
            // Short-circuits, so the right child is not evaluated once the left one is true.
            if (checkRules(rules.child(0), requiredResources, username, userGroups, checkUserAndGroupsOnly)
                || checkRules(rules.child(1), requiredResources, username, userGroups, checkUserAndGroupsOnly)) {
                return true;
            }
            return false;
        } else if (rules.count() == 1) { // Case operation: top-level-brackets
            return checkRules(rules.child(0), requiredResources, username, userGroups, checkUserAndGroupsOnly);
        } else if (checkUserAndGroupsOnly || requiredResources.contains(tokenString)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Yields the text of a Token or a plain String token, and the empty string for any other kind,
     * such as a Boolean constant.
     */
    private static String extractTokenString(final SyntaxTree rules) {
        var token = rules.token();
        var tokenString = "";
        if (token instanceof Token) {
            tokenString = ((Token)token).getToken();
        } else if (token instanceof String) {
            tokenString = (String)token;
        }
        return tokenString;
    }

    /**
     * Usernames match ignoring case, while group names match only exactly through Set.contains.
     * The right operand may be a Token or a quoted String literal.
     */
    private static boolean checkEquals(final SyntaxTree rules, final String username, final Set<String> userGroups) {
        var leftChild = ((Token)rules.child(0).token()).getToken();
        var rightChild = rules.child(1).token();
        var rightChildString = (rightChild instanceof Token) ? ((Token)rightChild).getToken()
            : (rightChild instanceof String) ? (String)rightChild : "";
        if ("user".equalsIgnoreCase(leftChild)) {
            return rightChildString.equalsIgnoreCase(username);
        } else if ("group".equalsIgnoreCase(leftChild)) {
            return userGroups.contains(rightChildString);
        }
        return false;
    }

    /**
     * Creates a String representation of the given rules tree.
     *
     * @param rules reservation rules to represent
     * @param builder used to create the string representation
     */
    public static void getReservationRulesString(final SyntaxTree rules, final StringBuilder builder) {
        // Binary operators are written without surrounding spaces and equalities with them, so
        // "group = a && user = b" renders as "group = a&&user = b".
        if (rules.token() instanceof Token) {
            var token = (Token)rules.token();
            var tokenString = token.getToken();
            if (tokenString.equals("=")) {
                var leftChild = ((Token)rules.child(0).token()).getToken();
                var rightChild = rules.child(1).token();
                var rightChildString = rightChild instanceof Token ? ((Token)rightChild).getToken()
                    : rightChild instanceof String ? (String)rightChild : "";

                builder.append(leftChild).append(" = ");
                appendString(builder, rightChildString);
            } else if (rules.count() == 1) {
                if (tokenString.equals("!")) {
                    builder.append('!');
                    getReservationRulesString(rules.child(0), builder);
                } else {
                    // Any other single-child operator is rendered as parentheses around its child.
                    builder.append('(');
                    getReservationRulesString(rules.child(0), builder);
                    builder.append(')');
                }
            } else if (rules.count() == 2) {
                getReservationRulesString(rules.child(0), builder);
                builder.append(tokenString);
                getReservationRulesString(rules.child(1), builder);
            } else {
                appendString(builder, tokenString);
            }
        } else {
            appendString(builder, extractTokenString(rules));
        }
    }

    private static void appendString(final StringBuilder builder, final String string) {
        if (SPECIAL_CHARACTERS.matcher(string).find()) {
            builder.append('\'').append(string).append('\'');
        } else {
            builder.append(string);
        }
    }

}
