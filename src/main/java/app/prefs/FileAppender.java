/*
 * Appends queued text lines to a file as UTF-8, one per line, under a lock so concurrent writers
 * do not interleave their batches.
 */
package app.prefs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An append-only log file
 *
 */
public class FileAppender {
  public final Lock lock = new ReentrantLock();
  public File file;

  public void writeLines(Queue<String> lines, int minCount) throws IOException {
    if (null == lines || lines.isEmpty()) return;
    lock.lock();
    try {
      if (null == file) return;
      // Opening in append mode keeps earlier content. The writer is closed, and so flushed, before
      // the lock is released.
      try (BufferedWriter out = new BufferedWriter(
          new OutputStreamWriter(new FileOutputStream(file, true), TextUtils2.UTF8))) {
        // Drains at most minCount lines and stops early if the queue runs out. Lines beyond
        // minCount stay queued; with a null file nothing is polled.
        for (int saved = 0; saved < minCount; ++saved) {
          String line = lines.poll();
          if (null == line) break;
          out.write(line);
          out.newLine();
        }
      }
    } finally {
      lock.unlock();
    }
  }
}
