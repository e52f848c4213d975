/*
 * Runs both analyses end to end through getAnalysis and runAnalysis: setUp compiles a chain Main
 * to Parser to Vuln plus an uncalled class, jars the library as multi-release, writes two scripts
 * and a records file, and starts the local service on a port the OS picks. Each mapping test reads
 * the vulnerable elements of the first returned dependency; the others check the kept folders in
 * verbose mode and the failures for an unknown type, an unreachable service and a missing
 * application jar. All tests share the jars, the service and the out/ and dots/ folders of the
 * working directory.
 */
package lorlerix.analysis.vulnerabilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import example.VulnerabilityService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.spi.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.WssServiceException;

import unnamed.AnalysisException;

import lorlerix.analysis.server.Server;

/**
 * The analyses and their failures, run as the caller runs them: an app and a library (a
 * multi-release jar) compiled and jarred here, in a folder whose name has a space, and the
 * vulnerability service stand-in on a free port.
 */
class VulnerabilitiesAnalysisTest {

    @TempDir
    static Path temp;
    static Path dir;
    static HttpServer service;
    static Server server;

    @BeforeAll
    static void setUp() throws Exception {
        dir = Files.createDirectories(temp.resolve("my app"));
        write("lib/com/lib/internal/Vuln.java", "package com.lib.internal;\n"
            + "public class Vuln { public static String run(String s) { return s.trim(); } }");
        write("lib/com/lib/api/Parser.java", "package com.lib.api;\n"
            + "public class Parser { public static String parse(String s) { return com.lib.internal.Vuln.run(s); } }");
        write("lib/com/lib/api/Unused.java", "package com.lib.api;\n"
            + "public class Unused { public static int size(String s) { return s.length(); } }");
        write("app/com/app/Main.java", "package com.app;\n"
            + "public class Main { public static void main(String[] a) { System.out.println(com.lib.api.Parser.parse(a[0])); } }");
        // javac and jar run in this JVM through ToolProvider, and tool fails the setup when either
        // returns non-zero.
        tool("javac", "-d", dir + "/lib", dir + "/lib/com/lib/internal/Vuln.java", dir + "/lib/com/lib/api/Parser.java",
            dir + "/lib/com/lib/api/Unused.java");
        // The manifest only switches Multi-Release on and no versioned entries follow, but jdeps
        // still handles a jar marked this way differently from a plain one.
        write("lib.mf", "Multi-Release: true\n");
        tool("jar", "cfm", dir + "/lib.jar", dir + "/lib.mf", "-C", dir + "/lib", ".");
        // Main is compiled against lib.jar, so its bytecode calls Parser.parse, which calls
        // Vuln.run, while Unused has no caller.
        tool("javac", "-cp", dir + "/lib.jar", "-d", dir + "/app", dir + "/app/com/app/Main.java");
        tool("jar", "cf", dir + "/app.jar", "-C", dir + "/app", ".");
        // The script mirrors the Java pair: main calls parse, unused is never called, and the
        // trailing main() call makes main reachable from top-level code.
        write("app.js", "function main() {\n  return parse('x');\n}\nmain();\n");
        write("lib.js", "function parse(s) {\n  return s;\n}\nfunction unused(s) {\n  return s;\n}\n");
        // Four records, two per library file, each keyed by the sha1 of the file built above, the
        // value dependency() sends; in each pair one element is reached and one is not.
        write("records.json", "[" + record("lib.jar", "CVE-1", "com.lib.internal.Vuln") + ","
            + record("lib.jar", "CVE-2", "com.lib.api.Unused") + "," + record("lib.js", "CVE-3", "lib.js/parse") + ","
            + record("lib.js", "CVE-4", "lib.js/unused") + "]");
        // Port 0 lets the OS pick a free port, which getAddress reads back for the URL.
        service = VulnerabilityService.start(0, dir + "/records.json");
        server = new Server("http://localhost:" + service.getAddress().getPort() + "/");
    }

    @AfterAll
    static void tearDown() throws Exception {
        service.stop(0);
        // Relative paths, so the folders removed are those in the working directory where the
        // analysis writes.
        FileUtils.deleteDirectory(new File("out"));
        FileUtils.deleteDirectory(new File("dots"));
    }

    @Test
    void javaAnalysisMapsEachVulnerabilityToTheElementsReached() throws Exception {
        Map<String, Set<String>> elements = run("java", "app.jar", "lib.jar", false);

        // CVE-2 maps to an empty set rather than being absent, because Unused lies in lib.jar but
        // nothing reaches it.
        assertEquals(Map.of("CVE-1", Set.of("com.lib.internal.Vuln"), "CVE-2", Set.of()), elements);
        // Without verbose, neither folder is left behind.
        assertFalse(new File("out").exists());
        assertFalse(new File("dots").exists());
    }

    @Test
    void verboseKeepsTheOutputAndThePaths() throws Exception {
        run("java", "app.jar", "lib.jar", true);

        // The files verbose mode keeps in out/, named exactly as the analysis writes them.
        for (String file : List.of("ImpreciseReachableEntities.json", "vulnerablEentities.json", "scopeFile",
            "call_graph .dot")) {
            assertTrue(new File("out", file).exists(), file);
        }
        assertTrue(new File("dots", "app.jar.dot").exists());
        String paths = Files.readString(Path.of("out", "paths.json"));
        // Each path step is JSON with contextType first and methodName as class:method, as
        // com.app.Main:main for the application entry.
        assertTrue(paths.contains("{\"contextType\":\"application\",\"methodName\":\"com.app.Main:main\""), paths);
        assertTrue(paths.contains("{\"contextType\":\"library\",\"methodName\":\"com.lib.internal.Vuln:run\""), paths);
    }

    @Test
    void javaScriptAnalysisMapsEachVulnerabilityToTheFunctionsReached() throws Exception {
        Map<String, Set<String>> elements = run("javascript", "app.js", "lib.js", false);

        // lib.js/parse is the file name plus the function, the form JavaScriptAnalysis cuts from
        // WALA's class name; unused is never called, so CVE-4 maps to an empty set.
        assertEquals(Map.of("CVE-3", Set.of("lib.js/parse"), "CVE-4", Set.of()), elements);
    }

    @Test
    void unknownTypeIsRefused() {
        assertThrows(AnalysisException.class, () -> VulnerabilitiesAnalysis.getAnalysis("cobol"));
    }

    @Test
    void stoppedServiceFails() throws Exception {
        // Starting and at once stopping a service gives a port that was free a moment ago and now
        // refuses connections.
        HttpServer stopped = VulnerabilityService.start(0, dir + "/records.json");
        stopped.stop(0);
        Server unreachable = new Server("http://localhost:" + stopped.getAddress().getPort() + "/");

        // The refused connection reaches the test as WssServiceException, the type Server wraps
        // I/O failures in.
        assertThrows(WssServiceException.class, () -> VulnerabilitiesAnalysis.getAnalysis("java")
            .runAnalysis(unreachable, dir + "/app.jar", List.of(dependency("lib.jar")), false));
    }

    @Test
    void jdepsFailureCarriesItsOutput() {
        // missing.jar was never built, so the run fails, and the message must name the file.
        AnalysisException e = assertThrows(AnalysisException.class, () -> run("java", "missing.jar", "lib.jar", false));

        assertTrue(e.getMessage().contains("missing.jar"), e.getMessage());
    }

    private static Map<String, Set<String>> run(String type, String app, String library, boolean verbose)
        throws Exception {
        Collection<DependencyInfo> result = VulnerabilitiesAnalysis.getAnalysis(type)
            .runAnalysis(server, dir + "/" + app, List.of(dependency(library)), verbose);
        // Only the first dependency is read, since every run passes exactly one.
        return result.iterator().next().getVulnerabilityAnalysisResult().getVulnerableElements();
    }

    private static DependencyInfo dependency(String file) throws Exception {
        return new DependencyInfo(sha1(file), dir + "/" + file);
    }

    private static String sha1(String file) throws Exception {
        // Lower-case hex of the SHA-1 of the file's bytes, the same value the records file is
        // keyed by.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(dir.resolve(file))));
    }

    private static String record(String file, String vulnerability, String element) throws Exception {
        return "{\"sha1\":\"" + sha1(file) + "\",\"artifactId\":\"lib\",\"vulnerability\":\"" + vulnerability
            + "\",\"elements\":[\"" + element + "\"]}";
    }

    private static void write(String file, String text) throws Exception {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text);
    }

    private static void tool(String name, String... args) {
        // findFirst(...).get() throws when the running JDK lacks the tool, as a runtime without
        // javac does.
        assertEquals(0, ToolProvider.findFirst(name).get().run(System.out, System.err, args));
    }
}
