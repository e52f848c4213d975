/*
 * Builds WALA call graphs for Java bytecode and writes them as Graphviz text. prepareScope must
 * run first: it reads a scope file, applies the exclusions file and builds the class hierarchy
 * into static fields, which every later build shares until prepareScope runs again. build turns
 * named application classes into entrypoints and runs a 0-CFA builder, and writeDot prints each
 * caller-to-callee edge by method signature.
 */
package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.Language;
import com.ibm.wala.core.util.config.AnalysisScopeReader;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.AnalysisOptions;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.CallGraphBuilderCancelException;
import com.ibm.wala.ipa.callgraph.Entrypoint;
import com.ibm.wala.ipa.callgraph.impl.DefaultEntrypoint;
import com.ibm.wala.ipa.callgraph.impl.Util;
import com.ibm.wala.ipa.cha.ClassHierarchyException;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A 0-CFA call graph over the scope that prepareScope reads, with WALA's regression exclusions.
 */
public final class CallGraphs {
   /**
    * Set only by prepareScope and read by build, so build needs prepareScope to have run.
    */
   private static AnalysisScope scope;
   private static IClassHierarchy cha;

   public static void prepareScope(String scopeFile) throws IOException, ClassHierarchyException {
      // The exclusions file is given by a relative path and so is resolved against the working
      // directory.
      scope = AnalysisScopeReader.instance.readJavaScope(scopeFile,
         new File("Java60RegressionExclusions.txt"), CallGraphs.class.getClassLoader());
      cha = ClassHierarchyFactory.make(scope);
   }

   /**
    * The entrypoints are the declared methods of the application classes named; null when none of
    * them is found.
    */
   public static CallGraph build(Set<String> entryClasses) throws CallGraphBuilderCancelException {
      List<Entrypoint> entrypoints = new ArrayList<>();
      for (String entryClass : entryClasses) {
         // A dotted name becomes a JVM type name, as com.app.Main to Lcom/app/Main; a class absent
         // from the Application loader gives null and is skipped.
         IClass type = cha.lookupClass(TypeReference.findOrCreate(ClassLoaderReference.Application,
            "L" + entryClass.replace('.', '/')));
         if (type != null) {
            // Every declared method, constructors and private methods included, becomes an
            // entrypoint, not only main.
            for (IMethod method : type.getDeclaredMethods()) {
               entrypoints.add(new DefaultEntrypoint(method, cha));
            }
         }
      }
      // With no entrypoints null is returned instead of a graph, so callers must check for it.
      if (entrypoints.isEmpty()) {
         return null;
      }
      AnalysisOptions options = new AnalysisOptions(scope, entrypoints);
      return Util.makeZeroCFABuilder(Language.JAVA, options, new AnalysisCacheImpl(), cha)
         .makeCallGraph(options, null);
   }

   public static void writeDot(CallGraph callGraph, String file) throws IOException {
      PrintWriter dot = new PrintWriter(file);
      dot.println("digraph \"call graph\" {");
      for (CGNode node : callGraph) {
         for (Iterator<CGNode> callees = callGraph.getSuccNodes(node); callees.hasNext(); ) {
            // Full signatures serve as quoted node ids, such as
            // "com.app.Main.main([Ljava/lang/String;)V", so one method appears as one dot node
            // whichever edges name it.
            dot.println("   \"" + node.getMethod().getSignature() + "\" -> \""
               + callees.next().getMethod().getSignature() + "\";");
         }
      }
      dot.println("}");
      dot.close();
   }
}
