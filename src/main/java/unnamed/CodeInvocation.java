/*
 * Holds one step of a call path: the context type, a "class:method" string, the module name and a
 * line number, with value equality over all four.
 */
package unnamed;

import java.util.Objects;

public final class CodeInvocation {
   public String contextType;
   public String methodName;
   public String moduleName;
   public int lineNumber;

   /**
    * Two invocations are equal when all four fields match, null fields included.
    */
   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof CodeInvocation)) {
         return false;
      } else {
         CodeInvocation rhs = (CodeInvocation)o;
         return this.lineNumber == rhs.lineNumber && Objects.equals(this.moduleName, rhs.moduleName) && Objects.equals(this.contextType, rhs.contextType) && Objects.equals(this.methodName, rhs.methodName);
      }
   }

   public final int hashCode() {
      return Objects.hash(this.lineNumber, this.moduleName, this.contextType, this.methodName);
   }

   public CodeInvocation(String contextType, String methodName, String moduleName, int linenumber) {
      this.contextType = contextType;
      this.methodName = methodName;
      this.moduleName = moduleName;
      this.lineNumber = linenumber;
   }

   /**
    * Only the context type and method name are printed; module and line are left out.
    */
   public final String toString() {
      return new StringBuilder("contextType:").append(this.contextType).append(",methodName:").append(this.methodName).toString();
   }
}
