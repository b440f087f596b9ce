// Stand-in for Minecraft's holder set, not the game's own type: only the named set a tag binds.
package net.minecraft;

import java.util.List;
import java.util.stream.Stream;

public interface class_6885 {
    final class class_6888<T> {
        private final List<class_6880<T>> holders;

        public class_6888(List<class_6880<T>> holders) {
            this.holders = holders;
        }

        public Stream<class_6880<T>> method_40239() {
            return holders.stream();
        }
    }
}
