/*
 * Checks three rules against small hand-made inputs: how ReachableClassFinder walks back over
 * jdeps dot files from a vulnerable class to application classes, how filterElements drops service
 * elements that jdeps never mentions, and how matchesNode compares a node's text with a dotted
 * class name. The first test writes real files into dots/ under the working directory and removes
 * that folder whatever the outcome.
 */
package lorlerix.analysis.vulnerabilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.wala.ipa.callgraph.CGNode;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import unnamed.ReachableClassFinder;
import unnamed.VulnerableArtifact;

import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * The rules that the analyses rest on: the walk over jdeps's output, the jdeps filter and the node match.
 */
class RulesTest {

    @Test
    void walkEndsAtTheAppClassesThatLeadToAnElementUsedInItsArtifact() throws Exception {
        // The same folder that GraphCache.build reads, which is why the files go under user.dir.
        String dots = System.getProperty("user.dir") + File.separator + "dots";
        Files.createDirectories(Path.of(dots));
        // The chain is Checkout uses Cart, Cart uses Encoder and Encoder uses Base64; starting
        // from Base64 the expected result holds Checkout alone.
        Files.writeString(Path.of(dots, "shop.jar.dot"), "digraph \"shop.jar\" {\n"
            + "   \"com.shop.Cart\" -> \"com.codec.Encoder (codec-1.0.jar)\";\n"
            + "   \"com.shop.web.Checkout\" -> \"com.shop.Cart (shop.jar)\";\n}\n");
        Files.writeString(Path.of(dots, "codec-1.0.jar.dot"), "digraph \"codec-1.0.jar\" {\n"
            + "   \"com.codec.Encoder\" -> \"com.codec.impl.Base64 (codec-1.0.jar)\";\n}\n");
        try {
            assertEquals(Set.of("com.shop.web.Checkout"), ReachableClassFinder
                .findReachableClasses("/apps/shop.jar", Set.of("com.codec.impl.Base64"), "codec", dots));
            // Encoder's only user lies outside the codec artifact.
            assertEquals(Set.of(), ReachableClassFinder
                .findReachableClasses("/apps/shop.jar", Set.of("com.codec.Encoder"), "codec", dots));
        } finally {
            // Removed in finally, so a failed assertion leaves no dots folder behind for
            // VulnerabilitiesAnalysisTest, which asserts that it is absent.
            FileUtils.deleteDirectory(new File(dots));
        }
    }

    @Test
    void filterKeepsOnlyTheElementsThatJdepsSees() {
        AnalysisVulnerabilityElements server = new AnalysisVulnerabilityElements();
        // s1 has CVE-A with one element jdeps sees and one it does not, and CVE-B with only an
        // unseen one; s2's element is unseen too, so s2 and CVE-B should drop and CVE-A keep only
        // Encoder.
        server.sha1ToArtifacts.put("s1", List.of(artifact("s1", "CVE-A", "com.codec.Encoder", "com.codec.Missing"),
            artifact("s1", "CVE-B", "com.codec.Gone")));
        server.sha1ToArtifacts.put("s2", List.of(artifact("s2", "CVE-C", "org.other.Thing")));
        // The shape readDotFiles builds, a source label mapped to its targets' labels, with
        // Encoder present only as a target.
        JSONObject jdeps = new JSONObject().put("com.shop.Cart (shop.jar)", List.of("com.codec.Encoder (codec-1.0.jar)"));

        AnalysisVulnerabilityElements kept = VulnerabilitiesAnalysis.filterElements(server, jdeps);

        assertEquals(Set.of("s1"), kept.sha1ToArtifacts.keySet());
        // The artifact compared with is built afresh, so this holds only if VulnerableArtifact
        // equality compares content.
        assertEquals(List.of(artifact("s1", "CVE-A", "com.codec.Encoder")), List.copyOf(kept.sha1ToArtifacts.get("s1")));
    }

    @Test
    void nodeMatchesADottedNameInSlashForm() {
        // The proxy answers every CGNode call, toString included, with this text, so the test
        // passes only while matchesNode reads nothing but strings from the node.
        CGNode node = (CGNode) Proxy.newProxyInstance(CGNode.class.getClassLoader(), new Class[] {CGNode.class},
            (proxy, method, args) -> "Node: < Extension, Lcom/codec/Encoder, run()V > Context: Everywhere");

        // The dotted name must match Lcom/codec/Encoder, the slash form inside the node text.
        assertTrue(VulnerabilitiesAnalysis.matchesNode(node, "com.codec.Encoder"));
        assertFalse(VulnerabilitiesAnalysis.matchesNode(node, "com.codec.Decoder"));
    }

    private static VulnerableArtifact artifact(String sha1, String vulnerability, String... elements) {
        VulnerableArtifact artifact = new VulnerableArtifact(sha1, "codec");
        artifact.vulnerability = vulnerability;
        artifact.elements.addAll(List.of(elements));
        return artifact;
    }
}
