/*
 * Runs the example walkthroughs one after another on Robolectric's application, printing each step
 * to standard output; LibraryExample and AppServicesExample start and stop their own engines.
 */
package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the README example: mvn -B -ntp -q test -Dtest=example.Example -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        LibraryExample.run(RuntimeEnvironment.getApplication(), System.out);
        AppServicesExample.run(RuntimeEnvironment.getApplication(), System.out);
        PlatformHelpersExample.run(RuntimeEnvironment.getApplication(), System.out);
    }
}
