/*
 * Walks the class-level dependency graphs written as .dot files, outward from the vulnerable
 * classes, to find the classes that end each chain. findReachableClasses seeds the walk with the
 * dependents of the vulnerable classes, keeping them only when one matches the artifact filter.
 * traverse then expands level by level: classes with edges into the current filters become the
 * next filters, and their unvisited dependents become the next classes to read. A static visited
 * map is shared by both methods and rebuilt on each call.
 */
package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.MutableNodePoint;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;

public final class ReachableClassFinder {

    private static final Logger LOG = LoggerFactory.getLogger(VulnerabilitiesAnalysis.class);
    /**
     * Maps a class to the exposed classes already processed for it; it is reset at the start of
     * each findReachableClasses call.
     */
    private static Map<String, Set<String>> visitedFrom;

    /**
     * Returns the end classes of chains found while reading graphs of classes whose names contain
     * the jar's root name.
     */
    public static Set findReachableClasses(String appJarLocation, Set<String> vulnerableClasses,
        String filter, String dotsDir) {
        visitedFrom = new HashMap<>();
        // The root is the jar's file name before its first dot. For example, "app-1.0.jar" gives
        // "app-1".
        String root = new File(appJarLocation).getName().replace(".", "__DOT__").split("__DOT__")[0];
        Set<String> exposedClasses = new HashSet<>();
        Iterator classIterator = vulnerableClasses.iterator();

        while(classIterator.hasNext()) {
            String className = (String)classIterator.next();
            Set<String> dependentClasses = Utils.dependentsOf(dotsDir, className);
            Iterator dependentIterator = dependentClasses.iterator();

            while(dependentIterator.hasNext()) {
                String cn = (String)dependentIterator.next();
                // If any dependent of a vulnerable class contains the filter, all of that class's
                // dependents are added, not only the matching one.
                if (cn.contains(filter)) {
                    exposedClasses.addAll(dependentClasses);
                }
            }
        }

        HashSet<String> connectedClasses = new HashSet<>();
        Set<String> terminalClasses = new HashSet<>();
        traverse(exposedClasses, vulnerableClasses, dotsDir, connectedClasses, terminalClasses, root);
        return terminalClasses;
    }

    /**
     * Each pass reads the graph of every exposed class. For each edge whose target class matches a
     * filter, the source class is handled once per exposed class. Its dependents not yet visited
     * from it form the next pass. When it has none, or none unvisited, it is recorded as reachable
     * and, when the exposed class name contains root, as a result.
     */
    private static void traverse(Set<String> exposedClasses, Set<String> filters, String dotsDir,
        Set<String> reachableClasses, Set<String> filteredClasses, String root) {
        Set<String> next;
        while(exposedClasses.size() > 0) {
            next = new HashSet<>();
            Set<String> filterArg = new HashSet<>();
            Iterator exposedClass = exposedClasses.iterator();

            while(exposedClass.hasNext()) {
                String className = (String)exposedClass.next();
                MutableGraph graph;
                try {
                    // Each class's graph is built once and cached in GraphCache.graphs for later
                    // passes and calls.
                    if (!GraphCache.graphs.containsKey(className)) {
                        GraphCache.graphs.put(className, GraphCache.build(className));
                    }

                    graph = GraphCache.graphs.get(className);
                } catch (Exception e) {
                    LOG.error(new StringBuilder("VIA").append(e.getMessage()).toString());
                    System.out.println("--- ERROR ----");
                    // Any failure ends the whole traversal and is handed on to the caller.
                    throw new IllegalStateException(e);
                }

                Iterator nodeIterator = graph.nodes().iterator();

                while(nodeIterator.hasNext()) {
                    MutableNode node = (MutableNode)nodeIterator.next();
                    String from = node.label().toString();
                    Iterator linkIterator = node.links().iterator();

                    while(linkIterator.hasNext()) {
                        Link link = (Link)linkIterator.next();
                        String to = ((MutableNodePoint)link.to()).node().label().toString();
                        // An empty filter set matches every target.
                        if (matchesAny(filters, GraphCache.classNameOf(to.toString()))) {
                            // Skips a source class that this exposed class has already processed,
                            // which keeps repeated edges from being handled twice.
                            if (!visitedFrom.containsKey(GraphCache.classNameOf(from.toString()))
                                || !((Set)visitedFrom.get(GraphCache.classNameOf(from.toString()))).contains(className)) {
                                if (!visitedFrom.containsKey(GraphCache.classNameOf(from.toString()))) {
                                    visitedFrom.put(GraphCache.classNameOf(from.toString()),
                                        new HashSet());
                                }

                                ((Set)visitedFrom.get(GraphCache.classNameOf(from.toString()))).add(className);
                                // Source classes matched in this pass become the filters for the
                                // next pass.
                                filterArg.add(GraphCache.classNameOf(from.toString()));
                                try {
                                    Set<String> calledClasses =
                                        Utils
                                            .dependentsOf(dotsDir, GraphCache.classNameOf(from.toString()));
                                    if (calledClasses.size() > 0) {
                                        // set when a called class has not been visited from this class yet
                                        boolean hasUnvisited = false;

                                        for(Iterator calledIterator = calledClasses.iterator();
                                            calledIterator.hasNext(); ) {
                                            String cn = (String)calledIterator.next();
                                            // A dependent counts as unvisited when it is not yet
                                            // in the source class's visited set.
                                            if (!((Set)visitedFrom
                                                .get(GraphCache.classNameOf(from.toString())))
                                                .contains(cn)) {
                                                next.add(cn);
                                                hasUnvisited = true;
                                            }
                                        }

                                        if (!hasUnvisited) {
                                            reachableClasses
                                                .add(GraphCache.classNameOf(from.toString()));
                                            if (className.contains(root)) {
                                                filteredClasses.add(GraphCache
                                                    .classNameOf(from.toString()));
                                            }
                                        }
                                    } else {
                                        reachableClasses.add(GraphCache.classNameOf(from.toString()));
                                        if (className.contains(root)) {
                                            filteredClasses.add(GraphCache
                                                .classNameOf(from.toString()));
                                        }
                                    }
                                } catch (Exception e) {
                                    LOG.error(new StringBuilder("VIA").append(e.getMessage())
                                        .toString());
                                    System.out.println("--- ERROR ----");
                                    throw new IllegalStateException(e);
                                }
                            }
                        }
                    }
                }
            }

            // The walk ends when a pass yields no new classes to read.
            if (next.size() <= 0) {
                break;
            }

            exposedClasses = next;
            filters = filterArg;
        }

    }

    /**
     * True when the candidate contains any element as a substring, or when the set is empty.
     */
    private static boolean matchesAny(Set<String> set, String candidate) {
        if (set.size() == 0) {
            return true;
        } else {
            boolean contained = false;
            Iterator elementIterator = set.iterator();

            while(elementIterator.hasNext()) {
                String element = (String)elementIterator.next();
                if (candidate.toString().contains(element)) {
                    contained = true;
                    break;
                }
            }

            return contained;
        }
    }
}
