// Test of the host example: mounting a team space.
package com.talbetia.host.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.MessageFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

import com.talbetia.explorer.teamspace.TeamSpaceContentProvider;
import com.talbetia.host.HostFixture;
import com.talbetia.licenses.LicenseFeatures;
import com.talbetia.licenses.LicenseStore;

/**
 * A team space mounted on a folder shows only the licence refusal, everywhere, takes no drops and stays
 * refused.
 */
class TeamSpaceJobTest {

    @Test
    void mountedTeamSpaceShowsLicenceRefusal() throws Exception {
        HostFixture host = HostFixture.get();
        File folder = host.newFolder();
        Files.createDirectories(folder.toPath().resolve("group"));
        Files.writeString(folder.toPath().resolve("group/data.txt"), "data");
        AbstractContentProvider provider =
            host.mount("teamspace", "com.talbetia.userspace.sharedspace", folder.getAbsolutePath());
        try {
            assertInstanceOf(TeamSpaceContentProvider.class, provider);
            assertEquals(folder.getAbsolutePath(), provider.saveState());
            assertTrue(provider.toString().endsWith(folder.getAbsolutePath()), provider.toString());

            String refusal = LicenseStore.getDefaultStore().checkLicense(LicenseFeatures.TeamSpace);
            for (String path : new String[]{"/", "/group"}) {
                AbstractExplorerFileStore[] children = provider.getChildren(provider.getFileStore(path));
                assertEquals(1, children.length);
                assertInstanceOf(MessageFileStore.class, children[0]);
                assertEquals(refusal, provider.getText(children[0]));
                assertArrayEquals(AbstractContentProvider.NO_CHILD, provider.getChildren(children[0]));
            }

            // nothing can be dropped into it (the explorer drops onto the mount node's root store)
            AbstractExplorerFileStore root = DragAndDropUtils.getFileStore(provider);
            assertFalse(provider.validateDrop(root, DND.DROP_COPY, null));
            assertFalse(provider.validateDrop(root, DND.DROP_MOVE, null));

            // the explorer shows the mount point with the refusal as its only node
            ExplorerView explorer = host.explorer();
            explorer.getViewer().refresh();
            explorer.getViewer().expandToLevel(provider, 1);
            TreeItem mount = null;
            for (TreeItem item : explorer.getViewer().getTree().getItems()) {
                if (item.getData() == provider) {
                    mount = item;
                }
            }
            assertTrue(mount != null, "no tree node for the team space");
            assertEquals(1, mount.getItemCount());
            assertEquals(refusal, mount.getItem(0).getText());
        } finally {
            ExplorerMountTable.unmount("teamspace");
        }
    }
}
