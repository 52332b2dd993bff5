/*
 * Serves paged slices of vector primitives per grid cell, keeping a forward-only read window for
 * each cell so that consecutive pages continue a traversal instead of restarting it. Windows are
 * dropped when the generation changes and capped at eight, evicting the least recently used.
 */
package dev.wasteland.projectpal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.Supplier;

final class VectorPages {
  private static final int MAX_CELLS = 8;
  // Access-ordered, so the least recently used cell is evicted first.
  private final LinkedHashMap<ProjectPalModels.CellCoordinate, Window> cells =
      new LinkedHashMap<>(16, 0.75f, true);
  private int generation;

  void reset(int generation) {
    this.generation = generation;
    cells.clear();
  }

  ProjectPalModels.VectorCellPage page(
      int generation, int x, int y, int cursor, int limit, Supplier<Traversal> start) {
    if (this.generation != generation) {
      reset(generation);
    }
    var key = new ProjectPalModels.CellCoordinate(x, y);
    var window = cells.get(key);
    // A window only moves forward, so a cursor behind its offset starts a fresh traversal.
    if (window == null || cursor < window.offset) {
      window = new Window(start.get());
      cells.put(key, window);
      if (cells.size() > MAX_CELLS) {
        cells.pollFirstEntry();
      }
    }
    try {
      return window.page(generation, x, y, cursor, limit);
    } catch (RuntimeException error) {
      cells.remove(key);
      throw error;
    }
  }

  interface Traversal {
    ProjectPalModels.VectorPrimitive next();

    boolean truncated();
  }

  private static final class Window {
    private final Traversal source;
    private final ArrayList<ProjectPalModels.VectorPrimitive> buffer = new ArrayList<>();
    private int offset;
    private boolean ended;

    Window(Traversal source) {
      this.source = source;
    }

    ProjectPalModels.VectorCellPage page(
        int generation, int x, int y, int cursor, int limit) {
      // Buffered items before the cursor are released first, and any remaining gap is skipped from
      // the source below.
      var discard = Math.min(cursor - offset, buffer.size());
      buffer.subList(0, discard).clear();
      offset += discard;
      while (!ended && offset < cursor) {
        if (source.next() == null) {
          ended = true;
        } else {
          offset++;
        }
      }
      // Reads one item past limit to detect more; for example, cursor 10 and limit 5 with six
      // items read gives next cursor 15 and keeps the sixth buffered.
      while (!ended && buffer.size() <= limit) {
        var primitive = source.next();
        if (primitive == null) {
          ended = true;
        } else {
          buffer.add(primitive);
        }
      }
      // Truncation is reported only on the final page.
      var more = buffer.size() > limit;
      return new ProjectPalModels.VectorCellPage(
          generation,
          x,
          y,
          cursor,
          more ? cursor + limit : null,
          !more && source.truncated(),
          buffer.subList(0, Math.min(limit, buffer.size())));
    }
  }
}
