// Stand-in for androidx.core's Consumer (an AAR that Maven cannot put on a class path).
package androidx.core.util;

public interface Consumer<T> {
  void accept(T t);
}
