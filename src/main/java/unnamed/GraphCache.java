/*
 * Locates and parses the per-archive jdeps dot files and strips the archive suffix from class
 * labels, which lets Utils.dependentsOf compare bare class names. The graphs map is a public,
 * unsynchronised static that the shown code never fills.
 */
package unnamed;

import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The parsed jdeps graphs, by class label. A label such as "com.app.Main (app.jar)" names its
 * archive in parentheses, and the graph is that archive's dot file under the dots folder.
 */
public final class GraphCache {
   public static Map<String, MutableGraph> graphs = new HashMap<>();

   public static MutableGraph build(String label) throws IOException {
      // For "com.app.Main (app.jar)" the archive is "app.jar", read from dots/app.jar.dot under
      // the working directory; a label without parentheses throws StringIndexOutOfBoundsException.
      String archive = label.substring(label.lastIndexOf('(') + 1, label.lastIndexOf(')'));
      File dot = new File(System.getProperty("user.dir") + File.separator + "dots", archive + ".dot");
      return Parser.read(dot);
   }

   public static String classNameOf(String label) {
      // Only the first " (" counts, and a label without one comes back unchanged.
      int archiveStart = label.indexOf(" (");
      return archiveStart < 0 ? label : label.substring(0, archiveStart);
   }
}
