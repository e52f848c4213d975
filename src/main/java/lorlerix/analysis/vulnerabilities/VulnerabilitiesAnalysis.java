/*
 * Holds the analysis flow shared by every language, with the language-specific step left abstract.
 * getAnalysis picks a subclass by type name. runAnalysis calls startAnalysis, which prepares the
 * output directory, fetches vulnerable elements from the server into a field and runs the
 * subclass's analysis. runAnalysis then maps the result back onto the dependency objects it was
 * given. Static helpers match call-graph nodes to element strings, filter elements against jdeps
 * output and find entry classes; the Java subclass calls these.
 */
package lorlerix.analysis.vulnerabilities;

import com.google.gson.Gson;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraphBuilderCancelException;
import com.ibm.wala.ipa.cha.ClassHierarchyException;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.WssServiceException;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import unnamed.AnalysisException;
import unnamed.ReachableClassFinder;
import unnamed.VulnerableArtifact;

import lorlerix.analysis.server.Server;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.ApiTranslator;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * One instance holds per-run state in fields, so a run's field values are set by startAnalysis and
 * read back by runAnalysis.
 */
public abstract class VulnerabilitiesAnalysis {

    /**
     * When true, intermediate data is logged as JSON and the output and dots directories are kept.
     */
    protected boolean verbose = false;
    /**
     * Relative to the working directory; this directory is emptied at the start of each run.
     */
    protected String outputDir = "out/";
    /**
     * Set by startAnalysis from the server; runAnalysis requires it to be non-null afterwards.
     */
    private AnalysisVulnerabilityElements serverElements;

    protected VulnerabilitiesAnalysis() {
    }

    /**
     * The asserts only run when assertions are enabled; otherwise a null or empty type reaches the
     * final throw.
     */
    public static VulnerabilitiesAnalysis getAnalysis(String type) throws AnalysisException {
        assert (type != null);
        assert (!"".equals(type));
        if ("java".equals(type)) {
            return new JavaVulnerabilitiesAnalysis();
        }
        if ("javascript".equals(type)) {
            return new JavaScriptAnalysis();
        }
        throw new AnalysisException("analysis type must be \"java\" or \"javascript\"");
    }

    /**
     * The Boolean is unboxed, so passing null throws NullPointerException before any work starts.
     */
    public Collection runAnalysis(Server server, String appJarLocation, Collection dependencyInfo,
        Boolean verbose)
        throws CallGraphBuilderCancelException, ClassHierarchyException, InvalidClassFileException,
        IOException, InterruptedException, WssServiceException, AnalysisException {
        this.verbose = verbose;
        return runAnalysis(server, appJarLocation, dependencyInfo);
    }

    public Collection runAnalysis(Server server, String appJarLocation, Collection dependencyInfo)
        throws CallGraphBuilderCancelException, ClassHierarchyException, InvalidClassFileException,
        IOException, InterruptedException, WssServiceException, AnalysisException {
        // Cleared first, so a value left from an earlier run cannot pass the null check after this
        // run.
        serverElements = null;
        GlobalVulnerabilityAnalysisResult globalVulnerabilityAnalysisResult = startAnalysis(server,
            appJarLocation, dependencyInfo);

        if (serverElements == null) {
            throw new AnalysisException("serverElements" + "==" + "null");
        }
        if (verbose) {
            LOG.info(new StringBuilder("VIA:globalVulnerabilityAnalysisResult ").
                append(new Gson().toJson(globalVulnerabilityAnalysisResult).toString()).toString());
        }
        // Translates the global result into one report per dependency, each keyed by a match
        // value.
        Set<VulnerabilityAnalysisResult> aggregatedReportSet =
            ApiTranslator.globalVulnerabilityToVulnerabilityAnalysis(
                globalVulnerabilityAnalysisResult);
        Map<String, DependencyInfo> sha1ToDependency = Utils.sha1ToDependencyInfo(dependencyInfo);
        if (verbose) {
            LOG.info(new StringBuilder("VIA:run ").
                append(new Gson().toJson(aggregatedReportSet).toString()).toString());
        }
        // Each report's match value is used as a sha1 key into the dependency map and attached to
        // that dependency.
        for (VulnerabilityAnalysisResult result : aggregatedReportSet) {
            sha1ToDependency.get(result.getMatchValue())
                .setVulnerabilityAnalysisResult(result);
        }
        // The map is built again from dependencyInfo, and each dependency in it is visited.
        Utils.sha1ToDependencyInfo(dependencyInfo).values().forEach((info) -> {
            // Dependencies with no report get an empty one keyed by their sha1, so every
            // dependency ends with a report.
            if (info.getVulnerabilityAnalysisResult() == null) {
                VulnerabilityAnalysisResult impactAnalysisReport = new VulnerabilityAnalysisResult();
                impactAnalysisReport.setMatchValue(info.getSha1());
                info.setVulnerabilityAnalysisResult(impactAnalysisReport);
            }
            // Every vulnerability the server listed for this sha1 gets an entry in the report,
            // with an empty element set when the analysis found nothing for it. For example,
            // server vulnerabilities A and B with only A reached give A with its elements and B
            // with an empty set.
            final Map<String, Collection<VulnerableArtifact>> sha1ToSerVuln = serverElements.sha1ToArtifacts;
            if (sha1ToSerVuln.containsKey(info.getSha1())) {
                final VulnerabilityAnalysisResult report =
                    info.getVulnerabilityAnalysisResult();
                for (VulnerableArtifact serverElement : sha1ToSerVuln
                    .get(info.getSha1())) {
                    // Only artifacts whose own sha1 equals the dependency's sha1 are counted, even
                    // within that sha1's bucket.
                    if (serverElement.sha1.equals(info.getSha1())) {
                        String vulnName = serverElement.vulnerability;
                        if (!report.getVulnerableElements().containsKey(vulnName)) {
                            Set<String> newSet = new LinkedHashSet<>();
                            report.getVulnerableElements().put(vulnName, newSet);
                        }
                    }
                }
            }
        });
        if (verbose) {
            LOG.info(new StringBuilder("VIA:result ").
                append(new Gson().toJson(dependencyInfo).toString()).toString());
        }
        return dependencyInfo;
    }

    /**
     * Can also be called directly; it returns the raw result without attaching it to the
     * dependencies.
     */
    public GlobalVulnerabilityAnalysisResult startAnalysis(Server server, String appJarLocation,
     Collection dependencies) throws
        CallGraphBuilderCancelException, ClassHierarchyException, InvalidClassFileException,
        IOException, InterruptedException, WssServiceException, AnalysisException {
        LOG.info("VIA:startAnalysis");
        if (verbose) {
            LOG.info(new StringBuilder("VIA:dependencyInfo :")
                .append(new Gson().toJson(dependencies).toString()).toString());
        }
        // mkdir creates only the last directory level; an existing directory is emptied instead.
        File out = new File(outputDir);
        if (!out.exists()) {
            out.mkdir();
        } else {
            FileUtils.cleanDirectory(out);
        }
        // May be null; that case is passed on to analysis and caught only in runAnalysis.
        this.serverElements = server.vulnerableElements(dependencies);
        if (verbose & this.serverElements != null) {
            LOG.info(new StringBuilder("VIA:serverElements Received:")
                .append(new Gson().toJson(serverElements).toString()).toString());
        }
        LOG.info("VIA:serverElements Received ");
        GlobalVulnerabilityAnalysisResult paths =
            analysis(dependencies, appJarLocation, serverElements);
        LOG.info("VIA:analysis end ");
        // Deletes the whole output directory, including files analysis wrote there, once the
        // result is in memory.
        if (!verbose) {
            FileUtils.deleteDirectory(out);
            LOG.info("VIA:delete  files");
        }
        return paths;
    }

    /**
     * Implementations get the dependencies, the application jar path and the server's elements,
     * and return paths grouped by dependency sha1.
     */
    protected abstract GlobalVulnerabilityAnalysisResult analysis(Collection dependencies,
        String appJarLocation, AnalysisVulnerabilityElements serverVulnerableElements)
        throws CallGraphBuilderCancelException,
        ClassHierarchyException, InvalidClassFileException, IOException, InterruptedException, AnalysisException;

    /**
     * Collects the application classes that the dot graphs show leading to each artifact's
     * elements. The first artifact of a sha1 supplies the artifactId filter, so every artifact
     * under one sha1 uses the same filter. Any exception is logged and rethrown as an
     * AnalysisException.
     */
    protected static Set<String> entryClassesFor(String appJarLocation,
        AnalysisVulnerabilityElements analysisVulnerabilityElements) throws AnalysisException {
        Set<String> result = new HashSet<>();
        for (String sha1 : analysisVulnerabilityElements.sha1ToArtifacts.keySet()) {
            Collection<VulnerableArtifact> vulnerableArtifacts = analysisVulnerabilityElements.sha1ToArtifacts
                .get(sha1);
            for (VulnerableArtifact vulnerableArtifact : vulnerableArtifacts) {
                Set<String> methods = new HashSet<>();
                for (String method : vulnerableArtifact.elementSet()) {
                    methods.add(method.toString());
                }
                try {
                    String artId = vulnerableArtifacts.iterator().next().artifactId;
                    // Artifacts whose filter artifactId is null or empty add no classes.
                    if (artId != null && !"".equals(artId)) {
                        result.addAll(ReachableClassFinder
                            .findReachableClasses(appJarLocation, methods, artId,
                                System.getProperty("user.dir") + File.separator + "dots"));
                    }
                } catch (Exception e) {
                    LOG.error(new StringBuilder("VIA:").append(e.getMessage()).toString());
                    e.printStackTrace();
                    throw new AnalysisException(e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Matches by substring of the node's text, either as given or with dots turned into slashes.
     * For example, "com.foo.Bar" also matches a node containing "com/foo/Bar".
     */
    public static boolean matchesNode(CGNode n, String method) {
        if (n.toString().contains(method)) {
            return true;
        } else {
            if (method.contains(".")) {
                String[] split = method.split("[.]");
                String packageChain = "";
                String sep = "";
                for (String p : split) {
                    packageChain += sep + p;
                    sep = "/";
                }
                if (n.toString().contains(packageChain)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Keeps, per sha1, copies of the artifacts with only those elements whose text occurs
     * somewhere in the jdeps JSON. Artifacts left with no elements are omitted. For example,
     * elements {"a.B", "c.D"} with only "a.B" in the output keep just "a.B".
     */
    public static AnalysisVulnerabilityElements filterElements(
        AnalysisVulnerabilityElements serverVulnerableElements, JSONObject jdepsObject) {
        String jdepsCode = jdepsObject.toString();
        AnalysisVulnerabilityElements result = new AnalysisVulnerabilityElements();
        for (String sha1 : serverVulnerableElements.sha1ToArtifacts.keySet()) {
            for (VulnerableArtifact serverElement : serverVulnerableElements.sha1ToArtifacts
                .get(sha1)) {
                VulnerableArtifact resultItem = new VulnerableArtifact(serverElement.sha1,
                    serverElement.artifactId);
                resultItem.vulnerability = serverElement.vulnerability;
                for (String element : serverElement.elementSet()) {
                    if (jdepsCode.contains(element)) {
                        resultItem.elements.add(element);
                    }
                }
                if (resultItem.elementSet().size() > 0) {
                    if (!result.sha1ToArtifacts.containsKey(sha1)) {
                        result.sha1ToArtifacts.put(sha1, new HashSet<>());
                    }
                    result.sha1ToArtifacts.get(sha1).add(resultItem);
                }
            }
        }
        return result;
    }

    private static final Logger LOG = LoggerFactory.getLogger(VulnerabilitiesAnalysis.class);
}
