/*
 * Runs the injector as its own JVM and drives its console: type writes one line to its stdin, and
 * nextPrompt reads its merged output up to the next ">> " prompt. The first test checks that the
 * menu lists both hosts, that bad entries are refused, that entry 0 leaves only hostB's server
 * answering, and that X exits with status 0; the second runs the injector where no deployment file
 * exists. After each test the process and the cluster are killed.
 */
package garranor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import garranor.Cluster;

/**
 * CrashFaultInjector as the program it is: a process with stubs/bin first on PATH (set by the build).
 */
public class CrashFaultInjectorTest {

  private Process injector;

  private void startInjector(File dir) throws IOException {
    String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator
      + new File("target/dependency").getAbsolutePath() + File.separator + "*";
    injector = new ProcessBuilder("java", "-cp", cp, "garranor.client.CrashFaultInjector")
      .directory(dir).redirectErrorStream(true).start();
  }

  /** Reads the injector's output up to the next prompt, or to its end. */
  private String nextPrompt() throws IOException {
    InputStream out = injector.getInputStream();
    StringBuilder text = new StringBuilder();
    int c;
    // The prompt check comes before each read, so reading stops right after ">> " instead of
    // blocking; at end of stream the text so far is returned.
    while( !text.toString().endsWith(">> ") && (c = out.read()) != -1 ) {
      text.append((char)c);
    }
    return text.toString();
  }

  private void type(String line) {
    // Autoflush sends each line at once.
    PrintStream in = new PrintStream(injector.getOutputStream(), true);
    in.println(line);
  }

  @After
  public void stop() throws Exception {
    injector.destroyForcibly();
    Cluster.stop();
  }

  @Test(timeout = 120000)
  public void killsTheChosenServerOnly() throws Exception {
    Cluster.start("IBM=101.5");
    startInjector(new File("."));
    String menu = nextPrompt();
    assertTrue(menu, menu.contains("Server 0: hostA") && menu.contains("Server 1: hostB"));

    type("2");
    assertTrue(nextPrompt().contains("Invalid input"));
    type("abc");
    assertTrue(nextPrompt().contains("Improper input"));

    type("0");
    nextPrompt();
    Cluster.await("hostA's server is killed", () -> !Cluster.answers(0));
    assertTrue("hostB's server still runs", Cluster.answers(1));

    type("X");
    assertEquals(0, injector.waitFor());
  }

  @Test(timeout = 60000)
  public void endsWithoutDeploymentProperties() throws Exception {
    startInjector(Files.createTempDirectory("injector").toFile());
    assertTrue(nextPrompt().contains("File not found.  terminating Injector."));
    assertEquals(0, injector.waitFor());
  }

}
