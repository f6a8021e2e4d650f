// Stand-in for the host workbench; not the host's code.
package org.knime.core.node.workflow;

/**
 * Named login and password of a workflow.
 */
public class Credentials {

    private final String m_name;

    private final String m_login;

    private final String m_password;

    /**
     * @param name the name of the credentials
     * @param login the login
     * @param password the password
     */
    public Credentials(final String name, final String login, final String password) {
        m_name = name;
        m_login = login;
        m_password = password;
    }

    /** @return the name */
    public String getName() {
        return m_name;
    }

    /** @return the login */
    public String getLogin() {
        return m_login;
    }

    /** @return the password */
    public String getPassword() {
        return m_password;
    }
}
