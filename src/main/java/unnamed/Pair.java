/*
 * Mutable two-value holder whose equality and hash cover both fields; changing first or second
 * after it is put in a hash set or map changes its hash and loses it there.
 */
package unnamed;

import java.util.Objects;

public final class Pair<A, B> {
   public A first;
   public B second;

   public Pair(A first, B second) {
      this.first = first;
      this.second = second;
   }

   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof Pair)) {
         return false;
      } else {
         Pair rhs = (Pair)o;
         return Objects.equals(this.first, rhs.first) && Objects.equals(this.second, rhs.second);
      }
   }

   public final int hashCode() {
      return Objects.hash(this.first, this.second);
   }
}
