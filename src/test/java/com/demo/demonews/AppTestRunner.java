/*
 * Test runner that turns on content provider installation in each Robolectric sandbox before the
 * test, so androidx.startup runs at start as it does on a device.
 */
package com.demo.demonews;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the app's host, doing what Android does at start and Robolectric leaves out by
 * default: it installs the manifest's content providers (androidx.startup's, which initialises
 * WorkManager) before Application.onCreate.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError { super(testClass); }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
        // Called by reflection on the environment object; it must come before super.beforeTest so
        // that the flag is set before that setup runs.
        env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
