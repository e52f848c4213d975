/*
 * Runs the Java flavour of the vulnerability analysis in two passes. First it runs the jdeps tool
 * over the application jar and its dependency classpath and keeps only the server-reported
 * elements that appear in jdeps's class-level dependency output. Then it builds a call graph from
 * the entry classes that reach those elements, and searches it for call paths. The surviving paths
 * are grouped per dependency sha1, written to files under the output directory and returned. The
 * dots directory written by jdeps is read by later steps in the same run, so it must stay in place
 * until the end of the method.
 */
package lorlerix.analysis.vulnerabilities;

import com.google.gson.Gson;
import com.ibm.wala.classLoader.ShrikeClass;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.CallGraphBuilderCancelException;
import com.ibm.wala.ipa.cha.ClassHierarchyException;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;
import com.ibm.wala.util.graph.traverse.BFSPathFinder;
import com.ibm.wala.core.util.strings.Atom;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AnalysisException;
import unnamed.CallGraphs;
import unnamed.CodeInvocation;
import unnamed.Initializer;
import unnamed.JdepsSupport;
import unnamed.NodeMatcher;
import unnamed.Pair;
import unnamed.TypedCallPath;
import unnamed.VulnerabilityPaths;
import unnamed.VulnerableArtifact;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Created only through VulnerabilitiesAnalysis.getAnalysis("java"), whose startAnalysis prepares
 * outputDir and the server elements before calling analysis.
 */
public class JavaVulnerabilitiesAnalysis extends VulnerabilitiesAnalysis {

    /**
     * Directory that jdeps fills with .dot files, resolved against the working directory at
     * construction time; it is read back and, unless verbose, deleted at the end of analysis.
     */
    private String dotsDir = System.getProperty("user.dir") + File.separator + "dots";
    private static final Logger LOG = LoggerFactory.getLogger(VulnerabilitiesAnalysis.class);

    protected JavaVulnerabilitiesAnalysis() {
    }

    @Override
    protected GlobalVulnerabilityAnalysisResult analysis(Collection dependencyInfo, String appJarLocation
        , AnalysisVulnerabilityElements serverVulnerableElements)
        throws CallGraphBuilderCancelException,
        ClassHierarchyException, InvalidClassFileException, IOException, InterruptedException, AnalysisException {
        LOG.info("VIA: start java analysis");
        // The dependency list is turned into file-system paths and then into one classpath string,
        // which feeds both jdeps and the WALA scope file.
        String classpath = Utils.classpath(Utils.systemPaths(dependencyInfo));
        if (verbose) {
            LOG.info(new StringBuilder("VIA:cp :").append(new Gson().toJson(classpath).toString()).toString());
        }
        // Constructed only for its side effects; the result is not kept.
        new Initializer();
        // Old .dot files from an earlier run are removed first, so readDotFiles only sees output
        // from this jdeps call.
        Utils.emptyDirectory(new File("dots"));
        // Each argument is handed on whole, so paths may contain spaces. Multi-release jars are
        // read at their base version.
        String[] command = {"jdeps", "-cp", classpath, "--multi-release", "base", "-recursive", "-dotoutput", "dots",
            "-verbose:class", appJarLocation};
        // jdeps prints its errors on both streams, so they are merged into one, and it is read to
        // the end before waiting, so that a full pipe cannot block jdeps.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading stdout fully before waitFor is what lets the check that follows search jdeps's
        // whole output.
        String debugOutput = JdepsSupport.readStream(p.getInputStream());
        // A non-zero exit fails the analysis, with jdeps's combined output as the message.
        if (p.waitFor() != 0) {
            throw new AnalysisException(debugOutput);
        }
        // A path that does not exist is only a warning on jdeps's standard output, with exit 0.
        if (debugOutput.contains("Path does not exist")) {
            throw new AnalysisException(debugOutput);
        }

        // Every .dot file jdeps wrote is read into one JSON object that the filtering step below
        // searches as plain text.
        JSONObject jdepsObject = JdepsSupport.readDotFiles(dotsDir);
        LOG.info("VIA: start jdeps");
        // Drops server elements whose text does not occur in the jdeps output, and drops artifacts
        // left with no elements.
        AnalysisVulnerabilityElements vulnerableEntities = filterElements(serverVulnerableElements, jdepsObject);
        if (verbose) {
            LOG.info(new StringBuilder("VIA:vulnerablEentities :")
                .append(new Gson().toJson(vulnerableEntities).toString()).toString());
        }
        LOG.info("VIA: end jdeps");
        // The jdeps result and the filtered elements are dumped as JSON files in outputDir; they
        // are removed with that directory afterwards unless verbose.
        final PrintWriter reachableEntitiesWriter = new PrintWriter(
            this.outputDir + File.separator + "ImpreciseReachableEntities.json");
        reachableEntitiesWriter.println(jdepsObject);
        reachableEntitiesWriter.close();
        final PrintWriter vulnerableEntitiesWriter = new PrintWriter(
            this.outputDir + File.separator + "vulnerablEentities.json");
        vulnerableEntitiesWriter.println(vulnerableEntities);
        vulnerableEntitiesWriter.close();
        LOG.info("VIA: start precise analysis");
        // The scope file lists the application jar and classpath for WALA; it must be written
        // before CallGraphs.prepareScope reads it below.
        JdepsSupport.writeScope(classpath, appJarLocation, this.outputDir + "/scopeFile");
        // Asks the dot-graph search which application classes lead to the vulnerable elements; any
        // failure there ends the analysis with an AnalysisException.
        Set<String> setOfEntryClass = entryClassesFor(appJarLocation, vulnerableEntities);
        if (verbose) {
            LOG.info(new StringBuilder("VIA:setOfEntryClass :")
                .append(new Gson().toJson(setOfEntryClass).toString()).toString());
        }

        LOG.info("VIA:  precise analysis entries");
        GlobalVulnerabilityAnalysisResult globalVulnerabilityAnalysisResult = new GlobalVulnerabilityAnalysisResult();
        // With no entry classes no call graph is built and an empty result is written and
        // returned.
        if (setOfEntryClass.size() > 0) {
            CallGraphs.prepareScope(this.outputDir + "/scopeFile");
            if (verbose) {
                LOG.info(new StringBuilder("VIA:try to built callGraph for  setOfEntryClass:")
                    .append(new Gson().toJson(setOfEntryClass).toString()).toString());
            }
            CallGraph callGraph = CallGraphs.build(setOfEntryClass);
            // A null call graph is treated like no entry classes: the result stays empty.
            if (callGraph != null) {
                if (verbose) {
                    LOG.info(new StringBuilder("VIA:done callGraph for  setOfEntryClass:")
                        .append(new Gson().toJson(setOfEntryClass).toString()).toString());
                }
                CallGraphs.writeDot(callGraph, this.outputDir + File.separator + "call_graph .dot");
                // Only the per-sha1 map of the findPaths result is merged into the returned
                // result.
                globalVulnerabilityAnalysisResult.addAll(findPaths(callGraph, vulnerableEntities).sha1ToPaths);
            }
        }
        final PrintWriter pathsWriter = new PrintWriter(this.outputDir + File.separator + "paths.json");
        pathsWriter.println(globalVulnerabilityAnalysisResult.toString());
        pathsWriter.close();
        File dotsDirFile = new File(dotsDir);
        try {
            // In verbose mode the dots directory is kept for inspection; a failed delete is only
            // logged and the result is still returned.
            if (!verbose) {
                FileUtils.forceDelete(dotsDirFile);
            }
        } catch (Exception e) {
            LOG.error(new StringBuilder("VIA:").append(e.getMessage()).toString());
        }
        return globalVulnerabilityAnalysisResult;
    }


    /**
     * Finds, for each vulnerable element, call paths from the call graph's entry points to a node
     * matched by that element, and converts every node on those paths into a CodeInvocation. It
     * works in three steps: collect (node, element, artifact) targets, search paths per target,
     * then group by artifact sha1.
     */
    private GlobalVulnerabilityAnalysisResult findPaths(CallGraph callGraph,
        AnalysisVulnerabilityElements analysisVulnerabilityElements)
        throws InvalidClassFileException {
        // A set, so a node matched twice by the same element and artifact is kept once.
        Set<Pair<CGNode, Pair<String, VulnerableArtifact>>> targets = new HashSet<>();
        // Keyed by (element, artifact); each value is a set of node lists, so the same path found
        // from several targets or entry points is stored once.
        Map<Pair<String, VulnerableArtifact>, Set<List<CGNode>>> paths = new HashMap<>();
        for (String sha1 : analysisVulnerabilityElements.sha1ToArtifacts.keySet()) {
            for (VulnerableArtifact vulnerableArtifact : analysisVulnerabilityElements.sha1ToArtifacts
                .get(sha1)) {
                for (String vulnerableElement : vulnerableArtifact.elementSet()) {
                    // Every call-graph node is tested against every element by substring match, so
                    // one element can yield several target nodes.
                    for (CGNode n : callGraph) {
                        if (VulnerabilitiesAnalysis.matchesNode(n, vulnerableElement)) {
                            targets.add(new Pair(n, new Pair(vulnerableElement, vulnerableArtifact)));
                        }
                    }
                }
            }
        }
        for (Pair<CGNode, Pair<String, VulnerableArtifact>> target : targets) {
            VulnerableArtifact vulnerableArtifact = target.second.second;
            String vulnerableElement = target.second.first;
            // The matcher is built from the element string alone, so targets that share an element
            // and artifact repeat the same search and add the same paths.
            NodeMatcher matcher = new NodeMatcher(vulnerableElement);
            for (CGNode n : callGraph.getEntrypointNodes()) {
                // A breadth-first search from this entry point to a node accepted by the matcher;
                // it gives one path, or null when none is reachable.
                List<CGNode> found = new BFSPathFinder(callGraph, n, matcher).find();
                if (found != null) {
                    // The found nodes are copied into a new list before being stored.
                    List<CGNode> path = new LinkedList<>();
                    path.addAll(found);
                    Pair<String, VulnerableArtifact> key = new Pair(vulnerableElement, vulnerableArtifact);
                    if (!paths.containsKey(key)) {
                        paths.put(key, new HashSet<>());
                    }
                    paths.get(key).add(path);
                }
            }
        }
        // Each (element, artifact) key becomes one VulnerabilityPaths added under the artifact's
        // sha1.
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        Iterator<Pair<String, VulnerableArtifact>> localIterator = paths.keySet().iterator();
        while (localIterator.hasNext()) {
            Pair<String, VulnerableArtifact> pair = localIterator.next();
            VulnerableArtifact vulnerableArtifact = pair.second;
            String vulnerableMethod = pair.first;
            Set<List<CGNode>> pathSet = paths.get(pair);
            VulnerabilityPaths vp = new VulnerabilityPaths(vulnerableMethod);
            for (List<CGNode> path : pathSet) {
                // Each path is tagged with the artifact's vulnerability name.
                TypedCallPath cp = new TypedCallPath(vulnerableArtifact.vulnerability);
                for (CGNode reachable : path) {
                    // The cast assumes every node's declaring class was loaded from bytecode as a
                    // ShrikeClass.
                    ShrikeClass shrikeClass = (ShrikeClass) reachable.getMethod().getDeclaringClass();
                    Atom methodName = reachable.getMethod().getName();
                    // The first character of the WALA type name is dropped, which removes the
                    // leading "L" of a class name.
                    String className = shrikeClass.getReference().getName().toString().substring(1);
                    // Turns a type name into dotted form. For example "Lcom/foo/Bar;" becomes
                    // "com.foo.Bar".
                    if (className.contains(",L")) {
                        className = className.replaceAll(",L", ",");
                    }
                    if (className.contains("/")) {
                        className = className.replaceAll("/", ".");
                    }
                    if (className.contains(";")) {
                        className = className.replaceAll(";", "");
                    }
                    // The loader name picks the context type. For example, a loader printing as
                    // "Application" gives "application", one containing "Extension" gives
                    // "library", and any other gives "unknown".
                    String loaderName = shrikeClass.getClassLoader().toString();
                    // Each step records the class and method as "className:methodName", the module
                    // entry name, and the first source line of the method's bytecode index 0.
                    cp.add(new CodeInvocation(
                        loaderName.toLowerCase().contains("application") ? "application" :
                            loaderName.toLowerCase().contains("extension") ? "library" : "unknown"
                        , className + ":" + methodName.toString(), shrikeClass.getModuleEntry().getName(),
                        reachable.getMethod().getSourcePosition(0).getFirstLine()));
                }
                vp.paths.add(cp);
            }

            result.add(vulnerableArtifact.sha1, vp);
        }
        if (verbose) {
            LOG.info(
                new StringBuilder("VIA:paths ").append(new Gson().toJson(result).toString()).toString());
        }
        return result;
    }
}
