// Stand-in for the workflow server: its scheduling bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByDayJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByHourJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByMinuteJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatingJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.ScheduleFilter;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule.DelayType;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;
import com.talbetia.serverstandin.Repository;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.knime.core.node.dialog.ExternalNodeData;

/**
 * Keeps the scheduled executions of workflows (the stand-in starts no jobs from them) in the one form the REST routes
 * keep them in too (a scheduled job's JSON); only its name, schedule, reset and discard settings pass between the two.
 * The workflow variables, credentials, input parameters, notification settings and actions it is given are kept with
 * the schedule as given and answered from there.
 */
@Stateless
@Remote(SchedulerBeanRemote.class)
public class SchedulerBean extends BeanSupport implements SchedulerBeanRemote {

    @Override
    public Collection<ScheduledItem> getScheduledItems(final String workflowPath) throws IOException,
        PermissionException {
        String user = user();
        Repository.Item wf = repo().item(user, workflowPath);
        List<ScheduledItem> result = new ArrayList<>();
        for (Repository.Schedule s : repo().schedules(user)) {
            if (s.m_workflow.equals(wf.m_path)) {
                result.add(new ScheduledItem(s.m_workflow + "/" + s.m_name, s.m_owner, executionInfo(s)));
            }
        }
        return result;
    }

    @Override
    public void scheduleExecution(final UUID scheduleID, final String workflowPath, final JobSchedule schedule,
        final List<WorkflowVariable> flowVariables, final Map<String, WorkflowCredentials> credentials,
        final boolean reset, final boolean discardAfterExec, final String name, final NotificationSettings settings,
        final Map<String, ExternalNodeData> inputParameters, final Collection<Action> actions) throws IOException,
        PermissionException {
        com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule.JobScheduleBuilder b =
            com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule.builder()
                .startTime(schedule.getStart()).disabled(schedule.isDisabled());
        if (schedule instanceof RepeatingJobSchedule) {
            RepeatingJobSchedule r = (RepeatingJobSchedule)schedule;
            ScheduleFilter f = r.getFilter();
            b.endTime(r.getEnd().orElse(null)).skipIfPreviousJobStillRunning(r.skipIfPreviousJobStillRunning())
                .filter((f == null) ? new com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduleFilter(null,
                    null, null, null) : new com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduleFilter(
                        f.getTimes(), f.getDaysOfWeekAsSet(), f.getMonthsAsSet(), f.getDaysOfMonthAsSet()));
            if (r instanceof RepeatByDayJobSchedule) {
                b.delay((long)((RepeatByDayJobSchedule)r).getDelay().getDays()).delayType(DelayType.DAYS);
            } else if (r instanceof RepeatByHourJobSchedule) {
                b.delay(((RepeatByHourJobSchedule)r).getDelay().toHours()).delayType(DelayType.HOURS);
            } else {
                b.delay(((RepeatByMinuteJobSchedule)r).getDelay().toMinutes()).delayType(DelayType.MINUTES);
            }
        }
        String json = ObjectMapperUtil.getInstance().getObjectMapper().writeValueAsString(ScheduledJobInfo.builder()
            .targetName(name).schedule(b.build()).reset(reset).discardAfterSuccessfulExec(discardAfterExec)
            .discardAfterFailedExec(discardAfterExec).build());
        synchronized (repo()) { // listed only once filled
            Repository.Schedule s = repo().schedule(user(), workflowPath, scheduleID.toString());
            s.m_name = name;
            s.m_rest = json;
            s.m_ejb = serialize(new ExecutionInfo(name, schedule, reset, discardAfterExec, discardAfterExec,
                flowVariables, credentials, inputParameters, settings, actions));
            repo().changed(s);
        }
    }

    /**
     * @param s a schedule as the REST routes keep it
     * @return it as the EJB beans give it
     * @throws IOException if its JSON cannot be read
     */
    static ExecutionInfo executionInfo(final Repository.Schedule s) throws IOException {
        ScheduledJobInfo info =
            ObjectMapperUtil.getInstance().getObjectMapper().readValue(s.m_rest, ScheduledJobInfo.class);
        com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule r = info.getSchedule();
        com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduleFilter f = r.getFilter();
        JobSchedule schedule;
        if (f == null) {
            schedule = new JobSchedule(r.getStartTime());
        } else {
            // an empty set restricts nothing
            ScheduleFilter filter = ScheduleFilter.of(f.getTimes().isEmpty() ? null : f.getTimes(),
                f.getDaysOfWeek().isEmpty() ? EnumSet.allOf(DayOfWeek.class) : f.getDaysOfWeek(),
                f.getDays().isEmpty() ? IntStream.rangeClosed(1, 31).boxed().collect(Collectors.toList())
                    : f.getDays(), f.getMonths().isEmpty() ? EnumSet.allOf(Month.class) : f.getMonths());
            if (r.getDelayType() == DelayType.DAYS) {
                schedule = new RepeatByDayJobSchedule(r.getStartTime(), r.getEndTime(), filter,
                    r.isSkipIfPreviousJobStillRunning(), r.getDelay());
            } else if (r.getDelayType() == DelayType.HOURS) {
                schedule = new RepeatByHourJobSchedule(r.getStartTime(), r.getEndTime(), filter,
                    r.isSkipIfPreviousJobStillRunning(), r.getDelay());
            } else {
                schedule = new RepeatByMinuteJobSchedule(r.getStartTime(), r.getEndTime(), filter,
                    r.isSkipIfPreviousJobStillRunning(), r.getDelay());
            }
        }
        schedule.setDisabled(r.isDisabled());
        ExecutionInfo given = (ExecutionInfo)deserialize(s.m_ejb); // null where made over REST
        return (given == null) ? new ExecutionInfo(s.m_name, schedule, info.isReset(),
            info.isDiscardAfterSuccessfulExec(), info.isDiscardAfterFailedExec(), null, null, null, null, List.of())
            : new ExecutionInfo(s.m_name, schedule, info.isReset(), info.isDiscardAfterSuccessfulExec(),
                info.isDiscardAfterFailedExec(), given.getFlowVar(), given.getCredentials(),
                given.getInputParameters(), given.getNotificationSettings(), given.getActions().orElse(List.of()));
    }

    @Override
    public void deleteSchedule(final UUID scheduleID) throws IOException, PermissionException {
        repo().deleteSchedule(user(), scheduleID.toString());
    }
}
