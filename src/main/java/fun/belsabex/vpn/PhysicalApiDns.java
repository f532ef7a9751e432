/*
 * Builds and checks raw DNS A queries for an allow-list of three host names. request encodes a
 * query with a caller-chosen 16-bit id. response validates the matching reply header and question,
 * decodes answer records with name handling compression, follows CNAME records from the queried
 * host and returns up to 16 distinct IPv4 addresses. awaitSystem bounds the wait on a separately
 * started system lookup. Malformed input raises IOException "dns.format".
 */
package fun.belsabex.vpn;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class PhysicalApiDns {
    static final int SYSTEM_WAIT_MS = 1500, UDP_WAIT_MS = 800, TCP_WAIT_MS = 1100;

    /**
     * A degraded wait is capped at SYSTEM_WAIT_MS (1500 ms), otherwise 20000 ms; expiry surfaces
     * as TimeoutException from get.
     */
    static String awaitSystem(
        Future<String> system, boolean degraded)
        throws InterruptedException, ExecutionException,
        TimeoutException {
        return system.get(degraded ? SYSTEM_WAIT_MS : 20000, TimeUnit.MILLISECONDS);
    }

    static boolean allowed(String host) {
        return "api.vk.me".equals(host) || "api.vk.ru".equals(host)
            || "calls.okcdn.ru".equals(host);
    }

    static String label(String host) {
        return "api.vk.me".equals(host) ? "api-primary"
            : "api.vk.ru".equals(host) ? "api-reserve"
            : "calls.okcdn.ru".equals(host) ? "provider-login" : "other";
    }

    /**
     * The header holds the id, flags 0x0100 (recursion desired), one question and zero other
     * counts. Each label is then length-prefixed, ending with a zero byte, QTYPE 1 (A) and QCLASS
     * 1 (IN); "api.vk.me" encodes as 3 api 2 vk 2 me 0.
     */
    static byte[] request(String host, int id) throws IOException {
        if (!allowed(host) || id < 0 || id > 0xffff) throw new IOException("dns.policy");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id); out.writeShort(0x0100); out.writeShort(1);
        out.writeShort(0); out.writeShort(0); out.writeShort(0);
        for (String label : host.split("\\.")) {
            out.writeByte(label.length());
            out.writeBytes(label);
        }
        out.writeByte(0); out.writeShort(1); out.writeShort(1);
        return bytes.toByteArray();
    }

    /**
     * Big-endian 16-bit read that throws dns.format rather than reading past the array.
     */
    private static int word(byte[] bytes, int offset) throws IOException {
        if (offset < 0 || offset + 2 > bytes.length) throw new IOException("dns.format");
        return ((bytes[offset] & 255) << 8) | (bytes[offset + 1] & 255);
    }

    private static final class Name { final String text; final int next;
        Name(String text, int next) { this.text = text; this.next = next; } }
    private static final class Record {
        byte[] address; String alias, owner; }

    /**
     * Follows compression pointers, using the visited set to reject loops and a 32-step bound. It
     * caps the total length at 254, allows only letters, digits, '-' and '_', and lowercases them.
     * next is the position after the first pointer, or after the terminating zero when there is
     * none; "api" at offset 12 followed by a pointer at 16 gives next 18.
     */
    private static Name name(byte[] bytes, int offset) throws IOException {
        Set<Integer> visited = new HashSet<>();
        StringBuilder result = new StringBuilder();
        int next = -1, length = 0;
        int cursor = offset;
        for (int jumps = 0; jumps < 32; jumps++) {
            if (cursor < 0 || cursor >= bytes.length || !visited.add(cursor))
                throw new IOException("dns.format");
            int marker = bytes[cursor] & 255;
            if ((marker & 192) == 192) {
                // compression pointer; the name ends after the first pointer
                if (next < 0) next = cursor + 2;
                // Keeps the low 14 bits as the target offset.
                cursor = word(bytes, cursor) & 16383;
            } else if ((marker & 192) == 0 && marker <= 63) {
                int start = cursor + 1, end = start + marker;
                if (end > bytes.length) throw new IOException("dns.format");
                if (marker == 0) return new Name(result.toString(),
                    next >= 0 ? next : end);
                length += marker + 1;
                if (length > 254) throw new IOException("dns.format");
                if (result.length() > 0) result.append('.');
                for (int i = 0; i < marker; i++) {
                    int value = bytes[start + i] & 255;
                    if (!((value >= 'a' && value <= 'z') || (value >= 'A' && value <= 'Z')
                        || (value >= '0' && value <= '9') || value == '-'
                        || value == '_'))
                        throw new IOException("dns.format");
                    result.append((char) Character.toLowerCase(value));
                }
                cursor = end;
            } else throw new IOException("dns.format");
        }
        throw new IOException("dns.format");
    }

    static InetAddress[] response(String host, int id, byte[] bytes)
        throws IOException {
        // Requires 12 to 4096 bytes, a matching id, the response bit set, zero opcode and rcode
        // (mask 0x780f), TC clear, one question and 1 to 64 answers.
        if (!allowed(host) || bytes == null || bytes.length < 12
            || bytes.length > 4096 || word(bytes, 0) != id) throw new IOException("dns.format");
        int flags = word(bytes, 2), questions = word(bytes, 4),
            answers = word(bytes, 6);
        if ((flags & 0x8000) == 0 || (flags & 0x780f) != 0 ||
            (flags & 0x0200) != 0 || questions != 1 || answers < 1 || answers > 64)
            throw new IOException("dns.format");
        Name query = name(bytes, 12);
        int cursor = query.next;
        // The question must echo the host exactly, with type A and class IN.
        if (!host.equals(query.text) || word(bytes, cursor) != 1
            || word(bytes, cursor + 2) != 1) throw new IOException("dns.format");
        cursor += 4;
        List<Record> records = new ArrayList<>();
        for (int n = 0; n < answers; n++) {
            Name owner = name(bytes, cursor);
            cursor = owner.next;
            // Skips the 4-byte TTL; rdlength sits at offset +8 and rdata at +10 from the owner's
            // end.
            int type = word(bytes, cursor), klass = word(bytes, cursor + 2),
                rdlength = word(bytes, cursor + 8), data = cursor + 10;
            cursor = data + rdlength;
            if (cursor > bytes.length) throw new IOException("dns.format");
            Record record = new Record();
            record.owner = owner.text;
            // A records must carry exactly 4 bytes. Records of other types are kept with neither
            // an address nor an alias.
            if (klass == 1 && type == 1) {
                if (rdlength != 4) throw new IOException("dns.format");
                record.address = Arrays.copyOfRange(bytes, data, data + 4);
            }
            if (klass == 1 && type == 5) {
                Name target = name(bytes, data);
                // The CNAME target must fill rdlength exactly.
                if (target.next != data + rdlength) throw new IOException("dns.format");
                record.alias = target.text;
            }
            records.add(record);
        }
        // follow CNAME chains starting at the queried host
        Set<String> names = new HashSet<>();
        names.add(host);
        // Each pass adds the aliases of owners already in the set, stopping once a pass adds
        // nothing. host→a→b needs two adding passes plus one unchanged pass.
        for (int pass = 0; pass < 16; pass++) {
            boolean changed = false;
            for (Record record : records) {
                if (record.alias != null && names.contains(record.owner)) {
                    changed |= names.add(record.alias);
                }
            }
            if (!changed) break;
        }
        // Keeps record order, drops duplicate addresses and stops at 16.
        LinkedHashSet<InetAddress> result = new LinkedHashSet<>();
        for (Record record : records) {
            if (record.address == null || !names.contains(record.owner)) continue;
            result.add(InetAddress.getByAddress(record.address));
            if (result.size() == 16) break;
        }
        // Raised when neither the host nor any alias reached from it owns an A record.
        if (result.isEmpty()) throw new UnknownHostException("dns.empty");
        return result.toArray(new InetAddress[0]);
    }

    private PhysicalApiDns() {}
}
