/*
 * Finds, for each vulnerable function the service reported, the call paths that lead to it from
 * the application script. WALA's prologue, the application script and every dependency script are
 * loaded into one scope, front-end errors end the run as AnalysisException, and a call graph is
 * built with the scripts' top-level code as roots. Then, for every sha1, artifact and element, a
 * breadth-first search from each entrypoint of the application script gives at most one path per
 * entry, stored as a TypedCallPath of the AstMethod nodes on it. Only elements with at least one
 * path reach the result.
 */
package lorlerix.analysis.vulnerabilities;

import com.ibm.wala.cast.ir.ssa.AstIRFactory;
import com.ibm.wala.cast.js.ipa.callgraph.JSAnalysisOptions;
import com.ibm.wala.cast.js.ipa.callgraph.JSCallGraphUtil;
import com.ibm.wala.cast.js.ipa.callgraph.JSZeroOrOneXCFABuilder;
import com.ibm.wala.cast.js.loader.JavaScriptLoader;
import com.ibm.wala.cast.js.loader.JavaScriptLoaderFactory;
import com.ibm.wala.cast.js.translator.CAstRhinoTranslatorFactory;
import com.ibm.wala.cast.loader.AstMethod;
import com.ibm.wala.cast.tree.CAstSourcePositionMap.Position;
import com.ibm.wala.cast.util.Util;
import com.ibm.wala.classLoader.Module;
import com.ibm.wala.classLoader.SourceURLModule;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.CallGraphBuilderCancelException;
import com.ibm.wala.ipa.callgraph.propagation.cfa.ZeroXInstanceKeys;
import com.ibm.wala.ipa.cha.ClassHierarchyException;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;
import com.ibm.wala.util.WalaException;
import com.ibm.wala.util.graph.traverse.BFSPathFinder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AnalysisException;
import unnamed.CodeInvocation;
import unnamed.NodeMatcher;
import unnamed.TypedCallPath;
import unnamed.VulnerabilityPaths;
import unnamed.VulnerableArtifact;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Builds a call graph of the application script and the dependency scripts with WALA's JavaScript
 * front end, and finds the paths from the application script to each vulnerable function.
 */
public class JavaScriptAnalysis extends VulnerabilitiesAnalysis {

    private static final Logger LOG = LoggerFactory.getLogger(VulnerabilitiesAnalysis.class);

    /**
     * Protected, so only the package or subclasses create instances.
     */
    protected JavaScriptAnalysis() {
    }

    @Override
    protected GlobalVulnerabilityAnalysisResult analysis(Collection dependencies, String appJarLocation,
        AnalysisVulnerabilityElements serverVulnerableElements)
        throws CallGraphBuilderCancelException,
        ClassHierarchyException, InvalidClassFileException, IOException, InterruptedException, AnalysisException {
        LOG.info("VIA: start javascript analysis");
        // The canonical path is the string every node's file is compared with to tell application
        // from library, so fileOf must yield exactly this form.
        String appScript = new File(appJarLocation).getCanonicalPath();
        List<Module> scripts = new ArrayList<>();
        // Without the prologue no call between functions is found.
        scripts.add(JSCallGraphUtil.getPrologueFile("prologue.js"));
        scripts.add(new SourceURLModule(new File(appScript).toURI().toURL()));
        for (String script : Utils.systemPaths(dependencies)) {
            // Dependency scripts are made canonical the same way, so fileOf gives comparable paths
            // for their nodes.
            scripts.add(new SourceURLModule(new File(script).getCanonicalFile().toURI().toURL()));
        }
        // Set before makeLoaders, which reads the translator factory from JSCallGraphUtil.
        JSCallGraphUtil.setTranslatorFactory(new CAstRhinoTranslatorFactory());
        JavaScriptLoaderFactory loaders = JSCallGraphUtil.makeLoaders();
        AnalysisScope scope = JSCallGraphUtil.makeScope(scripts.toArray(new Module[0]), loaders, JavaScriptLoader.JS);
        IClassHierarchy cha = JSCallGraphUtil.makeHierarchy(scope, loaders);
        try {
            // Parse errors in any script surface here as WalaException and are rethrown with their
            // message only.
            Util.checkForFrontEndErrors(cha);
        } catch (WalaException e) {
            throw new AnalysisException(e.getMessage());
        }
        JSAnalysisOptions options = JSCallGraphUtil.makeOptions(scope, cha, JSCallGraphUtil.makeScriptRoots(cha));
        // The one-CFA flag is off, the null arguments leave the optional application context
        // selector and interpreter unset, and abstract objects are named by allocation site.
        CallGraph callGraph = new JSZeroOrOneXCFABuilder(cha, options, JSCallGraphUtil.makeCache(AstIRFactory.makeDefaultFactory()),
            null, null, ZeroXInstanceKeys.ALLOCATIONS, false).makeCallGraph(options, null);
        LOG.info("VIA: done javascript call graph");

        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        // Matching runs per element, so an element listed in two artifacts is searched twice and
        // gives two VulnerabilityPaths.
        for (String sha1 : serverVulnerableElements.sha1ToArtifacts.keySet()) {
            for (VulnerableArtifact vulnerableArtifact : serverVulnerableElements.sha1ToArtifacts.get(sha1)) {
                for (String element : vulnerableArtifact.elementSet()) {
                    // WALA's synthetic nodes, such as the constructors, also carry the name, and
                    // are no function of the scripts.
                    NodeMatcher matcher = new NodeMatcher(element);
                    Predicate<CGNode> target = n -> n.getMethod() instanceof AstMethod && matcher.test(n);
                    VulnerabilityPaths vp = new VulnerabilityPaths(element);
                    for (CGNode entry : callGraph.getEntrypointNodes()) {
                        // Only entries in the application script start a search, so a path that
                        // begins in a dependency's top-level code is never reported.
                        if (!appScript.equals(fileOf(entry))) {
                            continue;
                        }
                        // Breadth-first search keeps one shortest path per entry; null means the
                        // entry reaches no matching node.
                        List<CGNode> path = new BFSPathFinder<>(callGraph, entry, target).find();
                        if (path != null) {
                            TypedCallPath cp = new TypedCallPath(vulnerableArtifact.vulnerability);
                            for (CGNode reachable : path) {
                                // Nodes that are not AstMethods are left out, so a recorded path
                                // can skip steps of the call graph.
                                if (!(reachable.getMethod() instanceof AstMethod)) {
                                    continue;
                                }
                                String file = fileOf(reachable);
                                String function = reachable.getMethod().getDeclaringClass().getName().toString();
                                // The method name is cut from the last occurrence of the file name
                                // in the declaring class name onwards: for file lib.js and a class
                                // name ending in "lib.js/parse" it gives "lib.js/parse", the same
                                // form as the service's elements.
                                cp.add(new CodeInvocation(appScript.equals(file) ? "application" : "library",
                                    function.substring(function.lastIndexOf(new File(file).getName())),
                                    new File(file).getName(),
                                    ((AstMethod) reachable.getMethod()).getSourcePosition().getFirstLine()));
                            }
                            vp.paths.add(cp);
                        }
                    }
                    // An element that no application entry reaches adds nothing for its sha1.
                    if (!vp.paths.isEmpty()) {
                        result.add(sha1, vp);
                    }
                }
            }
        }
        return result;
    }

    private static String fileOf(CGNode node) {
        Position position = ((AstMethod) node.getMethod()).getSourcePosition();
        // The scheme-specific part decodes escapes, so "file:/tmp/my%20app/app.js" gives "/tmp/my
        // app/app.js", equal to the canonical path with its space.
        return URI.create(position.getURL().toString()).getSchemeSpecificPart();
    }
}
