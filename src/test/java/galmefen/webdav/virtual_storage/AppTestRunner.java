/*
 * Keeps Robolectric's runner and changes only which classes it loads itself. Classes in the listed
 * packages come from the ordinary class loader instead of the instrumenting one, so the test code
 * and the app under it share one copy of each.
 */
package galmefen.webdav.virtual_storage;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with httpclient's org.apache.http left to the class path, so that android-all's old
 * copies of a few of its classes don't hide them from sardine. The WebDAV server that the tests
 * start (Tomcat) runs outside the sandbox too.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Extends the default configuration of each test method rather than replacing it.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").doNotAcquirePackage("org.apache.catalina")
				.doNotAcquirePackage("org.apache.coyote").doNotAcquirePackage("org.apache.tomcat")
				.doNotAcquirePackage("org.apache.juli").doNotAcquirePackage("org.apache.naming")
				.doNotAcquirePackage("jakarta.").build();
	}
}
