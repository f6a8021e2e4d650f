// Stand-in for the workflow server: shared code of its EJB beans; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.serverstandin.Repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.SessionContext;

/** What the beans share: the calling user, the repository and conversions of rights and settings. */
abstract class BeanSupport {

    @Resource
    private SessionContext m_context;

    /** @return the name of the calling user */
    protected String user() {
        return m_context.getCallerPrincipal().getName();
    }

    /** @return the repository */
    protected static Repository repo() {
        return Repository.get();
    }

    static Set<Right> rights(final Permission p) {
        return ((p == null) || (p.getRights().length == 0)) ? EnumSet.noneOf(Right.class)
            : EnumSet.copyOf(Arrays.asList(p.getRights()));
    }

    static Repository.Perms toPerms(final WorkflowPermission wp) {
        Repository.Perms perms = new Repository.Perms();
        perms.m_owner = rights(wp.getOwnerPermissions());
        perms.m_world = rights(wp.getWorldPermissions());
        perms.m_inherit = wp.isInheritPermissions();
        if (wp.getGroupPermissions() != null) {
            wp.getGroupPermissions().forEach(p -> perms.m_groups.put(p.getName(), rights(p)));
        }
        if (wp.getUserPermissions() != null) {
            wp.getUserPermissions().forEach(p -> perms.m_users.put(p.getName(), rights(p)));
        }
        return perms;
    }

    static WorkflowPermission toPermission(final String owner, final Repository.Perms perms) {
        WorkflowPermission wp = new WorkflowPermission(owner);
        wp.setOwnerPermissions(new Permission(owner, perms.m_owner));
        wp.setWorldPermissions(new Permission("", perms.m_world));
        wp.setInheritPermissions(perms.m_inherit);
        wp.setGroupPermissions(toList(perms.m_groups));
        wp.setUserPermissions(toList(perms.m_users));
        return wp;
    }

    private static List<Permission> toList(final Map<String, Set<Right>> rights) {
        List<Permission> result = new ArrayList<>();
        rights.forEach((k, v) -> result.add(new Permission(k, v)));
        return result;
    }

    static byte[] serialize(final Serializable value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(value);
        }
        return out.toByteArray();
    }

    static Object deserialize(final byte[] data) throws IOException {
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
