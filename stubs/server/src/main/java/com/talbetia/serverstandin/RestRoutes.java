// Stand-in for the workflow server: its REST routes; not the server's code.
package com.talbetia.serverstandin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.ent.OAuthAuthenticationInformation;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.api.v4.properties.ent.PropertyList;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.KnimeServerConstants.AuthenticationType;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.RepositoryItemProperty;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;
import com.talbetia.serverstandin.beans.VersionCheckerBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.knime.core.util.Version;

/**
 * The REST routes, below any path that ends in "/rest" (e.g. "/rest" or "/app/rest"). Requests are signed with
 * HTTP basic authentication, a bearer token this server issued or its session cookie.
 * <ul>
 * <li>GET {rest}: the server information; GET {rest}/v4/: signed-in check with the administrator header</li>
 * <li>GET {rest}/v4/auth/jwt (a token as text), GET {rest}/v4/auth/session (a session cookie)</li>
 * <li>GET {rest}/oauth/authorize (approves at once, redirects with a code), POST {rest}/oauth/token</li>
 * <li>{rest}/v4/repository{path}: GET (?deep, ?details), PUT (new group), DELETE (?permanently);
 * {path} may be "/*&lt;id&gt;"</li>
 * <li>{item}:data GET/PUT, :move and :copy POST (?to, ?keepHistory), :jobs POST (hub: ?executionContext,
 * ?spaceVersion, recorded on the job), :schedules GET/POST,
 * :snapshots GET/POST, :snapshots/&lt;id&gt; DELETE, :snapshots/&lt;id&gt;:restore POST, :permissions GET/PUT,
 * :properties GET/PUT, :configuration and :configuration-representation GET/PUT (PUT: the stand-in's own, what
 * the workflow offers), :openapi GET; for a hub
 * :versions (of a space) and :execution-contexts GET; "/Users/&lt;user&gt;" is created on first read</li>
 * <li>{rest}/v4/jobs GET; /v4/jobs/&lt;id&gt; PUT (also what an executor reports: state, nodeMessages, @error),
 * DELETE; :execute, :reset, :cancel, :save (?path) POST</li>
 * <li>{rest}/v4/schedules/&lt;id&gt; PUT, DELETE; :permissions GET/PUT</li>
 * <li>{rest}/v4/trash GET; /v4/trash/&lt;id&gt; GET, DELETE; :restore POST (?path)</li>
 * <li>{rest}/v4/properties GET</li>
 * <li>{rest}/v4/profiles GET (the folders in "profiles" of the repository folder), /contents GET (?profile, a zip);
 * no sign-in needed</li>
 * </ul>
 */
final class RestRoutes {

    private static final Pattern REST = Pattern.compile("^(.*?/rest)(/.*)?$");

    /** A hub's catalogue entry: "/nodes/&lt;factory ID&gt;" or "/extensions/&lt;extension ID&gt;". */
    private static final Pattern CATALOGUE = Pattern.compile("^/+(nodes|extensions)/([^/.][^/]*)$");

    /** Hub spaces: the groups "/Users/&lt;owner&gt;/&lt;space&gt;". */
    private static final Pattern SPACE = Pattern.compile("^/Users/[^/]+/[^/]+$");

    /** The one execution context the stand-in names (it executes nothing). */
    private static final UUID EXECUTION_CONTEXT = UUID.nameUUIDFromBytes("server-standin".getBytes());

    private static final String JSON = "application/json";

    private static final String MASON = "application/vnd.mason+json";

    /** The administrator header, named like the API version header of the client. */
    private static final String ADMIN_HEADER =
        KnimeServerConstants.REST_API_VERSION_HEADER.replace("API-Version", "Is-Admin");

    private static final long TOKEN_LIFETIME = 3600;

    private final ObjectMapper m_mapper = ObjectMapperUtil.getInstance().getObjectMapper();

    /** Issued tokens (access and refresh) and session IDs, to their users. */
    private final Map<String, String> m_tokens = new ConcurrentHashMap<>();

    /** Issued authorization codes, to their users. */
    private final Map<String, String> m_codes = new ConcurrentHashMap<>();

    /** A request failure with its HTTP status. */
    private static final class Failure extends IOException {
        private static final long serialVersionUID = 1L;

        private final int m_status;

        Failure(final int status, final String message) {
            super(message);
            m_status = status;
        }
    }

    private static final class Call {
        private final HttpServletRequest m_req;

        private final HttpServletResponse m_resp;

        private final String m_base;

        private final String m_route;

        private String m_user;

        Call(final HttpServletRequest req, final HttpServletResponse resp, final String base, final String route) {
            m_req = req;
            m_resp = resp;
            m_base = base;
            m_route = route;
        }

        String param(final String name) {
            return m_req.getParameter(name);
        }

        boolean flag(final String name) {
            return Boolean.parseBoolean(param(name));
        }

        String method() {
            return m_req.getMethod();
        }
    }

    void handle(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        String path = URI.create("http://h" + request.getRequestURI()).getPath();
        Matcher m = REST.matcher(path);
        Matcher entry = CATALOGUE.matcher(path);
        if (!m.matches() && entry.matches() && "GET".equals(request.getMethod())) {
            // the hub's nodes and extensions: JSON files in "nodes" and "extensions" of the repository folder
            File file = new File(new File(Repository.get().getFolder(), entry.group(1)), entry.group(2) + ".json");
            if (!file.isFile()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType(JSON);
            Files.copy(file.toPath(), response.getOutputStream());
            return;
        } else if (!m.matches()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String base = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
            + request.getRequestURI().substring(0, request.getRequestURI().indexOf("/rest") + "/rest".length());
        Call c = new Call(request, response, base, (m.group(2) == null) ? "" : m.group(2));
        try {
            route(c);
        } catch (Failure e) {
            error(c, e.m_status, e.getMessage());
        } catch (FileNotFoundException e) {
            error(c, HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (PermissionException e) {
            error(c, HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        } catch (IllegalArgumentException e) {
            error(c, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (IOException e) {
            error(c, HttpServletResponse.SC_CONFLICT, e.getMessage());
        }
    }

    private void error(final Call c, final int status, final String message) throws IOException {
        ObjectNode body = m_mapper.createObjectNode();
        body.putObject("@error").put("@message", message);
        c.m_resp.setStatus(status);
        if (status == HttpServletResponse.SC_UNAUTHORIZED) {
            c.m_resp.setHeader("WWW-Authenticate", "Basic realm=\"server\"");
        }
        send(c, body);
    }

    private void send(final Call c, final Object body) throws IOException {
        c.m_resp.setContentType(MASON);
        c.m_resp.setCharacterEncoding("UTF-8");
        m_mapper.writeValue(c.m_resp.getOutputStream(), body);
    }

    private void route(final Call c) throws IOException, PermissionException {
        String r = c.m_route;
        if (r.isEmpty() || "/".equals(r)) {
            send(c, serverInformation(c));
            return;
        } else if ("/oauth/authorize".equals(r)) {
            authorize(c);
            return;
        } else if ("/oauth/token".equals(r)) {
            token(c);
            return;
        } else if (r.startsWith("/v4/profiles")) {
            profiles(c, r.substring("/v4/profiles".length()));
            return;
        }
        c.m_user = authenticate(c.m_req);
        // as on a hub, a request without sign-in may read what everybody may read
        boolean anonymous = (c.m_req.getHeader("Authorization") == null) && "GET".equals(c.method())
            && r.startsWith("/v4/repository");
        if ((c.m_user == null) && !anonymous) {
            throw new Failure(HttpServletResponse.SC_UNAUTHORIZED, "Please sign in.");
        }
        if ("/v4".equals(r) || "/v4/".equals(r)) {
            c.m_resp.setHeader(ADMIN_HEADER, Boolean.toString(Users.isAdmin(c.m_user)));
            send(c, m_mapper.createObjectNode().put("user", c.m_user));
        } else if ("/v4/auth/jwt".equals(r)) {
            c.m_resp.setContentType("text/plain");
            c.m_resp.getOutputStream().write(issue(c.m_user).getBytes(StandardCharsets.UTF_8));
        } else if ("/v4/auth/session".equals(r)) {
            String session = UUID.randomUUID().toString();
            m_tokens.put(session, c.m_user);
            c.m_resp.addCookie(new Cookie("JSESSIONID", session));
            send(c, m_mapper.createObjectNode().put("user", c.m_user));
        } else if ("/v4/properties".equals(r)) {
            send(c, new PropertyList(Arrays.asList(RepositoryItemProperty.values())));
        } else if (r.startsWith("/v4/repository")) {
            repository(c, r.substring("/v4/repository".length()));
        } else if (r.startsWith("/v4/jobs")) {
            jobs(c, r.substring("/v4/jobs".length()));
        } else if (r.startsWith("/v4/schedules/")) {
            schedule(c, r.substring("/v4/schedules/".length()));
        } else if (r.startsWith("/v4/trash")) {
            trash(c, r.substring("/v4/trash".length()));
        } else {
            throw new Failure(HttpServletResponse.SC_NOT_FOUND, "No route " + r);
        }
    }

    // customisation profiles: the folders below "profiles" in the repository folder; no sign-in needed

    /** GET "": the profile names (404 if there are none); GET "/contents?profile=..": the profiles as a zip. */
    private void profiles(final Call c, final String rest) throws IOException {
        File folder = new File(Repository.get().getFolder(), "profiles");
        File[] dirs = folder.listFiles(File::isDirectory);
        if (!"GET".equals(c.method()) || (dirs == null) || (dirs.length == 0)) {
            throw new Failure(HttpServletResponse.SC_NOT_FOUND, "No profiles");
        } else if (rest.isEmpty() || "/".equals(rest)) {
            ObjectNode body = m_mapper.createObjectNode();
            ArrayNode names = body.putArray("profiles");
            Arrays.stream(dirs).map(File::getName).sorted().forEach(names::add);
            c.m_resp.setContentType(JSON);
            m_mapper.writeValue(c.m_resp.getOutputStream(), body);
        } else if ("/contents".equals(rest)) {
            String[] names = c.m_req.getParameterValues("profile");
            List<File> chosen = new ArrayList<>();
            for (String name : (names == null) ? new String[0] : names) {
                File dir = new File(folder, name);
                if (name.contains("/") || name.startsWith(".") || !dir.isDirectory()) {
                    throw new Failure(HttpServletResponse.SC_NOT_FOUND, "No profile " + name);
                }
                chosen.add(dir);
            }
            c.m_resp.setContentType("application/zip");
            try (ZipOutputStream out = new ZipOutputStream(c.m_resp.getOutputStream())) {
                for (File dir : chosen) {
                    Archives.zipFolder(dir, dir.getName() + "/", out);
                }
            }
        } else {
            throw new Failure(HttpServletResponse.SC_NOT_FOUND, "No route /v4/profiles" + rest);
        }
    }

    // sign-in

    private String authenticate(final HttpServletRequest req) {
        String auth = req.getHeader("Authorization");
        if ((auth != null) && auth.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)
                .split(":", 2);
            return ((up.length == 2) && Users.check(up[0], up[1])) ? up[0] : null;
        } else if ((auth != null) && auth.startsWith("Bearer ")) {
            String token = auth.substring(7).trim();
            String user = m_tokens.get(token);
            return ((user != null) && !expired(token)) ? user : null;
        }
        if (req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                if ("JSESSIONID".equals(cookie.getName()) && m_tokens.containsKey(cookie.getValue())) {
                    return m_tokens.get(cookie.getValue());
                }
            }
        }
        return null;
    }

    private boolean expired(final String token) {
        try {
            JsonNode claims = m_mapper.readTree(Base64.getUrlDecoder().decode(token.split("\\.")[1]));
            return claims.path("exp").asLong(Long.MAX_VALUE) < Instant.now().getEpochSecond();
        } catch (IOException | RuntimeException e) {
            return true;
        }
    }

    /** Issues an unsigned token with the user's name and groups. */
    private String issue(final String user) {
        long now = Instant.now().getEpochSecond();
        ObjectNode claims = m_mapper.createObjectNode().put("sub", user).put("preferred_username", user)
            .put("iat", now).put("exp", now + TOKEN_LIFETIME).put("jti", UUID.randomUUID().toString());
        ArrayNode groups = claims.putArray("groups");
        Users.groupsOf(user).forEach(groups::add);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String token = enc.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        m_tokens.put(token, user);
        return token;
    }

    private ServerInformation serverInformation(final Call c) throws IOException {
        OAuthAuthenticationInformation oauth = OAuthAuthenticationInformation
            .builder(new URL(c.m_base + "/oauth/authorize"), new URL(c.m_base + "/oauth/token")).build();
        return ServerInformation.builder(new Version(VersionCheckerBean.VERSION)).mountId("server-standin")
            .authTypes(AuthenticationType.Credentials,
                List.of(AuthenticationType.Credentials, AuthenticationType.OAuth))
            .oauthInformation(oauth).build();
    }

    /** Approves at once as the user the "login_hint" names (else the first user) and redirects with a code. */
    private void authorize(final Call c) throws IOException {
        // The client_id, response_type and scope parameters, and any PKCE code_challenge, are
        // ignored here, and redirect_uri is used as given without being matched against a
        // registered client. An OAuth 2.0 authorization server, by contrast, identifies the client
        // and checks its redirect URI before it redirects.
        String redirect = c.param("redirect_uri");
        if (redirect == null) {
            throw new Failure(HttpServletResponse.SC_BAD_REQUEST, "redirect_uri is missing");
        }
        String user = c.param("login_hint");
        if (!Users.exists(user)) {
            user = Users.all().iterator().next();
        }
        String code = UUID.randomUUID().toString();
        m_codes.put(code, user);
        String state = c.param("state");
        c.m_resp.sendRedirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
            + ((state == null) ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
    }

    private void token(final Call c) throws IOException {
        String user;
        // No client authentication is made for either grant. For authorization_code, the
        // redirect_uri and any PKCE code_verifier are not compared with the authorize request, as
        // an OAuth 2.0 token endpoint requires. Only the code decides the user, and remove makes
        // each code usable once.
        if ("authorization_code".equals(c.param("grant_type"))) {
            user = m_codes.remove(String.valueOf(c.param("code")));
        } else if ("refresh_token".equals(c.param("grant_type"))) {
            String refresh = String.valueOf(c.param("refresh_token"));
            user = expired(refresh) ? null : m_tokens.get(refresh);
        } else {
            throw new Failure(HttpServletResponse.SC_BAD_REQUEST, "unsupported grant_type");
        }
        if (user == null) {
            throw new Failure(HttpServletResponse.SC_BAD_REQUEST, "invalid_grant");
        }
        String access = issue(user);
        c.m_resp.setContentType(JSON);
        m_mapper.writeValue(c.m_resp.getOutputStream(), m_mapper.createObjectNode().put("access_token", access)
            .put("id_token", access).put("refresh_token", issue(user)).put("token_type", "Bearer")
            .put("expires_in", TOKEN_LIFETIME));
    }

    // repository

    private String self(final Call c, final String path) {
        StringBuilder sb = new StringBuilder(c.m_base).append("/v4/repository");
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) {
                sb.append('/').append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        return ("/".equals(path)) ? sb.append('/').toString() : sb.toString();
    }

    private static ObjectNode control(final ObjectNode controls, final Relation rel, final String href,
        final String method) {
        ObjectNode ctl = controls.putObject(rel.getName()).put("href", href);
        if (method != null) {
            ctl.put("method", method);
        }
        return ctl;
    }

    private JsonNode time(final long millis) {
        return m_mapper.valueToTree(ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    private ObjectNode item(final Call c, final Repository.Item item, final int depth, final boolean details) {
        Repository repo = Repository.get();
        ObjectNode n = m_mapper.createObjectNode();
        String type;
        switch (item.m_kind) {
            case GROUP:
                type = "WorkflowGroup";
                break;
            case WORKFLOW:
                type = "Workflow";
                break;
            case TEMPLATE:
                type = "WorkflowTemplate";
                break;
            default:
                type = "Data";
        }
        if ((item.m_kind == Repository.Kind.GROUP) && SPACE.matcher(item.m_path).matches()) {
            type = "Space";
            n.put("private", !item.m_perms.m_world.contains(Right.READ));
        }
        n.put("type", type).put("path", item.m_path).put("id", item.m_id).put("owner", item.m_owner)
            .put("author", item.m_editor);
        n.set("createdOn", time(item.m_created));
        n.set("lastUploadedOn", time(item.m_modified));
        if (item.m_kind == Repository.Kind.DATA) {
            n.put("size", repo.blob(item.m_blob).length());
        } else if (item.m_kind != Repository.Kind.GROUP) {
            n.put("hasReport", repo.hasReport(item));
            n.set("lastEditedOn", time(item.m_modified));
        }
        if (details) {
            ObjectNode d = n.putObject("details").put("title", item.name()).put("author", item.m_owner);
            d.putArray("links");
            d.putArray("tags");
        }
        String self = self(c, item.m_path);
        Set<Right> rights = repo.rights(c.m_user, item);
        ObjectNode controls = n.putObject("@controls");
        control(controls, Relation.SELF, self, null);
        if (rights.contains(Right.READ)) {
            control(controls, KnimeRelations.DOWNLOAD, self + ":data", "GET");
        }
        if (rights.contains(Right.WRITE)) {
            control(controls, Relation.EDIT, self, "PUT");
            control(controls, KnimeRelations.UPLOAD, self + ":data", "PUT");
            control(controls, KnimeRelations.SET_PROPERTY, self + ":properties", "PUT");
            if (!"/".equals(item.m_path)) {
                control(controls, KnimeRelations.DELETE, self, "DELETE");
            }
        }
        if (item.m_kind != Repository.Kind.GROUP) {
            control(controls, KnimeRelations.SNAPSHOTS, self + ":snapshots", "GET");
            if (rights.contains(Right.WRITE)) {
                control(controls, KnimeRelations.CREATE_SNAPSHOT, self + ":snapshots", "POST");
            }
        }
        if ((item.m_kind == Repository.Kind.WORKFLOW) && rights.contains(Right.EXECUTE)) {
            control(controls, KnimeRelations.EXECUTION, self + ":jobs", "POST");
        }
        if (item.m_kind == Repository.Kind.GROUP) {
            ArrayNode children = n.putArray("children");
            if (depth != 0) {
                repo.children(c.m_user, item.m_path)
                    .forEach(ch -> children.add(item(c, ch, depth - 1, false)));
            }
        }
        return n;
    }

    private void repository(final Call c, final String rest) throws IOException, PermissionException {
        Repository repo = Repository.get();
        int colon = rest.indexOf(':');
        String path = (colon < 0) ? rest : rest.substring(0, colon);
        String action = (colon < 0) ? "" : rest.substring(colon + 1);
        path = path.startsWith("/*") ? path.substring(1) : Repository.normalize(path);
        String user = c.m_user;
        String method = c.method();
        if (action.isEmpty()) {
            if ("GET".equals(method) && (user != null) && path.equals("/Users/" + user) && (repo.find(path) == null)) {
                repo.createGroup(user, path);
            }
            if ("GET".equals(method)) {
                send(c, item(c, repo.item(user, path), c.flag("deep") ? -1 : 1, "full".equals(c.param("details"))));
            } else if ("PUT".equals(method)) {
                repo.createGroup(user, path);
                JsonNode group = body(c);
                if (group.has("private")) { // a space: private to its owner, or readable by everybody
                    Repository.Perms perms = new Repository.Perms();
                    perms.m_world = group.path("private").asBoolean() ? EnumSet.noneOf(Right.class)
                        : EnumSet.of(Right.READ);
                    repo.setPermissions(user, path, perms, null, false);
                }
                c.m_resp.setStatus(HttpServletResponse.SC_CREATED);
            } else if ("DELETE".equals(method)) {
                repo.delete(user, path, c.flag("permanently"));
                c.m_resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
                throw new Failure(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method + " " + path);
            }
            return;
        }
        if ("data".equals(action)) {
            data(c, path);
        } else if ("move".equals(action) || "copy".equals(action)) {
            repo.copy(user, path, required(c, "to"), "move".equals(action), false, c.flag("keepHistory"));
            c.m_resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else if ("jobs".equals(action)) {
            Repository.Job job = repo.createJob(user, path, null);
            ObjectNode settings = m_mapper.createObjectNode().set("configuration", body(c));
            for (String key : new String[]{"executionContext", "spaceVersion"}) { // recorded, not run (hub)
                if (c.param(key) != null) {
                    settings.put(key, c.param(key));
                }
            }
            job.m_rest = settings.toString();
            repo.changed(job);
            c.m_resp.setStatus(HttpServletResponse.SC_CREATED);
            send(c, job(c, job));
        } else if ("schedules".equals(action)) {
            schedules(c, path);
        } else if (action.startsWith("snapshots")) {
            snapshots(c, path, action.substring("snapshots".length()));
        } else if ("permissions".equals(action)) {
            Repository.Item item = repo.item(user, path);
            if ("PUT".equals(method)) {
                JsonNode p = body(c);
                repo.setPermissions(user, path, perms(p), c.flag("changeOwner")
                    ? p.path("ownerPermission").path("entity").asText(null) : null, c.flag("recursive"));
                c.m_resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
                send(c, permissions(c, item.m_owner, item.m_perms, self(c, item.m_path) + ":permissions"));
            }
        } else if ("properties".equals(action)) {
            properties(c, path);
        } else if (("configuration".equals(action) || "configuration-representation".equals(action))
            && "PUT".equals(method)) {
            repo.setConfiguration(user, path, "configuration-representation".equals(action), body(c).toString());
            c.m_resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else if ("configuration".equals(action) || "configuration-representation".equals(action)) {
            Repository.Item item = repo.item(user, path);
            if (item.m_kind != Repository.Kind.WORKFLOW) {
                throw new Failure(HttpServletResponse.SC_BAD_REQUEST, path + " is not a workflow.");
            }
            String json = "configuration".equals(action) ? item.m_configuration : item.m_representation;
            send(c, (json != null) ? m_mapper.readTree(json) : m_mapper.createObjectNode());
        } else if ("versions".equals(action)) { // of a space: its snapshots, numbered from 1
            Repository.Item space = repo.item(user, path);
            ArrayNode list = m_mapper.createArrayNode();
            synchronized (repo) {
                for (Repository.Snap s : space.m_snapshots) {
                    list.addObject().put("version", list.size()).put("name", s.m_comment)
                        .put("author", s.m_creator).set("createdOn", time(s.m_created));
                }
            }
            send(c, list);
        } else if ("execution-contexts".equals(action)) {
            repo.item(user, path);
            ArrayNode list = m_mapper.createArrayNode();
            list.addObject().put("id", EXECUTION_CONTEXT.toString()).put("name", "Server stand-in")
                .put("description", "Keeps jobs; it executes no workflow.").putArray("defaultForSpaces");
            send(c, list);
        } else if ("openapi".equals(action)) {
            Repository.Item item = repo.item(user, path);
            ObjectNode api = m_mapper.createObjectNode().put("openapi", "3.0.1");
            api.putObject("info").put("title", item.name()).put("version", VersionCheckerBean.VERSION);
            api.putObject("paths").putObject("/v4/repository" + item.m_path + ":execution").putObject("post")
                .put("summary", "Executes the workflow " + item.m_path);
            send(c, api);
        } else {
            throw new Failure(HttpServletResponse.SC_NOT_FOUND, "No route :" + action);
        }
    }

    private static String required(final Call c, final String name) throws Failure {
        String v = c.param(name);
        if ((v == null) || v.isEmpty()) {
            throw new Failure(HttpServletResponse.SC_BAD_REQUEST, "The query parameter " + name + " is missing.");
        }
        return v;
    }

    private JsonNode body(final Call c) throws IOException {
        try (InputStream in = c.m_req.getInputStream()) {
            byte[] bytes = in.readAllBytes();
            return (bytes.length == 0) ? m_mapper.createObjectNode() : m_mapper.readTree(bytes);
        }
    }

    private void data(final Call c, final String path) throws IOException, PermissionException {
        Repository repo = Repository.get();
        if ("PUT".equals(c.method())) {
            File tmp = repo.newUploadFile();
            try {
                try (InputStream in = c.m_req.getInputStream()) {
                    Files.copy(in, tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                String type = String.valueOf(c.m_req.getContentType());
                if (type.startsWith(KnimeServerConstants.MEDIA_TYPE_KNIME_WORKFLOW_GROUP)) {
                    Archives.storeGroup(c.m_user, path, tmp);
                } else if (type.startsWith(KnimeServerConstants.MEDIA_TYPE_KNIME_WORKFLOW)) {
                    repo.store(c.m_user, path, Archives.kindOf(tmp), tmp);
                } else {
                    repo.store(c.m_user, path, Repository.Kind.DATA, tmp);
                }
            } finally {
                tmp.delete();
            }
            c.m_resp.setStatus(HttpServletResponse.SC_CREATED);
            return;
        }
        Repository.Item item = repo.find(path);
        File file;
        long modified;
        if (item != null) {
            if (item.m_kind == Repository.Kind.GROUP) {
                repo.item(c.m_user, path);
                c.m_resp.setContentType(KnimeServerConstants.MEDIA_TYPE_KNIME_WORKFLOW_GROUP);
                try (OutputStream out = c.m_resp.getOutputStream()) {
                    Archives.zipGroup(c.m_user, item, out);
                }
                return;
            }
            file = repo.content(c.m_user, item);
            modified = item.m_modified;
        } else {
            String parent = Repository.parent(path);
            Repository.Item owner = repo.item(c.m_user, (parent == null) ? "/" : parent);
            Repository.Snap snap = repo.snapshot(owner, path.substring(path.lastIndexOf('/') + 1));
            file = repo.blob(snap.m_blob);
            modified = snap.m_created;
            item = owner;
        }
        long since = c.m_req.getDateHeader("If-Modified-Since");
        if ((since >= 0) && (modified / 1000 <= since / 1000)) {
            c.m_resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        c.m_resp.setContentType((item.m_kind == Repository.Kind.DATA) ? "application/octet-stream"
            : KnimeServerConstants.MEDIA_TYPE_KNIME_WORKFLOW);
        c.m_resp.setContentLengthLong(file.length());
        c.m_resp.setDateHeader("Last-Modified", modified);
        try (OutputStream out = c.m_resp.getOutputStream()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void snapshots(final Call c, final String path, final String rest) throws IOException,
        PermissionException {
        Repository repo = Repository.get();
        Repository.Item item = repo.item(c.m_user, path);
        if (rest.isEmpty() && "POST".equals(c.method())) {
            String comment;
            try (InputStream in = c.m_req.getInputStream()) {
                comment = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            c.m_resp.setStatus(HttpServletResponse.SC_CREATED);
            send(c, snapshot(c, item, repo.createSnapshot(c.m_user, path, comment)));
        } else if (rest.isEmpty()) {
            ArrayNode list = m_mapper.createArrayNode();
            synchronized (repo) { // the repository changes them under its lock
                item.m_snapshots.forEach(s -> list.add(snapshot(c, item, s)));
            }
            send(c, list);
        } else if (rest.endsWith(":restore")) {
            repo.restoreSnapshot(c.m_user, path, rest.substring(1, rest.length() - ":restore".length()));
            c.m_resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else if ("DELETE".equals(c.method())) {
            repo.deleteSnapshot(c.m_user, path, rest.substring(1));
            c.m_resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            send(c, snapshot(c, item, repo.snapshot(item, rest.substring(1))));
        }
    }

    private ObjectNode snapshot(final Call c, final Repository.Item item, final Repository.Snap s) {
        ObjectNode n = m_mapper.createObjectNode().put("path", item.m_path + "/" + s.m_id);
        n.set("date", time(s.m_created));
        String self = self(c, item.m_path) + ":snapshots/" + s.m_id;
        Set<Right> rights = Repository.get().rights(c.m_user, item);
        ObjectNode controls = n.putObject("@controls");
        control(controls, Relation.SELF, self, null);
        if (rights.contains(Right.READ)) {
            control(controls, KnimeRelations.DOWNLOAD, self(c, item.m_path + "/" + s.m_id) + ":data", "GET");
        }
        if (rights.contains(Right.WRITE)) {
            control(controls, KnimeRelations.DELETE, self, "DELETE");
        }
        return n.put("creator", s.m_creator).put("comment", s.m_comment);
    }

    private ObjectNode permissions(final Call c, final String owner, final Repository.Perms perms,
        final String self) {
        ObjectNode n = m_mapper.createObjectNode().put("inheritPermissions", perms.m_inherit);
        n.set("ownerPermission", permission(owner, perms.m_owner));
        n.set("worldPermission", permission("", perms.m_world));
        ArrayNode groups = n.putArray("groupPermissions");
        perms.m_groups.forEach((k, v) -> groups.add(permission(k, v)));
        ArrayNode users = n.putArray("userPermissions");
        perms.m_users.forEach((k, v) -> users.add(permission(k, v)));
        if (c.m_user.equals(owner) || Users.isAdmin(c.m_user)) {
            control(n.putObject("@controls"), KnimeRelations.CHANGE_PERMISSIONS, self, "PUT");
        }
        return n;
    }

    private ObjectNode permission(final String entity, final Set<Right> rights) {
        ObjectNode n = m_mapper.createObjectNode().put("entity", entity);
        ArrayNode r = n.putArray("rights");
        rights.forEach(x -> r.add(x.name()));
        return n;
    }

    private static Set<Right> rights(final JsonNode permission) {
        Set<Right> r = EnumSet.noneOf(Right.class);
        permission.path("rights").forEach(x -> r.add(Right.valueOf(x.asText())));
        return r;
    }

    private static Repository.Perms perms(final JsonNode p) {
        Repository.Perms perms = new Repository.Perms();
        perms.m_inherit = p.path("inheritPermissions").asBoolean();
        perms.m_owner = rights(p.path("ownerPermission"));
        perms.m_world = rights(p.path("worldPermission"));
        p.path("groupPermissions").forEach(g -> perms.m_groups.put(g.path("entity").asText(), rights(g)));
        p.path("userPermissions").forEach(u -> perms.m_users.put(u.path("entity").asText(), rights(u)));
        return perms;
    }

    private void properties(final Call c, final String path) throws IOException, PermissionException {
        Repository repo = Repository.get();
        if ("PUT".equals(c.method())) {
            Map<String, String> values = new java.util.TreeMap<>();
            // null resets a property to its default
            body(c).fields().forEachRemaining(e -> values.put(e.getKey(),
                e.getValue().isNull() ? null : e.getValue().asText()));
            for (String key : values.keySet()) {
                if (RepositoryItemProperty.getPropertyForName(key).map(p -> (values.get(key) != null)
                    && !RepositoryItemProperty.isValidProperty(p, values.get(key))).orElse(true)) {
                    throw new Failure(HttpServletResponse.SC_BAD_REQUEST,
                        "Unknown property or invalid value: " + key + "=" + values.get(key));
                }
            }
            repo.setProperties(c.m_user, path, values);
            c.m_resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            ObjectNode n = m_mapper.createObjectNode();
            repo.item(c.m_user, path).m_properties.forEach(n::put);
            send(c, n);
        }
    }

    // jobs and schedules

    private ObjectNode job(final Call c, final Repository.Job j) throws IOException {
        ObjectNode n = (j.m_rest == null) ? m_mapper.createObjectNode() : (ObjectNode)m_mapper.readTree(j.m_rest);
        n.remove("configuration");
        Repository.Item wf = Repository.get().find(j.m_workflow);
        n.put("id", j.m_id).put("name", j.m_name).put("workflow", j.m_workflow).put("owner", j.m_owner)
            .put("state", j.m_state).put("outDated", (wf == null) || (wf.m_modified > j.m_created))
            .put("discardAfterSuccessfulExec", j.m_discardSuccess).put("discardAfterFailedExec", j.m_discardFailure);
        if (wf != null) {
            n.put("workflowId", wf.m_id);
        }
        String self = c.m_base + "/v4/jobs/" + j.m_id;
        ObjectNode controls = n.putObject("@controls");
        control(controls, Relation.SELF, self, null);
        control(controls, KnimeRelations.DELETE, self, "DELETE");
        return n;
    }

    private void jobs(final Call c, final String rest) throws IOException, PermissionException {
        Repository repo = Repository.get();
        if (rest.isEmpty() || "/".equals(rest)) {
            ArrayNode list = m_mapper.createArrayNode();
            for (Repository.Job j : repo.jobs(c.m_user)) {
                list.add(job(c, j));
            }
            send(c, list);
            return;
        }
        String[] parts = rest.substring(1).split(":", 2);
        Repository.Job j = repo.job(c.m_user, parts[0]);
        String action = (parts.length > 1) ? parts[1] : "";
        if (action.isEmpty() && "DELETE".equals(c.method())) {
            repo.deleteJob(c.m_user, j.m_id);
        } else if (action.isEmpty() && "PUT".equals(c.method()) || "execute".equals(action)) {
            JsonNode body = body(c);
            if (body.size() > 0) {
                ObjectNode stored = (j.m_rest == null) ? m_mapper.createObjectNode()
                    : (ObjectNode)m_mapper.readTree(j.m_rest);
                body.fields().forEachRemaining(e -> stored.set(e.getKey(), e.getValue()));
                j.m_rest = stored.toString();
                j.m_name = body.path("name").asText(j.m_name);
                j.m_state = WorkflowState.valueOf(body.path("state").asText(j.m_state)).name();
                j.m_discardSuccess = body.path("discardAfterSuccessfulExec").asBoolean(j.m_discardSuccess);
                j.m_discardFailure = body.path("discardAfterFailedExec").asBoolean(j.m_discardFailure);
            }
            if ("execute".equals(action)) {
                j.m_state = WorkflowState.EXECUTING.name();
            }
            repo.changed(j);
        } else if ("reset".equals(action)) {
            j.m_state = WorkflowState.IDLE.name();
            repo.changed(j);
        } else if ("cancel".equals(action)) {
            j.m_state = WorkflowState.EXECUTION_CANCELLED.name();
            repo.changed(j);
        } else if ("save".equals(action)) {
            repo.saveJob(c.m_user, j, required(c, "path"));
        } else if (action.isEmpty()) {
            send(c, job(c, j));
            return;
        } else {
            throw new Failure(HttpServletResponse.SC_NOT_FOUND, "No route :" + action);
        }
        c.m_resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    private ObjectNode schedule(final Call c, final Repository.Schedule s) throws IOException {
        ObjectNode n = (s.m_rest == null) ? m_mapper.createObjectNode() : (ObjectNode)m_mapper.readTree(s.m_rest);
        String self = c.m_base + "/v4/schedules/" + s.m_id;
        ObjectNode controls = n.putObject("@controls");
        control(controls, Relation.SELF, self, null);
        if (c.m_user.equals(s.m_owner) || Users.isAdmin(c.m_user)) { // who may replace or delete it
            control(controls, Relation.EDIT, self, "PUT");
            control(controls, KnimeRelations.DELETE, self, "DELETE");
        }
        return n.put("id", s.m_id).put("user", s.m_owner).put("targetName", s.m_name);
    }

    private Repository.Schedule newSchedule(final Call c, final String workflow, final String id,
        final JsonNode body) throws IOException, PermissionException {
        synchronized (Repository.get()) { // listed only once filled
            Repository.Schedule s = Repository.get().schedule(c.m_user, workflow, id);
            s.m_name = body.path("targetName").asText(Repository.get().item(c.m_user, workflow).name());
            s.m_rest = body.toString();
            Repository.get().changed(s);
            return s;
        }
    }

    private void schedules(final Call c, final String workflow) throws IOException, PermissionException {
        Repository repo = Repository.get();
        Repository.Item wf = repo.item(c.m_user, workflow);
        if ("POST".equals(c.method())) {
            c.m_resp.setStatus(HttpServletResponse.SC_CREATED);
            send(c, schedule(c, newSchedule(c, wf.m_path, null, body(c))));
            return;
        }
        ArrayNode list = m_mapper.createArrayNode();
        for (Repository.Schedule s : repo.schedules(c.m_user)) {
            if (s.m_workflow.equals(wf.m_path)) {
                list.add(schedule(c, s));
            }
        }
        send(c, list);
    }

    /** PUT replaces a schedule by one with a new ID. */
    private void schedule(final Call c, final String rest) throws IOException, PermissionException {
        Repository repo = Repository.get();
        String[] parts = rest.split(":", 2);
        Repository.Schedule s = repo.schedule(c.m_user, parts[0]);
        if (parts.length > 1 && "permissions".equals(parts[1])) {
            if ("PUT".equals(c.method())) {
                if (!c.m_user.equals(s.m_owner) && !Users.isAdmin(c.m_user)) {
                    throw new PermissionException("Only the owner may change the permissions of " + s.m_id + ".");
                }
                JsonNode p = body(c);
                s.m_perms = perms(p);
                if (c.flag("changeOwner")) {
                    s.m_owner = p.path("ownerPermission").path("entity").asText(s.m_owner);
                }
                repo.changed(s);
                c.m_resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
                send(c, permissions(c, s.m_owner, s.m_perms, c.m_base + "/v4/schedules/" + s.m_id + ":permissions"));
            }
        } else if ("DELETE".equals(c.method())) {
            repo.deleteSchedule(c.m_user, s.m_id);
            c.m_resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else if ("PUT".equals(c.method())) {
            Repository.Schedule n = newSchedule(c, s.m_workflow, null, body(c));
            repo.deleteSchedule(c.m_user, s.m_id);
            send(c, schedule(c, n));
        } else {
            send(c, schedule(c, s));
        }
    }

    // recycle bin

    private ObjectNode trashEntry(final Repository.Trash t) {
        String group = Repository.parent(t.m_path);
        ObjectNode n = m_mapper.createObjectNode().put("id", t.m_id)
            .put("originalPath", "/".equals(group) ? "" : group).put("user", t.m_user)
            .put("deletionDate", ZonedDateTime.ofInstant(Instant.ofEpochMilli(t.m_deleted), ZoneOffset.UTC).toString());
        ArrayNode items = n.putArray("items");
        for (Repository.Item i : t.m_items) {
            String type = (i.m_kind == Repository.Kind.GROUP) ? "WorkflowGroup"
                : (i.m_kind == Repository.Kind.WORKFLOW) ? "Workflow"
                    : (i.m_kind == Repository.Kind.TEMPLATE) ? "WorkflowTemplate" : "Data";
            items.addObject().put("path", i.m_path).put("type", type).put("owner", i.m_owner);
        }
        return n;
    }

    private void trash(final Call c, final String rest) throws IOException, PermissionException {
        Repository repo = Repository.get();
        if (rest.isEmpty() || "/".equals(rest)) {
            ArrayNode list = m_mapper.createArrayNode();
            repo.trash(c.m_user).forEach(t -> list.add(trashEntry(t)));
            send(c, list);
            return;
        }
        String[] parts = rest.substring(1).split(":", 2);
        if ((parts.length > 1) && "restore".equals(parts[1])) {
            repo.restoreTrash(c.m_user, parts[0], c.param("path"));
            c.m_resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else if ("DELETE".equals(c.method())) {
            repo.deleteTrash(c.m_user, parts[0]);
            c.m_resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            send(c, trashEntry(repo.trashEntry(c.m_user, parts[0])));
        }
    }
}
