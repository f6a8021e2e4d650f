// A stand-in for the host's workbench entry point (the workbench library's PlatformUI, same members); not its code.
package org.eclipse.ui;

import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.internal.workbench.swt.DialogSettingsProviderService;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.dialogs.IDialogSettingsProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.ui.testing.TestableObject;
import org.knime.workbench.osgi.HostFramework;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The workbench's entry point as the host runs it: {@link #getWorkbench()} answers the workbench the host installed
 * with {@link HostFramework#setWorkbench(IWorkbench)} (there is no other one), the other members do what the
 * library's class does.
 */
public final class PlatformUI {

    /** The ID of the workbench plug-in. */
    public static final String PLUGIN_ID = "org.eclipse.ui";

    /** The workbench ended normally. */
    public static final int RETURN_OK = 0;

    /** The workbench ended to be restarted. */
    public static final int RETURN_RESTART = 1;

    /** The workbench could not be started. */
    public static final int RETURN_UNSTARTABLE = 2;

    /** The workbench was closed in an emergency. */
    public static final int RETURN_EMERGENCY_CLOSE = 3;

    /** The exception thrown when there is no workbench. */
    public static final Supplier<RuntimeException> NO_WORKBENCH =
        () -> new IllegalStateException(WorkbenchMessages.PlatformUI_NoWorkbench);

    private PlatformUI() {
    }

    /**
     * @return the workbench the host installed
     * @throws IllegalStateException if there is none
     */
    public static IWorkbench getWorkbench() {
        IWorkbench workbench = HostFramework.getWorkbench();
        if (workbench == null) {
            throw NO_WORKBENCH.get();
        }
        return workbench;
    }

    /** @return whether the host installed a workbench */
    public static boolean isWorkbenchRunning() {
        // This is true as soon as the host has installed a workbench, even one that is not running
        // yet or has stopped. Eclipse's PlatformUI also requires the workbench to be running.
        return HostFramework.getWorkbench() != null;
    }

    /**
     * @param display the display
     * @param advisor the workbench advisor
     * @return how the workbench ended
     */
    public static int createAndRunWorkbench(final Display display, final WorkbenchAdvisor advisor) {
        return Workbench.createAndRunWorkbench(display, advisor);
    }

    /** @return a new display for the workbench */
    public static Display createDisplay() {
        return Workbench.createDisplay();
    }

    /** @return the object that tests of the workbench run through */
    public static TestableObject getTestableObject() {
        TestableObject testable = WorkbenchPlugin.getDefault().getTestableObject();
        return (testable == null) ? Workbench.getWorkbenchTestable() : testable;
    }

    /** @return the preference store of the workbench's API */
    public static IPreferenceStore getPreferenceStore() {
        return PrefUtil.getAPIPreferenceStore();
    }

    /**
     * @param bundle a bundle
     * @return the provider of its dialog settings
     */
    public static IDialogSettingsProvider getDialogSettingsProvider(final Bundle bundle) {
        return DialogSettingsProviderService.instance.getProvider(bundle);
    }

    /**
     * @param clazz a class of a bundle
     * @return a preference store of the bundle in the instance scope
     */
    public static IPreferenceStore createPreferenceStore(final Class<?> clazz) {
        return new ScopedPreferenceStore(InstanceScope.INSTANCE, FrameworkUtil.getBundle(clazz).getSymbolicName());
    }

    /** @return the application model; the host's workbench has none */
    public static Optional<MApplication> getApplication() {
        return Optional.empty();
    }

    /**
     * @param composite a control
     * @param contextId a help context
     */
    public static void setHelp(final Composite composite, final String contextId) {
        if ((composite != null) && isWorkbenchRunning()) {
            getWorkbench().getHelpSystem().setHelp(composite, contextId);
        }
    }
}
