/*
 * Models one file or folder of a Hub mount as an explorer file store, on top of the REST file
 * store it extends. A store built from a URI works out two pieces of state that the string-path
 * constructors never set. The first is whether it was addressed as a Hub URI, which also counts as
 * authenticated. The second is an optional space version taken from the URI query and sent with
 * every download. Most other methods look up this store's full path in the shared HubContent. That
 * lookup yields item ids, owner accounts, resolved paths and the space location, and child
 * listings are kept to stores below this path.
 */
package com.talbetia.explorer.server.hub;

import com.talbetia.enterprise.client.rest.HubContent;
import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.enterprise.client.rest.RestDownloadStream;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.utility.QueryUtils;
import com.talbetia.explorer.server.rest.RestServerExplorerFileInfo;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.workflow.contextv2.HubSpaceLocationInfo;
import org.knime.core.util.pathresolve.SpaceVersion;
import org.osgi.framework.FrameworkUtil;

/**
 * KNIME Hub implementation for {@link RestServerExplorerFileStore}.
 */
public class HubExplorerFileStore extends
		RestServerExplorerFileStore {

	/**
	 * Splits before every "/" except one at the very start, keeping the slashes:
	 * "/Users/u1/Space/wf" gives "/Users", "/u1", "/Space", "/wf".
	 */
	public static final Pattern PATH_SEGMENT_SPLITTER = Pattern.compile("(?=(?<!^)/)");

	/**
	 * Only the URI constructor computes this; stores from the string-path constructors start with
	 * false, so getParent copies it across.
	 */
	private boolean m_knimeHubURI;

	/**
	 * First "spaceVersion" query value from the URI this store was built from; null when the query
	 * has none or the store came from a string path.
	 */
	private String m_spaceVersion;

	/**
	 * Constructor
	 *
	 * @param mountID mount-id of the server
	 * @param fullPath path to file or directory
	 * @param serverContent {@link ServerContent} for explorer
	 * @param parentFileStore parent file store
	 */
	public HubExplorerFileStore(final String mountID, final String fullPath,
			final HubContent serverContent,
			final HubExplorerFileStore parentFileStore) {
		this(mountID, fullPath, serverContent, parentFileStore, FileStoreType.UNKOWN);
	}

	/**
	 * Constructor
	 *
	 * @param mountID mount-id of server
	 * @param uri URI of file or directory
	 * @param serverContent {@link ServerContent} for explorer
	 *
	 */
	public HubExplorerFileStore(final String mountID, final URI uri,
			final HubContent serverContent) {
		// The path is resolved before super sees it, which is why extractPathUri has to be static.
		super(mountID, extractPathUri(uri, serverContent), serverContent);

		// Forces a trailing slash so a root "/Users" only matches paths under "/Users/" and not,
		// say, "/Users2/x".
		final String mountPointRoot = serverContent.getMountPointRoot().endsWith("/")
				? serverContent.getMountPointRoot()
				: serverContent.getMountPointRoot() + "/";
		// True when the URI points outside the mount point root or the remote file system is not
		// logged in.
		m_knimeHubURI = !getFullPath(uri).startsWith(mountPointRoot)
				|| !getRemoteFileSystem().isAuthenticated();
		Map<String, String[]> queryMap = QueryUtils.parseQueryParams(uri.getQuery());
		if (queryMap.containsKey("spaceVersion")) {
			m_spaceVersion = queryMap.get("spaceVersion")[0];
		}
	}

	/**
	 * Constructor
	 *
	 * @param mountID mount-id of server
	 * @param fullPath path to file or directory
	 * @param serverContent {@link ServerContent} for explorer
	 * @param parentFileStore parent file store
	 * @param fileStoreType type of file store
	 */
	public HubExplorerFileStore(final String mountID, final String fullPath,
			final HubContent serverContent, final HubExplorerFileStore parentFileStore,
			final FileStoreType fileStoreType) {
		super(mountID, fullPath, serverContent, parentFileStore, fileStoreType);
	}

	@Override
	protected HubExplorerFileStore newStore(final String mountID,
			final String fullPath) {
		// The new store has this store as its parent but does not inherit m_knimeHubURI or
		// m_spaceVersion.
		return new HubExplorerFileStore(mountID, fullPath,
			(HubContent) m_serverContent, this);
	}

	@Override
	protected HubExplorerFileStore newStore(final String mountID,
			final String fullPath,
			final RestServerExplorerFileStore parentFileStore,
			final FileStoreType fileStoreType) {
		return new HubExplorerFileStore(mountID, fullPath,
				(HubContent) m_serverContent, (HubExplorerFileStore) parentFileStore,
				fileStoreType);
	}

	@Override
	protected boolean isHubURI() {
		return m_knimeHubURI;
	}

	@Override
	public Optional<HubSpaceLocationInfo> locationInfo() {
		final RestServerExplorerFileInfo info = fetchInfo();
		String itemId;
		String path;
		// Only workflows, component templates and workflow jobs have a location; other items give
		// an empty Optional, and a missing repository item or id throws from orElseThrow.
		if(info.isWorkflow() || info.isComponentTemplate()) {
			final RepositoryItem repositoryItem = info.getRepositoryItem().orElseThrow();
			itemId = repositoryItem.getItemId().orElseThrow();
			path = repositoryItem.getPath();
		} else if(info.isWorkflowJob()) {
			final WorkflowJob job =  info.getWorkflowJob();
			path = job.getWorkflow();
			itemId = job.getWorkflowId().orElseThrow();
		} else {
			return Optional.empty();
		}

		final HubContent content = ((HubContent) m_serverContent);
		final URI repositoryAddress = URI.create(content.getRepositoryPath());
		final RestAuthenticator authenticator = content.getAuthenticator();
		final ServerInformation serverInformation = authenticator.getServerInformation();
		final String defaultMountId = serverInformation.getMountId();

		// Relies on the item path having at least three segments; the first three joined form the
		// space path, so "/Users/u1/Space/wf" looks up "/Users/u1/Space".
		final String[] splits = PATH_SEGMENT_SPLITTER.split(path);
		final RepositoryItem space =
				content.getRepositoryItem(splits[0]+splits[1]+splits[2]).orElseThrow();
		final String spaceItemId = space.getItemId().orElseThrow();
		final String spacePath = space.getPath();

		return Optional.of(HubSpaceLocationInfo.builder()
				.withRepositoryAddress(repositoryAddress)
				.withWorkflowPath(path)
				.withAuthenticator(authenticator)
				.withDefaultMountId(defaultMountId)
				.withSpace(spacePath, spaceItemId, m_spaceVersion)
				.withWorkflowItemId(itemId)
				.build());
	}

	@Override
	public HubExplorerFileStore getParent() {
		final HubExplorerFileStore store = (HubExplorerFileStore) super
				.getParent();
		// The parent is built through newStore, which leaves the flag false, so it is copied here
		// on every call.
		if (store != null) {
			// has to be set by hand
			store.m_knimeHubURI = m_knimeHubURI;
		}
		return store;
	}

	@Override
	protected boolean isAuthenticated() {
		// Counts as authenticated when either the parent class says so or the store was addressed
		// as a Hub URI.
		if (!super.isAuthenticated() && !m_knimeHubURI) {
			return false;
		}
		return true;
	}

	@Override
	public boolean canDelete() {
		// Repository roots (spaces) can never be deleted, whatever the parent class allows.
		if (isRepositoryRoot() || !super.canDelete()) {
			return false;
		}
		return true;
	}

	/**
	 * @return {@code true} if this is a user root
	 */
	public boolean isUserRoot() {
		if (!isRepositoryRoot()) {
			return false;
		}
		// A missing item or owner id becomes "" and thus false; both the "account:user:" and bare
		// "user:" prefixes count.
		return m_serverContent.getRepositoryItem(getFullName())
				.map(i -> i.getOwnerAccountId().orElse(""))
				.map(id -> id.startsWith("account:user:") || id.startsWith("user:"))
				.orElse(false);
	}

	/**
	 * @return {@code true} if this is a team root
	 */
	public boolean isTeamRoot() {
		if (!isRepositoryRoot()) {
			return false;
		}
		// Same lookup as isUserRoot, matching the team prefixes instead.
		return m_serverContent.getRepositoryItem(getFullName())
				.map(i -> i.getOwnerAccountId().orElse(""))
				.map(id -> id.startsWith("account:team:") || id.startsWith("team:"))
				.orElse(false);
	}

	/**
	 * @return {@code true} this is a file store withing a team space
	 */
	public boolean isWithinTeamSpace() {
		// Walks up the parent chain until it reaches a team root or runs out of parents; each step
		// repeats the repository lookups in isTeamRoot.
		final HubExplorerFileStore parent = getParent();
		if ((!isTeamRoot())
				&& (parent == null || !parent.isWithinTeamSpace())) {
			return false;
		}
		return true;
	}

	private boolean isRepositoryRoot() {
		final String fullPath = getFullName();
		// A path is a root only if it equals the path of one of the content's root items exactly.
		return m_serverContent.getRepositoryRootItems().stream()
				.map(i -> i.getPath()).anyMatch(p -> Objects.equals(p, fullPath));
	}

	@Override
	public boolean equals(final Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * @return item id URI for this store
	 */
	public URI toIdURI() {
		final Optional<RepositoryItem> item = m_serverContent.getRepositoryItem(getFullName());
		final String itemId = item.flatMap(RepositoryItem::getItemId).orElse(null);
		try {
			if (itemId != null) {
				return UriBuilder
						.fromUri(new URI("knime", getMountID(),
								null, null))
						.path(itemId).build();
			}
			return toURI();
		} catch (final URISyntaxException e) {
			// Gives null instead of throwing when the mount ID can't form a valid URI host.
			return null;
		}
	}

	/**
	 * @return a list of available spaces versions for this (space) resource
	 */
	public List<SpaceVersion> getSpaceVersions() {
		// Passes this store's full path as the lookup key.
		return ((HubContent) m_serverContent).getSpaceVersionsByRepositoryItemId(getFullName());
	}

	@Override
	protected RestDownloadStream downloadStream(final String address, final RestAuthenticator authenticator,
			final boolean authenticateClientAtRequest, final ZonedDateTime ifModifiedSince) throws CoreException {

		try {
			Map<String, String> queries = new HashMap<>();
			// The query is only added for a non-empty version, so the server sees no spaceVersion
			// parameter for plain stores.
			if (StringUtils.isNotEmpty(m_spaceVersion)) {
				queries.put("spaceVersion", m_spaceVersion);
			}
			// Uses the content's authenticator, not the authenticator argument.
			return new RestDownloadStream(address, m_serverContent.getAuthenticator(),
					authenticateClientAtRequest, ifModifiedSince, queries);
		} catch (final Exception e) { // NOSONAR catch all exceptions
			// Wraps any failure as an error status tagged with this bundle's symbolic name.
			throw new CoreException(new Status(IStatus.ERROR,
					FrameworkUtil.getBundle(getClass()).getSymbolicName(),
					e.getMessage(), e.getCause()));
		}
	}

	private static URI extractPathUri(final URI uri,
			final HubContent content) {
		// A "*" in the path marks an item reference; it is replaced by the item's real path when
		// the content knows it, otherwise the URI stays unchanged.
		if (uri.getPath().contains("*")) {
			final Optional<RepositoryItem> item = content.getRepositoryItem(uri.getPath());
			String path = item.map(RepositoryItem::getPath).orElse(null);
			if (path != null) {
				return UriBuilder.fromUri(uri).replacePath(path)
						.build();
			}
		}
		return uri;
	}

	@Override
	public String getMountIDWithFullPath() {
		final Optional<RepositoryItem> item = m_serverContent
				.getRepositoryItem(getFullName());
		final String path = item.map(RepositoryItem::getPath)
				.orElse(getFullName());
		// Falls back to the raw full name when no item is found, giving for example
		// "mount:/Users/u1/Space".
		return getMountID() + ":" + path;
	}

	@Override
	public RestServerExplorerFileStore[] childStores(final int options,
			final IProgressMonitor monitor) throws CoreException {
		final RestServerExplorerFileStore[] children = super.childStores(options, monitor);
		// The trailing "/" keeps only true descendants: under "/Users/u1" it keeps "/Users/u1/a"
		// but drops "/Users/u10/a".
		return Arrays.stream(children)
				.filter(s -> s.getFullName().startsWith(getFullName() + "/"))
				.toArray(RestServerExplorerFileStore[]::new);
	}

	@Override
	protected boolean isActualChild(final RepositoryItem repositoryItem) {
		// Same descendant rule as childStores, applied to repository items.
		return repositoryItem.getPath().startsWith(getFullName() + "/");
	}

}
