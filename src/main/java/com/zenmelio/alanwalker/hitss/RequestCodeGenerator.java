/*
 * Keeps one process-wide atomic counter, so calls from any thread get distinct codes from 1 upward
 * until the int wraps.
 */
package com.zenmelio.alanwalker.hitss;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh PendingIntent request code on each call.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger nextCode = new AtomicInteger(1);

    private RequestCodeGenerator() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}
