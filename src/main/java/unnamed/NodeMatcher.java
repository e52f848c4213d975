/*
 * Wraps VulnerabilitiesAnalysis.matchesNode with a fixed element name so that it serves as a
 * Predicate, as in the BFSPathFinder searches.
 */
package unnamed;

import com.ibm.wala.ipa.callgraph.CGNode;

import java.util.function.Predicate;

import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;

public final class NodeMatcher implements Predicate<CGNode> {
   private final String name;

   public NodeMatcher(String name) {
      this.name = name;
   }

   public final boolean test(CGNode node) {
      return VulnerabilitiesAnalysis.matchesNode(node, this.name);
   }
}
