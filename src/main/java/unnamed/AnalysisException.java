/*
 * Checked exception that carries only a message, never a cause.
 */
package unnamed;

public class AnalysisException extends Exception {

   public AnalysisException(String message) {
      super(message);
   }
}
