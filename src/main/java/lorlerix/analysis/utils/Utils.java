/*
 * Static helpers over the dependency collection, which is typed raw and holds DependencyInfo
 * objects, so each element is cast and any other type throws ClassCastException. systemPaths and
 * classpath together give a path list for a tool classpath, sha1ToDependencyInfo indexes the
 * dependencies for the service request, and dependentsOf turns the jdeps edges read by
 * JdepsSupport around to find the users of one class.
 */
package lorlerix.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.GraphCache;
import unnamed.JdepsSupport;

public final class Utils {

    /**
     * The file paths of the dependencies.
     */
    public static String[] systemPaths(Collection dependencies) {
        List<String> paths = new ArrayList<>();
        for (Object dependency : dependencies) {
            paths.add(((DependencyInfo) dependency).getSystemPath());
        }
        return paths.toArray(new String[0]);
    }

    /**
     * The classpath made of the given paths.
     */
    public static String classpath(String[] paths) {
        // For {"a.jar", "b.jar"} this gives "a.jar:b.jar" on Unix and "a.jar;b.jar" on Windows; an
        // empty array gives an empty string.
        return String.join(File.pathSeparator, paths);
    }

    /**
     * Makes the folder exist and be empty.
     */
    public static void emptyDirectory(File dir) throws IOException {
        // The folder is made before it is cleaned, because cleaning a folder that does not exist
        // fails.
        FileUtils.forceMkdir(dir);
        FileUtils.cleanDirectory(dir);
    }

    /**
     * The labels of the classes that depend on className, as the jdeps dot files under dotsDir
     * tell.
     */
    public static Set<String> dependentsOf(String dotsDir, String className) {
        JSONObject edges;
        try {
            edges = JdepsSupport.readDotFiles(dotsDir);
        } catch (IOException e) {
            // Rethrown unchecked, so the method declares no IOException.
            throw new UncheckedIOException(e);
        }
        Set<String> dependents = new HashSet<>();
        for (String source : edges.keySet()) {
            for (Object target : edges.getJSONArray(source)) {
                // Targets carry an archive suffix, as in "com.codec.Encoder (codec-1.0.jar)",
                // which classNameOf drops before the comparison; sources are added with their own
                // suffix kept.
                if (GraphCache.classNameOf(target.toString()).equals(className)) {
                    dependents.add(source);
                }
            }
        }
        return dependents;
    }

    public static Map<String, DependencyInfo> sha1ToDependencyInfo(Collection dependencies) {
        Map<String, DependencyInfo> result = new HashMap<>();
        for (Object dependency : dependencies) {
            // A later dependency with the same sha1 replaces the earlier one.
            result.put(((DependencyInfo) dependency).getSha1(), (DependencyInfo) dependency);
        }
        return result;
    }
}
