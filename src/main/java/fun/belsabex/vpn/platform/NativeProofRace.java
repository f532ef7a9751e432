/*
 * Runs the checker on each candidate in its own daemon thread and takes replies in completion
 * order. The calling thread polls every 100 ms and calls the guard between polls and after each
 * reply, so a guard exception ends the wait. The first ready reply wins, false replies that came
 * before it are collected as unavailable, and if none is ready the result's ready field is null.
 * The finally block always cancels the checks and waits up to 1500 ms for the workers to stop.
 */
package fun.belsabex.vpn.platform;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Checks one or two distinct candidates concurrently and returns the first that proves ready,
 * together with the candidates that answered as unavailable before it.
 */
final class NativeProofRace {
    interface Checker<T> {
        boolean check(T candidate) throws Exception;
    }

    interface Guard {
        void check() throws Exception;
    }

    static final class Result<T> {
        final T ready;
        final double proofAt;
        final List<T> unavailable;

        Result(T ready, double proofAt, List<T> unavailable) {
            this.ready = ready;
            this.proofAt = proofAt;
            // The list is copied before wrapping, so later additions to the passed list do not
            // show through.
            this.unavailable = Collections.unmodifiableList(new ArrayList<>(unavailable));
        }
    }

    private NativeProofRace() { }

    static <T> Result<T> check(List<T> candidates, Checker<T> checker, Guard guard,
            NativeApi.Clock clock) throws Exception {
        // Distinctness uses equals and hashCode, so two equal candidates are rejected even when
        // they are different instances.
        if (candidates.size() < 1 || candidates.size() > 2
                || new HashSet<>(candidates).size() != candidates.size()) {
            throw NativePolicy.error("format");
        }
        guard.check();
        ExecutorService executor = Executors.newFixedThreadPool(candidates.size(),
                runnable -> {
                    Thread thread = new Thread(runnable, "belsabex-initial-proof");
                    thread.setDaemon(true);
                    return thread;
                });
        CompletionService<Reply<T>> completions = new ExecutorCompletionService<>(executor);
        List<Future<Reply<T>>> futures = new ArrayList<>();
        List<T> unavailable = new ArrayList<>();
        Exception failure = null;
        try {
            for (T candidate : candidates) {
                futures.add(completions.submit(() -> {
                    // The time is read in the worker right after its check returns, so proofAt
                    // marks when that candidate finished, not when the caller took the reply.
                    boolean ready = checker.check(candidate);
                    return new Reply<>(candidate, ready, clock.monotonic());
                }));
            }
            for (int received = 0; received < candidates.size(); received++) {
                Future<Reply<T>> finished = null;
                while (finished == null) {
                    guard.check();
                    finished = completions.poll(100, TimeUnit.MILLISECONDS);
                }
                // A checker exception is rethrown here and ends the race, even if the other
                // candidate could still prove ready.
                Reply<T> reply = value(finished);
                guard.check();
                if (reply.ready) {
                    for (Future<Reply<T>> future : futures) {
                        // Before a ready result is returned, any other check that already finished
                        // is read, so an exception it threw is raised instead of dropped. A
                        // finished check that answered false is read but not added to unavailable.
                        if (future != finished && future.isDone() && !future.isCancelled()) {
                            value(future);
                        }
                    }
                    // A non-finite monotonic time is treated as an expired session, not as a
                    // proof.
                    if (!Double.isFinite(reply.at)) throw NativePolicy.error("session-expired");
                    return new Result<>(reply.candidate, reply.at, unavailable);
                }
                unavailable.add(reply.candidate);
            }
            // Reached only when every candidate answered false, so unavailable then holds all of
            // them in completion order.
            return new Result<>(null, 0, unavailable);
        } catch (Exception error) {
            failure = error;
            throw error;
        } finally {
            for (Future<Reply<T>> future : futures) future.cancel(true);
            executor.shutdownNow();
            boolean stopped = false;
            try {
                stopped = executor.awaitTermination(1500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored. With no earlier failure, the
                // InterruptedException replaces the normal outcome. Otherwise stopped stays false,
                // and a cancelled error is attached to the failure below.
                if (failure == null) throw error;
            }
            // Workers still running after the wait turn a normal return into a "cancelled" error,
            // or are recorded as suppressed on the failure already in flight.
            if (!stopped) {
                NativePolicy.Failure cancelled = NativePolicy.error("cancelled");
                if (failure == null) throw cancelled;
                failure.addSuppressed(cancelled);
            }
        }
    }

    private static <T> Reply<T> value(Future<Reply<T>> future) throws Exception {
        try {
            return future.get();
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            // Checked and runtime exceptions from the checker pass through unchanged. Any other
            // throwable, such as an Error, is reported as "unavailable".
            if (cause instanceof Exception) throw (Exception) cause;
            throw NativePolicy.error("unavailable");
        }
    }

    private static final class Reply<T> {
        final T candidate;
        final boolean ready;
        final double at;

        Reply(T candidate, boolean ready, double at) {
            this.candidate = candidate;
            this.ready = ready;
            this.at = at;
        }
    }
}
