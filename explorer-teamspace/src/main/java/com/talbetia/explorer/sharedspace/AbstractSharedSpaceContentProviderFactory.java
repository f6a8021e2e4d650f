package com.talbetia.explorer.sharedspace;

import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * A mount type whose mount points show a folder shared through the file system (see
 * {@link AbstractSharedSpaceContentProvider}). Subclasses give the ID, the name and how the folder is chosen.
 */
public abstract class AbstractSharedSpaceContentProviderFactory extends AbstractContentProviderFactory {
}
