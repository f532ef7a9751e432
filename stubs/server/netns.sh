#!/usr/bin/env bash
# Stand-in network: a network namespace of its own in which every host name the app names
# resolves to the local stand-in server and every fixed address it names is a local address
# where that server listens, so no run reaches the outside. Needs root, iproute2, openssl,
# keytool, jarsigner, aapt and python3. Idempotent: a second run keeps the namespace and the
# certificate and restarts the server. Undo with: netns.sh --down
#   BELSABEX_NS     namespace name (default belsabex)
#   BELSABEX_STUBS  state folder: certificate, Java truststore, server log, received reports
#                   (default /run/belsabex-stubs)
set -euo pipefail
NS=${BELSABEX_NS:-belsabex}
STATE=${BELSABEX_STUBS:-/run/belsabex-stubs}
HERE=$(cd "$(dirname "$0")" && pwd)

stop_server() {
    local pid
    pid=$(cat "$STATE/server.pid" 2>/dev/null) || return 0
    if grep -q "stubs/server/server.py" "/proc/$pid/cmdline" 2>/dev/null; then
        kill "$pid"
        while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    fi
    rm -f "$STATE/server.pid"
}

if [ "${1:-}" = --down ]; then
    stop_server
    ip netns del "$NS" 2>/dev/null || true
    rm -rf "/etc/netns/$NS"
    exit 0
fi

mkdir -p "$STATE/reports" "/etc/netns/$NS"
entries=$(sed 's/#.*//' "$HERE/data/names.txt" | awk 'NF {print $1}')
addresses=$(grep -E '^[0-9.]+$' <<<"$entries")
names=$(grep -vE '^[0-9.]+$' <<<"$entries")

# One certificate for every name and address, signed by a CA made here; Java trusts the CA
# through $STATE/truststore.p12 (password changeit).
sans=$( (printf 'DNS:%s\n' localhost $names; printf 'IP:%s\n' 127.0.0.1 $addresses) | paste -sd,)
if [ "$(cat "$STATE/sans" 2>/dev/null)" != "$sans" ] || [ ! -s "$STATE/truststore.p12" ]; then
    rm -f "$STATE"/ca.* "$STATE"/server.* "$STATE/truststore.p12"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=BelsaBex stand-in CA" \
        -keyout "$STATE/ca.key" -out "$STATE/ca.pem" 2>/dev/null
    openssl req -newkey rsa:2048 -nodes -subj "/CN=BelsaBex stand-in server" \
        -keyout "$STATE/server.key" -out "$STATE/server.csr" 2>/dev/null
    printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n' \
        "$sans" >"$STATE/server.ext"
    openssl x509 -req -in "$STATE/server.csr" -CA "$STATE/ca.pem" -CAkey "$STATE/ca.key" \
        -CAcreateserial -days 3650 -extfile "$STATE/server.ext" -out "$STATE/server.pem" 2>/dev/null
    keytool -importcert -noprompt -alias belsabex-stand-in -file "$STATE/ca.pem" \
        -keystore "$STATE/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    echo "$sans" >"$STATE/sans"
fi

# The namespace: only lo, holding 127.0.0.1 and every fixed address; no route leads out.
ip netns list | grep -qw "^$NS" || ip netns add "$NS"
ip -n "$NS" link set lo up
for address in $addresses; do ip -n "$NS" addr replace "$address/32" dev lo; done

# ip netns exec binds these over /etc/hosts and /etc/resolv.conf inside the namespace; names
# outside the hosts file (subdomains) go to the stand-in DNS on 127.0.0.1.
{ echo "127.0.0.1 localhost"; echo "::1 localhost ip6-localhost"
  grep -v '^\*' <<<"$names" | sed 's/^/127.0.0.1 /'; } >"/etc/netns/$NS/hosts"
echo "nameserver 127.0.0.1" >"/etc/netns/$NS/resolv.conf"

stop_server
python=$(command -v python3)
setsid ip netns exec "$NS" "$python" "$HERE/server.py" --state "$STATE" \
    >"$STATE/server.log" 2>&1 </dev/null &
echo $! >"$STATE/server.pid"
for _ in $(seq 300); do
    grep -q '^ready$' "$STATE/server.log" && exit 0
    kill -0 "$(cat "$STATE/server.pid")" 2>/dev/null || break
    sleep 0.1
done
cat "$STATE/server.log" >&2
echo "netns.sh: the stand-in server did not start" >&2
exit 1
