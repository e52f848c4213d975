/*
 * Holds one vulnerable artifact from the server: its sha1, artifactId, vulnerability name and
 * element strings. Equality and hash cover all four fields.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class VulnerableArtifact {
   public String sha1;
   public String vulnerability;
   public String artifactId;
   /**
    * A raw collection, a HashSet by default; it is filled directly by filterElements.
    */
   public Collection elements;

   public VulnerableArtifact(String sha1, String artifactId) {
      this.elements = new HashSet();
      this.sha1 = sha1;
      this.artifactId = artifactId;
   }

   /**
    * Returns a new set, so changing it leaves elements untouched; null elements give an empty set.
    */
   public final Set<String> elementSet() {
      Set<String> s = new HashSet<>();
      if (this.elements != null) {
         s.addAll(this.elements);
      }

      return s;
   }

   public final String toString() {
      return new StringBuilder("[sha1:").append(this.sha1).append(",artifactId:").append(this.artifactId).append(",elements:").append(this.elements).append(",vulnerability:").append(this.vulnerability).append("]").toString();
   }

   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof VulnerableArtifact)) {
         return false;
      } else {
         VulnerableArtifact rhs = (VulnerableArtifact)o;
         return Objects.equals(this.vulnerability, rhs.vulnerability) && Objects.equals(this.elements, rhs.elements) && Objects.equals(this.sha1, rhs.sha1) && Objects.equals(this.artifactId, rhs.artifactId);
      }
   }

   /**
    * The hash includes elements, so adding elements after the object is placed in a hash set
    * changes its hash code.
    */
   public final int hashCode() {
      return Objects.hash(this.vulnerability, this.elements, this.sha1, this.artifactId);
   }
}
