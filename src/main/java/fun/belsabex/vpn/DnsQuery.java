/*
 * Waits a bounded time for one DNS answer delivered from another thread. It also serves as an
 * executor that runs tasks inline on the calling thread while open. The first answer call wins,
 * and later ones are ignored. close discards any answer and wakes waiters, who then fail.
 */
package fun.belsabex.vpn;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

final class DnsQuery implements Executor, AutoCloseable {
    private final CountDownLatch ready = new CountDownLatch(1);
    private boolean closed;
    private boolean completed;
    private InetAddress[] answer;

    @Override
    public synchronized void execute(Runnable command) {
        if (!closed) command.run();
    }

    synchronized void answer(InetAddress[] records) {
        if (closed || completed) return;
        completed = true;
        // Keeps only 1 to 16 non-null records, stored as a copy. Anything else leaves answer null,
        // so await reports the name as unavailable.
        if (records != null && records.length > 0 && records.length <= 16) {
            InetAddress[] copy = records.clone();
            boolean valid = true;
            for (InetAddress record : copy) {
                if (record == null) {
                    valid = false;
                    break;
                }
            }
            answer = valid ? copy : null;
        }
        ready.countDown();
    }

    InetAddress[] await(long budgetMs) throws InterruptedException, UnknownHostException {
        // Budgets outside 1 to 20000 ms are rejected.
        if (budgetMs < 1L || budgetMs > 20_000L) throw new IllegalArgumentException("dns.budget");
        if (!ready.await(budgetMs, TimeUnit.MILLISECONDS)) throw new UnknownHostException("dns.timeout");
        synchronized (this) {
            if (closed || answer == null) throw new UnknownHostException("dns.unavailable");
            // Returns a fresh copy each time, so callers cannot alter the stored array.
            return answer.clone();
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        answer = null;
        ready.countDown();
    }
}
