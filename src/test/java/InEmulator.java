import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator: starts the MIDlet headless (so startApp has run and
 * the Game loop is going), then loads the test class through the MIDlet's own class loader, so
 * the test sees the very classes, statics and resources that the running MIDlet uses.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

  /** The .jad whose properties the MIDlet gets; without it, it gets none. */
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Jad {
    String value();
  }

  // Classes the test and the runner (or the emulator) must share rather than load again.
  private static final String[] SHARED = {"org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.runner.RunWith", "InEmulator", "InEmulator$Jad", "org.microemu.app.ui.Message", "org.microemu.app.ui.MessageListener"};

  public InEmulator(Class<?> testClass) throws Exception {
    super(start(testClass));
  }

  private static Class<?> start(Class<?> testClass) throws Exception {
    ArrayList<String> args = new ArrayList<String>();
    // Delegating: the MIDlet's classes load (instrumented) from its own path, JUnit from ours.
    args.add("--appclassloader");
    args.add("delegating");
    Jad jad = testClass.getAnnotation(Jad.class);
    if (jad != null) {
      args.add("--propertiesjad");
      args.add(jad.value());
    }
    args.add("GloftRF73");
    // Returns with the MIDlet started, so the class loader read below is the MIDlet's.
    Headless.main(args.toArray(new String[0]));
    MIDletClassLoader loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
    for (int i = 0; i < SHARED.length; i++) {
      loader.disableClassPreporcessing(SHARED[i]);
    }
    // The test class is found on its own build path, but it is loaded through the MIDlet's loader.
    loader.addURL(testClass.getProtectionDomain().getCodeSource().getLocation());
    // JUnit then runs this copy of the class, not the one it was handed.
    return loader.loadClass(testClass.getName());
  }
}
