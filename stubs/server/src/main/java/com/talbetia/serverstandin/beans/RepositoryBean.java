// Stand-in for the workflow server: its repository bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;
import com.talbetia.serverstandin.Repository;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** Lists the repository and changes its items. */
@Stateless
@Remote(Server2RepositoryBeanRemote.class)
public class RepositoryBean extends BeanSupport implements Server2RepositoryBeanRemote {

    private static final ObjectMapper MAPPER = ObjectMapperUtil.getInstance().getObjectMapper();

    @Override
    public long getRepositoryVersion() throws IOException {
        return repo().version();
    }

    static ServerItemType typeOf(final Repository.Kind kind) {
        switch (kind) {
            case GROUP:
                return ServerItemType.WorkflowGroup;
            case WORKFLOW:
                return ServerItemType.Workflow;
            case TEMPLATE:
                return ServerItemType.WorkflowTemplate;
            default:
                return ServerItemType.Data;
        }
    }

    @Override
    public List<RepositoryEntry> getRepository() throws IOException {
        String user = user();
        Repository repo = repo();
        List<RepositoryEntry> result = new ArrayList<>();
        for (Repository.Item item : repo.all(user)) {
            Set<Right> rights = repo.rights(user, item);
            RepositoryEntry e = new RepositoryEntry(item.m_path, typeOf(item.m_kind), item.m_owner, rights);
            e.setLastModified(item.m_modified);
            e.setLength((item.m_blob == null) ? 0 : repo.blob(item.m_blob).length());
            e.setReport(repo.hasReport(item));
            result.add(e);
            for (Repository.Snap s : item.m_snapshots) {
                RepositoryEntry se = new RepositoryEntry(item.m_path + "/" + s.m_id, ServerItemType.Snapshot,
                    s.m_creator, EnumSet.of(Right.READ));
                se.setLastModified(s.m_created);
                se.setComment(s.m_comment);
                se.setLength(repo.blob(s.m_blob).length());
                result.add(se);
            }
        }
        for (Repository.Job j : repo.jobs(user)) {
            RepositoryEntry e = new RepositoryEntry(j.m_workflow + "/" + j.m_name, ServerItemType.ExecFlow,
                j.m_owner, EnumSet.allOf(Right.class));
            e.setId(UUID.fromString(j.m_id));
            e.setState(WorkflowState.valueOf(j.m_state));
            e.setLastModified(j.m_activity);
            Repository.Item wf = repo.find(j.m_workflow);
            e.setOutDated((wf == null) || (wf.m_modified > j.m_created));
            JsonNode messages = (j.m_rest == null) ? null : MAPPER.readTree(j.m_rest).path("nodeMessages");
            if ((messages != null) && messages.isArray()) { // as an executor reported them
                e.setNodeMessages(Arrays.asList(MAPPER.treeToValue(messages, NodeMsg[].class)));
            }
            result.add(e);
        }
        for (Repository.Schedule s : repo.schedules(user)) {
            RepositoryEntry e = new RepositoryEntry(s.m_workflow + "/" + s.m_name, ServerItemType.ScheduledExecFlow,
                s.m_owner, s.m_owner.equals(user) ? EnumSet.allOf(Right.class) : EnumSet.of(Right.READ));
            e.setId(UUID.fromString(s.m_id));
            e.setExecutionInfo(SchedulerBean.executionInfo(s));
            result.add(e);
        }
        return result;
    }

    @Override
    public void createWorkflowGroup(final String path) throws IOException, PermissionException {
        repo().createGroup(user(), path);
    }

    @Override
    public void delete(final String path, final boolean permanently) throws IOException, PermissionException {
        repo().delete(user(), path, permanently);
    }

    @Override
    public void move(final String source, final String destination, final boolean overwrite) throws IOException,
        PermissionException {
        repo().copy(user(), source, destination, true, overwrite, true);
    }

    @Override
    public void copy(final String source, final String destination, final boolean overwrite,
        final boolean skipNoReads) throws IOException, PermissionException {
        repo().copy(user(), source, destination, false, overwrite, false);
    }

    @Override
    public WorkflowPermission getPermissions(final String path) throws IOException, PermissionException {
        Repository.Item item = repo().item(user(), path);
        return toPermission(item.m_owner, item.m_perms);
    }

    @Override
    public void setPermissions(final String path, final WorkflowPermission permission, final boolean recursive)
        throws IOException, PermissionException {
        repo().setPermissions(user(), path, toPerms(permission), permission.getOwnerName(), recursive);
    }

    @Override
    public ServerItemMetaData getMetaInfo(final String path) throws IOException, PermissionException {
        Repository.Item item = repo().item(user(), path);
        return new ServerItemMetaData(item.m_owner, "", time(item.m_created),
            time(item.m_modified), time(item.m_modified));
    }

    static ZonedDateTime time(final long millis) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }
}
