package com.mivorio.dev920356.app1061173;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are unique within the process.
 */
public final class IdGenerator {
  private static final AtomicInteger last = new AtomicInteger();

  private IdGenerator() {
  }

  public static int next() {
    return last.incrementAndGet();
  }
}
