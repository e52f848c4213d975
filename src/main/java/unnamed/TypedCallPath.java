/*
 * Holds one call path: the vulnerability name it belongs to and its CodeInvocation steps in the
 * order added. Equality covers both.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public final class TypedCallPath {
   public String type;
   /**
    * Steps stay in insertion order, which is the order of the nodes in the found path.
    */
   public List codeInvocations = new LinkedList();

   public TypedCallPath(String type) {
      this.type = type;
   }

   public final void add(CodeInvocation codeInvocation) {
      this.codeInvocations.add(codeInvocation);
   }

   public final String toString() {
      return new StringBuilder("type:").append(this.type).append(",CodeInvocations:").append(this.codeInvocations.toString()).toString();
   }

   /**
    * Equal only when the type matches and the steps are equal in the same order.
    */
   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof TypedCallPath)) {
         return false;
      } else {
         TypedCallPath rhs = (TypedCallPath)o;
         return Objects.equals(this.codeInvocations, rhs.codeInvocations) && Objects.equals(this.type, rhs.type);
      }
   }

   public final int hashCode() {
      return Objects.hash(this.codeInvocations, this.type);
   }
}
