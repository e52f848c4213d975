/*
 * Links the analysis to jdeps and WALA through text files: readDotFiles merges the per-archive dot
 * files that jdeps writes into one JSON map of class edges, and writeScope writes the scope file
 * that CallGraphs.prepareScope reads. readStream collects a tool's output as UTF-8 text.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public final class JdepsSupport {
   /**
    * Matches one quoted edge such as "com.shop.Cart" -> "com.codec.Encoder (codec-1.0.jar)", with
    * the two labels as groups 1 and 2; a label that holds a quote does not match.
    */
   private static final Pattern EDGE = Pattern.compile("\"([^\"]+)\"\\s*->\\s*\"([^\"]+)\"");

   public static String readStream(InputStream stream) throws IOException {
      return IOUtils.toString(stream, StandardCharsets.UTF_8);
   }

   /**
    * One key per source class, labelled "class (archive)" after its dot file, mapped to the labels
    * of the classes it uses. summary.dot holds packages, not classes, and is skipped.
    */
   public static JSONObject readDotFiles(String dotsDir) throws IOException {
      JSONObject result = new JSONObject();
      // listFiles gives null for a missing or unreadable folder, which the loop below treats as no
      // files.
      File[] dotFiles = new File(dotsDir).listFiles((dir, name) -> name.endsWith(".dot") && !name.equals("summary.dot"));
      for (File dotFile : dotFiles == null ? new File[0] : dotFiles) {
         // shop.jar.dot gives the archive shop.jar, appended to each source as "com.shop.Cart
         // (shop.jar)".
         String archive = dotFile.getName().substring(0, dotFile.getName().length() - ".dot".length());
         Matcher edge = EDGE.matcher(FileUtils.readFileToString(dotFile, StandardCharsets.UTF_8));
         while (edge.find()) {
            // append always stores a JSON array under the key, so a source collects all its
            // targets, duplicates included, and Utils can read every value with getJSONArray.
            result.append(edge.group(1) + " (" + archive + ")", edge.group(2));
         }
      }
      return result;
   }

   /**
    * The JDK is the Primordial loader, the application jar the Application loader and every
    * classpath jar an Extension loader.
    */
   public static void writeScope(String classpath, String appJarLocation, String scopeFile) throws IOException {
      PrintWriter scope = new PrintWriter(scopeFile);
      scope.println("Primordial,Java,stdlib,none");
      scope.println("Primordial,Java,jarFile,primordial.jar.model");
      scope.println("Application,Java,jarFile," + new File(appJarLocation).getAbsolutePath());
      for (String jar : classpath.split(File.pathSeparator)) {
         // An empty classpath splits to one empty string, which is skipped here, so no
         // dependencies means no Extension lines.
         if (!jar.isEmpty()) {
            scope.println("Extension,Java,jarFile," + new File(jar).getAbsolutePath());
         }
      }
      scope.close();
   }
}
