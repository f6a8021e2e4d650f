package com.talbetia.enterprise.utility;

import java.util.regex.Pattern;

import org.knime.core.util.Version;

/**
 * Constants, e.g. names of files, etc. pp, used by the KNIME Server.
 */
public final class KnimeServerConstants {
    /**
     * Holds only constants and is never instantiated. File, directory and property names here are
     * read by other components, so changing a value changes what those components look for.
     */
    private KnimeServerConstants() {
    }

    /**
     * Provides the possible authentication methods for authenticating users of the KNIME Client.
     */
    public enum AuthenticationType {

        /** Authentication with OAuth. */
        OAuth,
        /** Authentication with username and password. */
        Credentials;
    }

    /**
     * The key for the REST message type used to distinguish between different types of messages.
     */
    public static final String MESSAGE_TYPE = "messageType";

    /** The name of the workflow.knime file. */
    public static final String KNIME_WORKFLOW_FILE = "workflow.knime";

    /** The name of the template.knime file. */
    public static final String TEMPLATE_FILE = "template.knime";

    /** The name of the report definition file. */
    @Deprecated
    public static final String KNIME_REPORT_FILE = "default_report.rptdesign";

    /** The name of the node config file. */
    public static final String KNIME_NODE_FILE = "node.xml";

    /** The name of the node settings file. */
    public static final String KNIME_NODE_SETTINGS = "settings.xml";

    /** The name of Eclipse preference files. */
    public static final String PREFERENCE_FILENAME = "preferences.epf";

    /** The name of the workflow execution ini file. */
    public static final String WORKFLOW_INIFILE = "flow_exec.ini";

    /** The name of the knime.ini file. */
    public static final String KNIME_INIFILE = "knime.ini";

    /**
     * The name of the server configuration file.
     */
    public static final String SERVER_CONFIG_FILE = "knime-server.config";

    /**
     * The name of the file indicating that a job must be cancelled.
     */
    public static final String CANCEL_FILENAME = ".cancel";

    /**
     * Key of a system property containing the repository root.
     */
    public static final String SYSPROPERTY_WORKFLOW_REPOSITORY_ROOT = "com.talbetia.server.repository_path";

    /**
     * Key of a system property containing the list of users that are server admins.
     */
    public static final String SYSPROPERTY_KNIME_ADMIN_USERS = "com.talbetia.server.server_admin_users";

    /**
     * Key of a system property containing the list of groups that are server admins.
     */
    public static final String SYSPROPERTY_KNIME_ADMIN_GROUP = "com.talbetia.server.server_admin_group";

    /**
     * Key of a system property containing the list of users for workflow authentication.
     */
    public static final String SYSPROPERTY_KNIME_WORKFLOW_AUTHENTICATION_USERS =
        "com.talbetia.server.workflow_authentication_users";

    /**
     * Key of a system property containing the list of groups for workflow authentication.
     */
    public static final String SYSPROPERTY_KNIME_WORKFLOW_AUTHENTICATION_GROUPS =
        "com.talbetia.server.workflow_authentication_groups";

    /**
     * Key of a system property defining the sudo command of the executor.
     */
    public static final String SYSPROPERTY_SUDO_CMD = "com.talbetia.server.executor.sudo_cmd";

    /**
     * If true, the client is supposed to wait for cache updates.
     */
    public static final String CLIENT_FSCACHE_FOREGROUND_UPDATE = "com.talbetia.enterprise.client.filesystem.waitForCacheUpdate";

    /**
     * Key of a system property containing the start port of the executor.
     */
    public static final String SYSPROPERTY_KNIME_RMI_PORT = "com.talbetia.server.executor.start_port";

    /**
     * Key of a system property containing the default mount id.
     */
    public static final String SYSPROPERTY_DEFAULT_MOUNT_ID = "com.talbetia.server.default_mount_id";

    /**
     * Key of a system property that hides the version in the webportal.
     */
    public static final String SYSPROPERTY_HIDE_VERSION = "com.talbetia.server.webportal.hide_version";

    /**
     * Key of a system property which states whether team spaces should not be mounted by the executor.
     */
    public static final String SYSPROPERTY_NO_RMI_TEAMSPACE_MOUNT = "com.talbetia.server.executor.skip_teamspace_mount";

    /**
     * Key of a system property to disable the usage of a vm file lock.
     */
    public static final String SYSPROPERTY_DISABLE_VM_FILE_LOCK = "knime.disable.vmfilelock";

    /**
     * Key of a system property which sets the max number of executor instances.
     */
    public static final String SYSPROPERTY_KNIME_RMI_MAX_INSTANCES = "com.talbetia.server.executor.max_instances";

    /**
     * Key of a system property which sets the maximum time a job is kept in memory.
     */
    public static final String SYSPROPERTY_MAX_JOB_MEMTIME = "com.talbetia.server.job.max_time_in_memory";

    /**
     * Key of a system property which sets the maximum lifetime of a job.
     */
    public static final String SYSPROPERTY_MAX_JOB_LIFETIME = "com.talbetia.server.job.max_lifetime";

    /**
     * Key of a system property which sets the maximum lifetime of an executor.
     */
    public static final String SYSPROPERTY_MAX_EXECUTOR_LIFETIME = "com.talbetia.server.executor.max_lifetime";

    /**
     * Defines a fixed WSDL for the ODA interface.
     */
    public static final String SYSPROPERTY_KNIME_ODA_WSDL = "com.talbetia.server.oda_wsdl";

    /**
     * Defines the page URL for the KNIME Sketcher.
     */
    public static final String SYSPROPERTY_SKETCHER_PAGE = "com.talbetia.server.webportal.sketcher_page";

    /**
     * Defines the size of the KNIME Sketcher.
     */
    public static final String SYSPROPERTY_SKETCHER_SIZE = "com.talbetia.server.webportal.sketcher_size";

    /**
     * Defines the Webportal page title label
     */
    public static final String SYSPROPERTY_TITLE_LABEL = "com.talbetia.server.webportal.title_label";

    /**
     * Defines if the report preview should be disabled.
     */
    public static final String SYSPROPERTY_DISABLE_REPORT_PREVIEW = "com.talbetia.server.webportal.disable_report_preview";

    /**
     * Defines the folder of a custom WebPortal theme.
     */
    public static final String SYSPROPERTY_WEBPORTAL2_THEME_FOLDER = "com.talbetia.server.webportal2.theme_folder";

    /**
     * Defines if the X-Frame-Options of the WebPortal should be restricted.
     */
    public static final String SYSPROPERTY_RESTRICT_X_FRAME_OPTIONS = "com.talbetia.server.webportal.restrict_x_frame_options";

    /**
     * If true, disables the warning messages shown by the WebPortal.
     */
    public static final String SYSPROPERTY_DISABLE_WARNING_MESSAGES = "com.talbetia.server.webportal.disable_warning_messages";

    /**
     * Defines the available report formats.
     */
    public static final String SYSPROPERTY_REPORT_FORMATS = "com.talbetia.server.report_formats";

    /**
     * If true, metanode links will be updated when a workflow is loaded by the executor.
     */
    public static final String SYSPROPERTY_UPDATE_METANODE_LINKS_ON_LOAD = "com.talbetia.server.executor.update_metanodelinks_on_load";

    /**
     * Timeout on the gateway's client side.
     */
    @Deprecated
    public static final int GATEWAY_CLIENT_TIMEOUT = 20000;

    /**
     * Timeout on the gateway's server side.
     */
    @Deprecated
    public static final int GATEWAY_SERVER_TIMEOUT = 20000;

    /**
     * Default receive timeout.
     */
    public static final int DEFAULT_RECEIVE_TIMEOUT = 0;

    /**
     * The directory containing images embedded into reports.
     */
    public static final String REPORT_IMAGES_DIR = "report/images";

    /**
     * The URL scheme for the knime file system.
     */
    public static final String KNIMEFS_SCHEME = "knimefs";

    /**
     * Characters which are not allowed in filenames.
     */
    public static final String ILLEGAL_FILENAME_CHARS = "*?#:\"<>|\\";

    /**
     * Directory name where metadata is stored in a workflow group.
     */
    public static final String METAINFO_DIR = ".metainfo";

    /**
     * File name where general metadata is stored in a workflow group.
     */
    public static final String METAINFO_FILE = "workflowset.meta";

    /**
     * File name where the workflow repository version is stored.
     */
    public static final String VERSION_FILE = "repositoryVersion";

    /**
     * Permissions file name, XML legacy.
     */
    @Deprecated
    public static final String PERMISSIONS_FILE_XML = "permissions.xml";

    /**
     * Recycle info file name, XML legacy.
     */
    @Deprecated
    public static final String RECYCLEINFO_FILE_XML = "recycleinfo.xml";

    /**
     * Recycle info file name.
     */
    public static final String RECYCLEINFO_FILE_JSON = "recycleinfo.json";

    /** Scheduled jobs file name, XML legacy. */
    @Deprecated
    public static final String SCHEDULED_JOBS_FILE_XML_38 = "scheduledJobs.xml";

    /** Scheduled jobs file name, XML legacy. */
    @Deprecated
    public static final String SCHEDULED_JOBS_FILE_XML_42 = "schedules.xml";

    /**
     * Scheduled job file name.
     */
    public static final String SCHEDULED_JOBS_FILE_JSON = "scheduledJobs.json";

    /**
     * Permissions file name.
     */
    public static final String PERMISSIONS_FILE_JSON = "permissions.json";

    /**
     * Scheduled job permissions file name.
     */
    public static final String PERMISSIONS_FILE_SCHEDULED_JOBS_JSON = "scheduledJobPermissions.json";

    /**
     * Name of the trash directory.
     */
    public static final String TRASH_DIR = "trash";

    /**
     * Name of the workflow directory.
     */
    public static final String WORKFLOW_DIR = "workflows";

    /**
     * Name of the runtime directory.
     */
    public static final String RUNTIME_DIR = "runtime";

    /**
     * Name of the temp directory.
     */
    public static final String TEMP_DIR = "temp";

    /**
     * Name of the jobs directory.
     */
    public static final String JOB_DIR = "jobs";

    /**
     * Name of the config directory.
     */
    public static final String CONFIG_DIR = "config";

    /**
     * Name of the custom template directory for the Webportal.
     */
    public static final String CUSTOM_TEMPLATE_DIR = CONFIG_DIR + "/webportalTemplate";

    /**
     * Name of the extensions directory.
     */
    public static final String EXTENSIONS_DIR = "extensions";

    /**
     * Name of the license directory.
     */
    public static final String LICENSE_DIR = "licenses";

    /**
     * Name of the snapshot directory where snapshots are stored.
     */
    public static final String SNAPSHOT_DIR = "snapshots";

    /**
     * Name of the data file of a snapshot.
     */
    public static final String FILE_IN_SNAPSHOT_DIR = "data-file";

    /**
     * File name where the snapshot metadata is stored, XML legacy.
     */
    @Deprecated
    public static final String SNAPSHOT_FILE_XML = "snapshot.xml";

    /**
     * File name where the snapshot metadata is stored.
     */
    public static final String SNAPSHOT_FILE_JSON = "snapshot.json";

    /**
     * Mime-type of KNIME workflows.
     */
    public static final String MEDIA_TYPE_KNIME_WORKFLOW = "application/vnd.knime.workflow+zip";

    /**
     * Mime-type of KNIME workflow-groups.
     */
    public static final String MEDIA_TYPE_KNIME_WORKFLOW_GROUP = "application/vnd.knime.workflow-group+zip";

    /**
     * File name where social information is stored.
     */
    public static final String SOCIALINFO_FILE = "social.json";

    /**
     * Name of the file that contains the workflow rendering.
     */
    public static final String WORKFLOW_SVG_FILE = "workflow.svg";

    /**
     * File name where the ratings are stored.
     */
    public static final String RATINGS_FILE = "ratings.json";

    /**
     * File name where the comments are stored.
     */
    public static final String COMMENTS_FILE = "comments.json";

    /**
     * Name of the directory for client profile information.
     */
    public static final String CLIENT_PROFILES_DIR = "client-profiles";

    /**
     * File name where job state snapshots are stored, XML legacy.
     */
    @Deprecated
    public static final String JOB_STATE_FILE_XML = "job-state.xml";

    /**
     * File name where job state snapshots are stored.
     */
    public static final String JOB_STATE_FILE_JSON = "job-state.json";

    /**
     * File name to store options of properties that can be defined on item basis.
     */
    public static final String PROPERTIES_FILE_JSON = "properties.json";

    /** The header-key for the REST API version. */
    public static final String REST_API_VERSION_HEADER = "KNIME-API-Version";

    /**
     * Case-insensitive pattern matching a CPU requirement.
     */
    public static final Pattern CPU_REQUIREMENT_PATTERN = Pattern.compile("cpu\\s*=.*", Pattern.CASE_INSENSITIVE);

    /**
     * Case-insensitive pattern matching a RAM requirement.
     */
    public static final Pattern RAM_REQUIREMENT_PATTERN = Pattern.compile("ram\\s*=.*",
        Pattern.CASE_INSENSITIVE);
    /**
     * The identifier for the Workflow Summary file
     */
    public static final String WORKFLOW_SUMMARY_FILE = "workflow-summary";

    /**
     * The identifier for the Workflow Summary file (if the execution info should be included in the summary file)
     */
    public static final String WORKFLOW_SUMMARY_WITH_EXECUTION_INFO = "workflow-summary-with-execution-info";

    /**
     * The header-key used to set and retrieve the API version used to call the server.
     */
    public static final String CLIENT_API_VERSION = "CLIENT-API-VERSION";


    /** Query parameter for the bucket name. */
    public static final String SWAP_BUCKET_NAME_QUERY = "bucketName";

    /** Key of the access key. */
    public static final String SWAP_OS_ACCESS_KEY = "accessKey";

    /** Key of the secret key. */
    public static final String SWAP_OS_SECRET_KEY = "secretKey";

    /** Job name of the packed workflow. */
    public static final String SWAP_OS_JOB_NAME = "workflow.knwf";

    /** Chunk size. */
    public static final int SWAP_OS_JUNK_SIZE = 30;

    /**
     * The knime-server version 3.4.
     */
    public static final Version VERSION_34 = new Version(3, 4, 0);

    /**
     * The knime-server version 3.5.
     */
    public static final Version VERSION_35 = new Version(3, 5, 0);

    /**
     * The knime-server version 3.6.
     */
    public static final Version VERSION_36 = new Version(3, 6, 0);

    /**
     * The knime-server version 3.7.
     */
    public static final Version VERSION_37 = new Version(3, 7, 0);

    /**
     * The knime-server version 3.8.
     */
    public static final Version VERSION_38 = new Version(3, 8, 0);

    /**
     * The knime-server version 3.9.
     */
    public static final Version VERSION_39 = new Version(3, 9, 0);

    /**
     * The knime-server version 4.0.
     */
    public static final Version VERSION_40 = new Version(4, 0, 0);

    /**
     * The knime-server version 4.1.
     */
    public static final Version VERSION_41 = new Version(4, 1, 0);

    /**
     * The knime-server version 4.3.
     */
    public static final Version VERSION_43 = new Version(4, 3, 0);

    /**
     * The knime-server version 4.6.
     */
    public static final Version VERSION_46 = new Version(4, 6, 0);

    /**
     * The knime-server version 4.7.
     */
    public static final Version VERSION_47 = new Version(4, 7, 0);

    /**
     * The knime-server version 4.9.
     */
    public static final Version VERSION_49 = new Version(4, 9, 0);

    /**
     * The knime-server version 4.10.
     */
    public static final Version VERSION_410 = new Version(4, 10, 0);

    /**
     * The knime-server version 4.12.
     */
    public static final Version VERSION_412 = new Version(4, 12, 0);

    /**
     * The knime-server version 4.13.
     */
    public static final Version VERSION_413 = new Version(4, 13, 0);

    /**
     * The knime-server version 4.14.
     */
    public static final Version VERSION_414 = new Version(4, 14, 0);
}
