// Stand-in for the workflow server: its repository; not the server's code.
package com.talbetia.serverstandin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.utility.PermissionException;

/**
 * The one repository behind the REST routes and the EJB beans: groups, workflows, templates and data files with
 * their owners, permissions, properties and snapshots, the recycle bin, jobs and scheduled executions. Contents are
 * files in "blobs" below the repository folder; everything else is kept in "state.json" there and written after
 * each change. Every method checks the rights of the calling user. Paths start with "/"; "/" is the root group.
 */
public final class Repository {

    /** Kinds of repository items. */
    public enum Kind {
        /** A group (folder). */
        GROUP,
        /** A workflow (its content is a zip archive). */
        WORKFLOW,
        /** A metanode or component template (a zip archive). */
        TEMPLATE,
        /** A data file. */
        DATA
    }

    /** Rights on an item. */
    public static final class Perms {
        /** Rights of the owner. */
        public Set<Right> m_owner = EnumSet.allOf(Right.class);

        /** Rights by group name. */
        public Map<String, Set<Right>> m_groups = new TreeMap<>();

        /** Rights by user name. */
        public Map<String, Set<Right>> m_users = new TreeMap<>();

        /** Rights of everybody else. */
        public Set<Right> m_world = EnumSet.noneOf(Right.class);

        /** Whether the item takes the rights of its group. */
        public boolean m_inherit;

        Perms copy() {
            Perms p = new Perms();
            p.m_owner = copyOf(m_owner);
            m_groups.forEach((k, v) -> p.m_groups.put(k, copyOf(v)));
            m_users.forEach((k, v) -> p.m_users.put(k, copyOf(v)));
            p.m_world = copyOf(m_world);
            p.m_inherit = m_inherit;
            return p;
        }
    }

    /** A snapshot of a workflow, template or data file. */
    public static final class Snap {
        /** The ID (also its name). */
        public String m_id;

        /** The comment given when it was created. */
        public String m_comment;

        /** Who created it. */
        public String m_creator;

        /** When it was created (ms since the epoch). */
        public long m_created;

        /** The blob holding the content. */
        public String m_blob;
    }

    /** An item of the repository. */
    public static final class Item {
        /** The full path. */
        public String m_path;

        /** The ID; the path "*&lt;ID&gt;" names the item too. */
        public String m_id;

        /** The kind. */
        public Kind m_kind;

        /** The owner. */
        public String m_owner;

        /** The rights. */
        public Perms m_perms = new Perms();

        /** When it was created. */
        public long m_created;

        /** When its content last changed. */
        public long m_modified;

        /** Who last changed its content. */
        public String m_editor;

        /** The blob with the content, null for groups. */
        public String m_blob;

        /** Free properties (key to value). */
        public Map<String, String> m_properties = new TreeMap<>();

        /** Snapshots, oldest first; those of a space are its versions. */
        public List<Snap> m_snapshots = new ArrayList<>();

        /**
         * A workflow's configuration (JSON: each entry's type and default, "knime.var.&lt;name&gt;" for a workflow
         * variable), null for none; it stands in for what the server reads from the workflow's configuration nodes.
         */
        public String m_configuration;

        /**
         * The representation of a workflow's configuration (JSON: each entry's dialog representation, its class as
         * "@class"), null for none; it stands in for the dialogs of the workflow's configuration nodes.
         */
        public String m_representation;

        /** @return the last path segment, "" for the root */
        public String name() {
            return m_path.substring(m_path.lastIndexOf('/') + 1);
        }
    }

    /** An entry of the recycle bin: a deleted item and everything that was below it. */
    public static final class Trash {
        /** The ID. */
        public String m_id;

        /** The path the item had. */
        public String m_path;

        /** Who deleted it. */
        public String m_user;

        /** When it was deleted. */
        public long m_deleted;

        /** The deleted items with the paths they had, the item itself first. */
        public List<Item> m_items = new ArrayList<>();
    }

    /** A job: a workflow loaded for execution. The stand-in runs nothing; the job keeps the state it is set to. */
    public static final class Job {
        /** The ID. */
        public String m_id;

        /** The path of the workflow. */
        public String m_workflow;

        /** The name. */
        public String m_name;

        /** The owner. */
        public String m_owner;

        /** The state (a WorkflowState name). */
        public String m_state = "IDLE";

        /** When it was created. */
        public long m_created;

        /** When it last changed. */
        public long m_activity;

        /** Whether it is discarded after a successful run. */
        public boolean m_discardSuccess;

        /** Whether it is discarded after a failed run. */
        public boolean m_discardFailure;

        /** The settings as the REST routes set them (JSON), may be null. */
        public String m_rest;

        /** The settings as the EJB beans set them (by name), may be empty. */
        public Map<String, byte[]> m_ejb = new TreeMap<>();
    }

    /** A scheduled execution of a workflow. */
    public static final class Schedule {
        /** The ID. */
        public String m_id;

        /** The path of the workflow. */
        public String m_workflow;

        /** The owner. */
        public String m_owner;

        /** The name of the jobs it creates. */
        public String m_name;

        /** The scheduled job as the REST routes keep it (JSON), which the EJB beans read and write too. */
        public String m_rest;

        /** What the EJB beans were given besides (a serialized ExecutionInfo), may be null. */
        public byte[] m_ejb;

        /** The rights. */
        public Perms m_perms = new Perms();
    }

    /** The persisted state. */
    public static final class State {
        /** Changes with every change of the repository. */
        public long m_version;

        /** Items by path. */
        public TreeMap<String, Item> m_items = new TreeMap<>();

        /** The recycle bin by ID. */
        public LinkedHashMap<String, Trash> m_trash = new LinkedHashMap<>();

        /** Jobs by ID. */
        public LinkedHashMap<String, Job> m_jobs = new LinkedHashMap<>();

        /** Scheduled executions by ID. */
        public LinkedHashMap<String, Schedule> m_schedules = new LinkedHashMap<>();
    }

    private static Repository instance;

    private final File m_folder;

    private final File m_blobs;

    private final ObjectMapper m_mapper = new ObjectMapper().setVisibility(PropertyAccessor.ALL, Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private State m_state;

    /**
     * Opens (or creates) the repository in a folder and makes it the one the beans and routes use.
     *
     * @param folder the repository folder
     * @throws IOException if the folder cannot be read or created
     */
    public Repository(final File folder) throws IOException {
        m_folder = folder;
        m_blobs = new File(folder, "blobs");
        Files.createDirectories(m_blobs.toPath());
        File stateFile = new File(folder, "state.json");
        if (stateFile.isFile()) {
            m_state = m_mapper.readValue(stateFile, State.class);
        } else {
            m_state = new State();
            Item root = newItem("/", Kind.GROUP, Users.all().stream().filter(Users::isAdmin).findFirst().orElse(""));
            root.m_perms.m_world = EnumSet.allOf(Right.class);
            save();
        }
        instance = this;
    }

    /** @return the repository opened last */
    public static Repository get() {
        return instance;
    }

    /** @return the folder of the repository */
    public File getFolder() {
        return m_folder;
    }

    // paths and rights

    /**
     * @param path a path, possibly without leading or with trailing slash
     * @return the path with a leading and no trailing slash, "/" for the root
     */
    public static String normalize(final String path) {
        String p = (path == null) ? "/" : path.replace('\\', '/').replaceAll("/+", "/");
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        if ((p.length() > 1) && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.contains("/../") || p.endsWith("/..") || p.contains("/./")) {
            throw new IllegalArgumentException("Invalid path " + path);
        }
        return p;
    }

    /**
     * @param path a path
     * @return the path of its group, null for the root
     */
    public static String parent(final String path) {
        if ("/".equals(path)) {
            return null;
        }
        int idx = path.lastIndexOf('/');
        return (idx <= 0) ? "/" : path.substring(0, idx);
    }

    private static String child(final String group, final String name) {
        return "/".equals(group) ? "/" + name : group + "/" + name;
    }

    private static boolean below(final String path, final String root) {
        return path.equals(root) || "/".equals(root) || path.startsWith(root + "/");
    }

    private static Set<Right> copyOf(final Set<Right> rights) {
        return ((rights == null) || rights.isEmpty()) ? EnumSet.noneOf(Right.class) : EnumSet.copyOf(rights);
    }

    /**
     * @param user the calling user
     * @param item an item
     * @return the rights the user has on the item
     */
    public synchronized Set<Right> rights(final String user, final Item item) {
        Perms perms = item.m_perms;
        Item group = item;
        while (perms.m_inherit && (parent(group.m_path) != null) && m_state.m_items.containsKey(parent(group.m_path))) {
            group = m_state.m_items.get(parent(group.m_path));
            perms = group.m_perms;
        }
        if (Users.isAdmin(user)) {
            return EnumSet.allOf(Right.class);
        }
        Set<Right> r = copyOf(perms.m_world);
        if ((user != null) && user.equals(item.m_owner)) {
            r.addAll(perms.m_owner);
        }
        if ((user != null) && perms.m_users.containsKey(user)) {
            r.addAll(perms.m_users.get(user));
        }
        for (String g : Users.groupsOf(user)) {
            if (perms.m_groups.containsKey(g)) {
                r.addAll(perms.m_groups.get(g));
            }
        }
        return r;
    }

    private void require(final String user, final Item item, final Right right) throws PermissionException {
        if (!rights(user, item).contains(right)) {
            throw new PermissionException("User " + user + " has no " + right.name().toLowerCase()
                + " permission on " + item.m_path + ".");
        }
    }

    /**
     * @param pathOrId a path or "*&lt;ID&gt;"
     * @return the item, null if there is none
     */
    public synchronized Item find(final String pathOrId) {
        String p = (pathOrId == null) ? "/" : pathOrId.replaceFirst("^/?\\*", "*");
        if (p.startsWith("*")) {
            String id = p.substring(1);
            return m_state.m_items.values().stream().filter(i -> id.equals(i.m_id)).findFirst().orElse(null);
        }
        return m_state.m_items.get(normalize(p));
    }

    /**
     * @param user the calling user
     * @param pathOrId a path or "*&lt;ID&gt;"
     * @return the item, which the user may read
     * @throws IOException if there is no such item
     * @throws PermissionException if the user may not read it
     */
    public synchronized Item item(final String user, final String pathOrId) throws IOException, PermissionException {
        Item item = find(pathOrId);
        if (item == null) {
            throw new java.io.FileNotFoundException("There is no item " + pathOrId + ".");
        }
        require(user, item, Right.READ);
        return item;
    }

    /**
     * @param user the calling user
     * @param group the path of a group
     * @return the items directly in the group that the user may read, by name
     */
    public synchronized List<Item> children(final String user, final String group) {
        String g = normalize(group);
        return m_state.m_items.values().stream()
            .filter(i -> !"/".equals(i.m_path) && g.equals(parent(i.m_path)))
            .filter(i -> rights(user, i).contains(Right.READ)).collect(Collectors.toList());
    }

    /**
     * @param user the calling user
     * @return every item the user may read, by path
     */
    public synchronized List<Item> all(final String user) {
        return m_state.m_items.values().stream().filter(i -> rights(user, i).contains(Right.READ))
            .collect(Collectors.toList());
    }

    /** @return a number that changes with every change */
    public synchronized long version() {
        return m_state.m_version;
    }

    // changes of items

    private Item newItem(final String path, final Kind kind, final String owner) {
        Item item = new Item();
        item.m_path = path;
        item.m_id = UUID.randomUUID().toString();
        item.m_kind = kind;
        item.m_owner = owner;
        item.m_created = System.currentTimeMillis();
        item.m_modified = item.m_created;
        item.m_editor = owner;
        Item group = "/".equals(path) ? null : m_state.m_items.get(parent(path));
        if (group != null) {
            item.m_perms = group.m_perms.copy();
            item.m_perms.m_owner = EnumSet.allOf(Right.class);
        }
        m_state.m_items.put(path, item);
        return item;
    }

    private Item writableGroup(final String user, final String path) throws IOException, PermissionException {
        String parent = parent(path);
        if (parent == null) {
            throw new IOException("The root cannot be replaced.");
        }
        Item group = m_state.m_items.get(parent);
        if (group == null) {
            createGroup(user, parent);
            group = m_state.m_items.get(parent);
        }
        if (group.m_kind != Kind.GROUP) {
            throw new IOException(parent + " is not a workflow group.");
        }
        require(user, group, Right.WRITE);
        return group;
    }

    /**
     * Creates a group and the missing groups above it.
     *
     * @param user the calling user
     * @param path the path
     * @return the group
     * @throws IOException if another item has the path
     * @throws PermissionException if the user may not write to the parent group
     */
    public synchronized Item createGroup(final String user, final String path) throws IOException,
        PermissionException {
        String p = normalize(path);
        Item existing = m_state.m_items.get(p);
        if (existing != null) {
            if (existing.m_kind != Kind.GROUP) {
                throw new IOException("An item " + p + " exists already.");
            }
            return existing;
        }
        writableGroup(user, p);
        Item item = newItem(p, Kind.GROUP, user);
        save();
        return item;
    }

    /**
     * Stores content at a path, as a new item or over the content of an existing one (which keeps its owner and
     * rights).
     *
     * @param user the calling user
     * @param path the path
     * @param kind the kind of the content
     * @param content a file with the content; it is moved into the repository
     * @return the item
     * @throws IOException if a group has the path or the content cannot be stored
     * @throws PermissionException if the user may not write
     */
    public synchronized Item store(final String user, final String path, final Kind kind, final File content)
        throws IOException, PermissionException {
        String p = normalize(path);
        Item item = m_state.m_items.get(p);
        if (item == null) {
            writableGroup(user, p);
            item = newItem(p, kind, user);
        } else {
            if (item.m_kind == Kind.GROUP) {
                throw new IOException(p + " is a workflow group.");
            }
            require(user, item, Right.WRITE);
            deleteBlob(item.m_blob);
            item.m_kind = kind;
        }
        item.m_blob = newBlob(content, true);
        item.m_modified = System.currentTimeMillis();
        item.m_editor = user;
        save();
        return item;
    }

    /**
     * @param user the calling user
     * @param item an item with content
     * @return the file with its content
     * @throws IOException if the item has no content
     * @throws PermissionException if the user may not read it
     */
    public synchronized File content(final String user, final Item item) throws IOException, PermissionException {
        require(user, item, Right.READ);
        if (item.m_blob == null) {
            throw new IOException(item.m_path + " has no content to download.");
        }
        return new File(m_blobs, item.m_blob);
    }

    /**
     * @param blob the name of a blob
     * @return its file
     */
    public File blob(final String blob) {
        return new File(m_blobs, blob);
    }

    /**
     * @param item an item
     * @return whether it is a workflow whose content has a report definition
     */
    public boolean hasReport(final Item item) {
        try {
            return (item.m_kind == Kind.WORKFLOW) && Archives.hasReport(blob(item.m_blob));
        } catch (IOException e) {
            return false;
        }
    }

    private List<Item> subtree(final String path) {
        return m_state.m_items.values().stream().filter(i -> below(i.m_path, path)).collect(Collectors.toList());
    }

    /**
     * Deletes an item and everything below it.
     *
     * @param user the calling user
     * @param path the path
     * @param permanently false to keep it in the recycle bin
     * @throws IOException if there is no such item or it is the root
     * @throws PermissionException if the user may not write the item or its group
     */
    public synchronized void delete(final String user, final String path, final boolean permanently)
        throws IOException, PermissionException {
        Item item = item(user, path);
        if ("/".equals(item.m_path)) {
            throw new IOException("The root cannot be deleted.");
        }
        require(user, item, Right.WRITE);
        require(user, m_state.m_items.get(parent(item.m_path)), Right.WRITE);
        List<Item> items = subtree(item.m_path);
        items.forEach(i -> m_state.m_items.remove(i.m_path));
        if (permanently) {
            items.forEach(this::deleteBlobs);
        } else {
            Trash t = new Trash();
            t.m_id = UUID.randomUUID().toString();
            t.m_path = item.m_path;
            t.m_user = user;
            t.m_deleted = System.currentTimeMillis();
            t.m_items.addAll(items);
            m_state.m_trash.put(t.m_id, t);
        }
        m_state.m_jobs.values().removeIf(j -> permanently && below(j.m_workflow, item.m_path));
        m_state.m_schedules.values().removeIf(s -> below(s.m_workflow, item.m_path));
        save();
    }

    /**
     * Saves a job as a workflow: a copy of the job's workflow (nothing ran), which replaces an item at the path; saved
     * over its own workflow, that workflow counts as rewritten.
     *
     * @param user the calling user
     * @param job the job
     * @param path the workflow's path
     * @throws IOException if it cannot be stored there
     * @throws PermissionException if the user may not write there
     */
    public synchronized void saveJob(final String user, final Job job, final String path) throws IOException,
        PermissionException {
        Item item = item(user, job.m_workflow);
        if (!normalize(path).equals(item.m_path)) {
            copy(user, item.m_path, path, false, true, false);
            return;
        }
        require(user, item, Right.WRITE);
        item.m_modified = System.currentTimeMillis();
        item.m_editor = user;
        save();
    }

    /**
     * Copies or moves an item and everything below it.
     *
     * @param user the calling user
     * @param source the path of the item
     * @param destination the new path
     * @param move true to move, false to copy
     * @param overwrite true to replace an existing item at the destination
     * @param keepHistory on a copy: true to copy the snapshots too
     * @throws IOException if the source is missing, the destination exists or lies below the source
     * @throws PermissionException if the user may not read the source or write the destination
     */
    public synchronized void copy(final String user, final String source, final String destination,
        final boolean move, final boolean overwrite, final boolean keepHistory) throws IOException,
        PermissionException {
        Item item = item(user, source);
        String dest = normalize(destination);
        if (below(dest, item.m_path)) {
            throw new IOException("Cannot " + (move ? "move " : "copy ") + item.m_path + " into itself.");
        }
        if (move) {
            require(user, item, Right.WRITE);
        }
        writableGroup(user, dest);
        if (m_state.m_items.containsKey(dest)) {
            if (!overwrite) {
                throw new IOException("An item " + dest + " exists already.");
            }
            delete(user, dest, true);
        }
        String from = item.m_path; // a move changes item.m_path below
        for (Item i : subtree(from)) {
            String newPath = dest + i.m_path.substring(from.length());
            if (move) {
                m_state.m_items.remove(i.m_path);
                i.m_path = newPath;
                m_state.m_items.put(newPath, i);
                continue;
            }
            if (!rights(user, i).contains(Right.READ)) {
                continue;
            }
            Item c = newItem(newPath, i.m_kind, user);
            c.m_perms = i.m_perms.copy();
            c.m_properties.putAll(i.m_properties);
            c.m_configuration = i.m_configuration;
            c.m_representation = i.m_representation;
            c.m_blob = (i.m_blob == null) ? null : newBlob(blob(i.m_blob), false);
            if (keepHistory) {
                for (Snap s : i.m_snapshots) {
                    Snap cs = m_mapper.convertValue(s, Snap.class);
                    cs.m_blob = newBlob(blob(s.m_blob), false);
                    c.m_snapshots.add(cs);
                }
            }
        }
        if (move) {
            m_state.m_jobs.values().stream().filter(j -> below(j.m_workflow, from))
                .forEach(j -> j.m_workflow = dest + j.m_workflow.substring(from.length()));
            m_state.m_schedules.values().stream().filter(s -> below(s.m_workflow, from))
                .forEach(s -> s.m_workflow = dest + s.m_workflow.substring(from.length()));
        }
        save();
    }

    /**
     * @param user the calling user
     * @param path the item
     * @param perms its new rights; the owner is kept if newOwner is null
     * @param newOwner the new owner or null
     * @param recursive true to change everything below a group too
     * @throws IOException if there is no such item
     * @throws PermissionException if the user is neither the owner nor an administrator
     */
    public synchronized void setPermissions(final String user, final String path, final Perms perms,
        final String newOwner, final boolean recursive) throws IOException, PermissionException {
        Item item = item(user, path);
        for (Item i : recursive ? subtree(item.m_path) : List.of(item)) {
            if (!user.equals(i.m_owner) && !Users.isAdmin(user)) {
                throw new PermissionException("Only the owner or an administrator may change the permissions of "
                    + i.m_path + ".");
            }
            i.m_perms = perms.copy();
            if ((newOwner != null) && !newOwner.isEmpty()) {
                i.m_owner = newOwner;
            }
        }
        save();
    }

    /**
     * @param user the calling user
     * @param path the item
     * @param properties the properties to set; a null or empty value removes one
     * @throws IOException if there is no such item
     * @throws PermissionException if the user may not write it
     */
    public synchronized void setProperties(final String user, final String path,
        final Map<String, String> properties) throws IOException, PermissionException {
        Item item = item(user, path);
        require(user, item, Right.WRITE);
        properties.forEach((k, v) -> {
            if ((v == null) || v.isEmpty()) {
                item.m_properties.remove(k);
            } else {
                item.m_properties.put(k, v);
            }
        });
        save();
    }

    /**
     * @param user the calling user
     * @param path a workflow
     * @param representation whether the JSON is the representation of the configuration
     * @param json its configuration or representation, see {@link Item#m_configuration}, {@link Item#m_representation}
     * @throws IOException if there is no such workflow
     * @throws PermissionException if the user may not write it
     */
    public synchronized void setConfiguration(final String user, final String path, final boolean representation,
        final String json) throws IOException, PermissionException {
        Item item = workflow(user, path, Right.WRITE);
        if (representation) {
            item.m_representation = json;
        } else {
            item.m_configuration = json;
        }
        save();
    }

    private Item workflow(final String user, final String path, final Right right)
        throws IOException, PermissionException {
        Item item = item(user, path);
        require(user, item, right);
        if (item.m_kind != Kind.WORKFLOW) {
            throw new IOException(item.m_path + " is not a workflow.");
        }
        return item;
    }

    // snapshots

    /**
     * @param user the calling user
     * @param path an item with content
     * @param comment the comment
     * @return the new snapshot
     * @throws IOException if the item has no content
     * @throws PermissionException if the user may not write the item
     */
    public synchronized Snap createSnapshot(final String user, final String path, final String comment)
        throws IOException, PermissionException {
        Item item = item(user, path);
        require(user, item, Right.WRITE);
        Snap s = new Snap();
        s.m_id = UUID.randomUUID().toString();
        s.m_comment = comment;
        s.m_creator = user;
        s.m_created = System.currentTimeMillis();
        if (item.m_kind == Kind.GROUP) { // a version of a space: what the space holds, as one archive
            File content = File.createTempFile("version", ".zip");
            try (FileOutputStream out = new FileOutputStream(content)) {
                Archives.zipGroup(user, item, out);
            }
            s.m_blob = newBlob(content, true);
        } else {
            s.m_blob = newBlob(blob(item.m_blob), false);
        }
        item.m_snapshots.add(s);
        save();
        return s;
    }

    /**
     * @param item an item
     * @param id the ID of one of its snapshots
     * @return the snapshot
     * @throws IOException if it has no such snapshot
     */
    public synchronized Snap snapshot(final Item item, final String id) throws IOException {
        return item.m_snapshots.stream().filter(s -> s.m_id.equals(id)).findFirst()
            .orElseThrow(() -> new java.io.FileNotFoundException(item.m_path + " has no snapshot " + id + "."));
    }

    /**
     * Replaces the content of an item with that of a snapshot.
     *
     * @param user the calling user
     * @param path the item
     * @param id the snapshot ID
     * @throws IOException if there is no such snapshot
     * @throws PermissionException if the user may not write the item
     */
    public synchronized void restoreSnapshot(final String user, final String path, final String id)
        throws IOException, PermissionException {
        Item item = item(user, path);
        require(user, item, Right.WRITE);
        Snap s = snapshot(item, id);
        if (item.m_kind == Kind.GROUP) {
            throw new IOException("A version of a space is not restored here.");
        }
        deleteBlob(item.m_blob);
        item.m_blob = newBlob(blob(s.m_blob), false);
        item.m_modified = System.currentTimeMillis();
        item.m_editor = user;
        save();
    }

    /**
     * @param user the calling user
     * @param path the item
     * @param id the snapshot ID
     * @throws IOException if there is no such snapshot
     * @throws PermissionException if the user may not write the item
     */
    public synchronized void deleteSnapshot(final String user, final String path, final String id)
        throws IOException, PermissionException {
        Item item = item(user, path);
        require(user, item, Right.WRITE);
        Snap s = snapshot(item, id);
        item.m_snapshots.remove(s);
        deleteBlob(s.m_blob);
        save();
    }

    // recycle bin

    /**
     * @param user the calling user
     * @return the recycle bin entries the user deleted (all for administrators)
     */
    public synchronized List<Trash> trash(final String user) {
        return m_state.m_trash.values().stream().filter(t -> t.m_user.equals(user) || Users.isAdmin(user))
            .collect(Collectors.toList());
    }

    /**
     * @param user the calling user
     * @param id the ID of a recycle bin entry
     * @return the entry
     * @throws IOException if there is none the user may see
     */
    public synchronized Trash trashEntry(final String user, final String id) throws IOException {
        return trash(user).stream().filter(t -> t.m_id.equals(id)).findFirst()
            .orElseThrow(() -> new java.io.FileNotFoundException("The recycle bin has no entry " + id + "."));
    }

    /**
     * @param user the calling user
     * @param id the ID of a recycle bin entry
     * @throws IOException if there is none the user may see
     */
    public synchronized void deleteTrash(final String user, final String id) throws IOException {
        Trash t = trashEntry(user, id);
        m_state.m_trash.remove(t.m_id);
        t.m_items.forEach(this::deleteBlobs);
        m_state.m_jobs.values().removeIf(j -> below(j.m_workflow, t.m_path));
        save();
    }

    /**
     * Puts a deleted item back.
     *
     * @param user the calling user
     * @param id the ID of a recycle bin entry
     * @param target the path to restore it to, null for the path it had
     * @throws IOException if a group or an item of another kind exists at the target
     * @throws PermissionException if the user may not write the target group
     */
    public synchronized void restoreTrash(final String user, final String id, final String target)
        throws IOException, PermissionException {
        Trash t = trashEntry(user, id);
        String dest = (target == null) ? t.m_path : normalize(target);
        Item existing = m_state.m_items.get(dest);
        if (existing != null) {
            // a restored workflow, template or file replaces an item of its kind; a group replaces nothing
            Kind kind = t.m_items.stream().filter(i -> i.m_path.equals(t.m_path)).findFirst().get().m_kind;
            if ((kind == Kind.GROUP) || (existing.m_kind != kind)) {
                throw new IOException("An item " + dest + " exists already.");
            }
            delete(user, dest, true);
        }
        writableGroup(user, dest);
        for (Item i : t.m_items) {
            i.m_path = dest + i.m_path.substring(t.m_path.length());
            m_state.m_items.put(i.m_path, i);
        }
        m_state.m_trash.remove(t.m_id);
        save();
    }

    // jobs and schedules

    /**
     * @param user the calling user
     * @param workflow the path of a workflow
     * @param name the job name, null for the workflow's name with a number
     * @return a new job in state IDLE
     * @throws IOException if there is no such workflow
     * @throws PermissionException if the user may not execute it
     */
    public synchronized Job createJob(final String user, final String workflow, final String name)
        throws IOException, PermissionException {
        Item item = workflow(user, workflow, Right.EXECUTE);
        Job job = new Job();
        job.m_id = UUID.randomUUID().toString();
        job.m_workflow = item.m_path;
        job.m_owner = user;
        job.m_created = System.currentTimeMillis();
        job.m_activity = job.m_created;
        job.m_name = ((name == null) || name.isEmpty())
            ? item.name() + " " + new java.text.SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(job.m_created)
            : name;
        m_state.m_jobs.put(job.m_id, job);
        save();
        return job;
    }

    /**
     * @param user the calling user
     * @return the jobs the user may see (his own, all for administrators)
     */
    public synchronized List<Job> jobs(final String user) {
        return m_state.m_jobs.values().stream().filter(j -> j.m_owner.equals(user) || Users.isAdmin(user))
            .collect(Collectors.toList());
    }

    /**
     * @param user the calling user
     * @param id a job ID
     * @return the job
     * @throws IOException if there is none the user may see
     */
    public synchronized Job job(final String user, final String id) throws IOException {
        return jobs(user).stream().filter(j -> j.m_id.equals(id)).findFirst()
            .orElseThrow(() -> new java.io.FileNotFoundException("There is no job " + id + "."));
    }

    /**
     * Records a change of a job made through {@link #job(String, String)}.
     *
     * @param job the changed job
     */
    public synchronized void changed(final Job job) {
        job.m_activity = System.currentTimeMillis();
        save();
    }

    /**
     * @param user the calling user
     * @param id a job ID
     * @throws IOException if there is none the user may see
     */
    public synchronized void deleteJob(final String user, final String id) throws IOException {
        m_state.m_jobs.remove(job(user, id).m_id);
        save();
    }

    /**
     * @param user the calling user
     * @param workflow the path of a workflow
     * @param id the ID to give, null for a new one
     * @return a new or cleared schedule, to be filled and passed to {@link #changed(Schedule)}
     * @throws IOException if there is no such workflow
     * @throws PermissionException if the user may not execute it
     */
    public synchronized Schedule schedule(final String user, final String workflow, final String id)
        throws IOException, PermissionException {
        Item item = item(user, workflow);
        require(user, item, Right.EXECUTE);
        Schedule old = (id == null) ? null : m_state.m_schedules.get(id);
        if ((old != null) && !old.m_owner.equals(user) && !Users.isAdmin(user)) {
            throw new PermissionException("Only the owner may change the scheduled job " + id + ".");
        }
        Schedule s = new Schedule();
        s.m_id = (id == null) ? UUID.randomUUID().toString() : id;
        s.m_workflow = item.m_path;
        s.m_owner = (old == null) ? user : old.m_owner;
        s.m_perms = item.m_perms.copy();
        m_state.m_schedules.put(s.m_id, s);
        return s;
    }

    /**
     * @param user the calling user
     * @return the schedules the user may see
     */
    public synchronized List<Schedule> schedules(final String user) {
        return m_state.m_schedules.values().stream().filter(s -> s.m_owner.equals(user) || Users.isAdmin(user)
            || (m_state.m_items.containsKey(s.m_workflow)
                && rights(user, m_state.m_items.get(s.m_workflow)).contains(Right.READ)))
            .collect(Collectors.toList());
    }

    /**
     * @param user the calling user
     * @param id a schedule ID
     * @return the schedule
     * @throws IOException if there is none the user may see
     */
    public synchronized Schedule schedule(final String user, final String id) throws IOException {
        return schedules(user).stream().filter(s -> s.m_id.equals(id)).findFirst()
            .orElseThrow(() -> new java.io.FileNotFoundException("There is no scheduled job " + id + "."));
    }

    /**
     * Records a change of a schedule.
     *
     * @param schedule the changed schedule
     */
    public synchronized void changed(final Schedule schedule) {
        save();
    }

    /**
     * @param user the calling user
     * @param id a schedule ID
     * @throws IOException if there is none the user may see
     * @throws PermissionException if the user is neither its owner nor an administrator
     */
    public synchronized void deleteSchedule(final String user, final String id) throws IOException,
        PermissionException {
        Schedule s = schedule(user, id);
        if (!s.m_owner.equals(user) && !Users.isAdmin(user)) {
            throw new PermissionException("Only the owner may delete the scheduled job " + id + ".");
        }
        m_state.m_schedules.remove(id);
        save();
    }

    // storage

    private String newBlob(final File content, final boolean move) throws IOException {
        String name = UUID.randomUUID().toString();
        File target = new File(m_blobs, name);
        if (move) {
            Files.move(content.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(content.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return name;
    }

    private void deleteBlob(final String blob) {
        if (blob != null) {
            new File(m_blobs, blob).delete();
        }
    }

    private void deleteBlobs(final Item item) {
        deleteBlob(item.m_blob);
        item.m_snapshots.forEach(s -> deleteBlob(s.m_blob));
    }

    /**
     * @return a new empty file in the repository folder for content that is being uploaded
     * @throws IOException if it cannot be created
     */
    public File newUploadFile() throws IOException {
        return Files.createTempFile(m_blobs.toPath(), "upload", ".tmp").toFile();
    }

    private void save() {
        m_state.m_version++;
        try {
            File tmp = new File(m_folder, "state.json.tmp");
            m_mapper.writerWithDefaultPrettyPrinter().writeValue(tmp, m_state);
            Files.move(tmp.toPath(), new File(m_folder, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save the repository state: " + e.getMessage(), e);
        }
    }
}
