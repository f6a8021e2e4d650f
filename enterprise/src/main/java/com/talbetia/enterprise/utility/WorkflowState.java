package com.talbetia.enterprise.utility;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

/**
 * Representation of the workflow state. Please do <b>not</b> rename enum values as they might be used in configuration
 * files or in the API.
 */
public enum WorkflowState {
        /** An executing workflow. */
        EXECUTING,
        /** Execution complete (nodes run fine). */
        EXECUTED,
        /** Workflow wasn't executed, but has statically "good" state (i.e. configuration suceeds), not reset on load. */
        CONFIGURED,
        /** The job is not executing but can be executed. */
        IDLE,
        /** In repeating... mode. */
        REPEATING,
        /** Job wasn't configured (i.e. it just loaded). */
        @JsonEnumDefaultValue UNDEFINED,
        /** Discarded jobs. */
        DISCARDED,
        /** There was a load error. */
        LOAD_ERROR,
        /** Workflow execution failed. */
        EXECUTION_FAILED,
        /** Workflow execution was cancelled. */
        EXECUTION_CANCELLED,
        /**
         * Workflow execution succeeded and some user interaction is now required (e.g., wizard or "data app" views with
         * user-interaction-required nodes).
         */
        EXECUTION_FINISHED,
        /**
         * The job is not executed and requires user interaction (e.g., wizard or user-interaction-required nodes). The
         * '''not executed''' is important here. See {@link #EXECUTION_FINISHED} for the state of an already finished
         * job.
         */
        INTERACTION_REQUIRED,
        /**
         * Workflow execution failed and some (inconsistent) content is available in the job folder.
         */
        EXECUTION_FAILED_WITH_CONTENT,
        /**
         * Job is not yet loaded, currently loading.
         */
        LOADING,
        /**
         * Job can't be executed, e.g. because of a different AP version than the current one.
         */
        NOT_EXECUTABLE,
        /** The job has vanished on WebPortal request. */
        VANISHED;
}
