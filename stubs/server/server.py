#!/usr/bin/env python3
"""Stand-in for every server the app calls (python3 standard library; aapt, keytool and
jarsigner make the release packages).

It stands in for the subscription provider (vpn-provider.example and subdomains), the bypass
status endpoint, the location catalogue, the update feeds and their release packages, the
DNS-over-HTTPS resolvers, the health-probe hosts, the support-report endpoint and the plain DNS
resolvers at the fixed addresses. It runs inside the network namespace that netns.sh sets up:
HTTPS on 443 (one certificate for every name and address in data/names.txt), DNS on 53 over UDP
and TCP. Answers are computed from data/ and from each request.

Usage: server.py --state DIR   (DIR holds server.pem, server.key; reports are kept in DIR/reports)
"""
import base64
import calendar
import hashlib
import json
import os
import re
import shutil
import socket
import socketserver
import ssl
import struct
import subprocess
import sys
import tempfile
import threading
import time
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
LOCAL = "127.0.0.1"


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as source:
        return json.load(source)


with open(os.path.join(DATA, "names.txt"), encoding="utf-8") as listing:
    ENTRIES = [line.split("#")[0].strip() for line in listing if line.split("#")[0].strip()]
ADDRESSES = [entry for entry in ENTRIES if re.fullmatch(r"[0-9.]+", entry)]
NAMES = [entry for entry in ENTRIES if entry not in ADDRESSES]
SUBSCRIPTIONS = load("subscriptions.json")
RELEASE = load("release.json")
STATUS = load("status.json")
DEVICES = {}
RECENT_REPORTS = []
LOCK = threading.Lock()


def known(name):
    name = name.rstrip(".").lower()
    return any(name == entry or entry.startswith("*.") and name.endswith(entry[1:])
               for entry in NAMES)


# DNS: every known name has one A record, 127.0.0.1; other types get no records, unknown names
# NXDOMAIN.
def resolve(name, qtype):
    if not known(name):
        return 3, []
    return 0, [LOCAL] if qtype == 1 else []


def dns_reply(query):
    ident, flags, count = struct.unpack(">HHH", query[:6])
    position, labels = 12, []
    while query[position]:
        labels.append(query[position + 1:position + 1 + query[position]].decode("ascii"))
        position += 1 + query[position]
    qtype, qclass = struct.unpack(">HH", query[position + 1:position + 5])
    if count != 1 or flags & 0xF800 or qclass != 1:
        return struct.pack(">HHHHHH", ident, 0x8184 | flags & 0x0100, 0, 0, 0, 0)
    rcode, answers = resolve(".".join(labels), qtype)
    reply = struct.pack(">HHHHHH", ident, 0x8480 | flags & 0x0100 | rcode, 1, len(answers), 0, 0)
    reply += query[12:position + 5]
    for address in answers:
        reply += struct.pack(">HHHIH", 0xC00C, 1, 1, 60, 4) + socket.inet_aton(address)
    return reply


class UdpDns(socketserver.BaseRequestHandler):
    def handle(self):
        query, sock = self.request
        try:
            sock.sendto(dns_reply(query), self.client_address)
        except (IndexError, struct.error, UnicodeDecodeError):
            pass


class TcpDns(socketserver.StreamRequestHandler):
    def handle(self):
        while True:
            head = self.rfile.read(2)
            if len(head) < 2:
                return
            reply = dns_reply(self.rfile.read(struct.unpack(">H", head)[0]))
            self.wfile.write(struct.pack(">H", len(reply)) + reply)


# Release packages: Android packages (a binary manifest made by aapt naming fun.belsabex.vpn and
# the offered build) holding lib/<abi>/libgojni.so, one with every ABI and one per ABI, signed
# with jarsigner by a release key made at start.
WORK = tempfile.mkdtemp(prefix="belsabex-release-")
KEY = ["-keystore", os.path.join(WORK, "release.p12"), "-storepass", "changeit"]
subprocess.run(["keytool", "-genkeypair", "-alias", "release", "-keyalg", "RSA", "-dname",
                "CN=BelsaBex stand-in release", "-validity", "3650"] + KEY, check=True,
               capture_output=True)
with open(os.path.join(WORK, "AndroidManifest.xml"), "w", encoding="utf-8") as manifest:
    manifest.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" '
                   'package="fun.belsabex.vpn" android:versionCode="%d" android:versionName="%s">'
                   '<uses-sdk android:minSdkVersion="%d"/></manifest>'
                   % (RELEASE["build"], RELEASE["version"], RELEASE["minSdk"]))


def package(abis):
    path = os.path.join(WORK, "release.apk")
    subprocess.run(["aapt", "package", "-f", "-M", os.path.join(WORK, "AndroidManifest.xml"), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", path], check=True,
                   capture_output=True)
    with zipfile.ZipFile(path, "a") as archive:
        for abi in abis:
            archive.writestr(zipfile.ZipInfo("lib/%s/libgojni.so" % abi),
                             "stand-in %s %s\n" % (abi, RELEASE["version"]))
    subprocess.run(["jarsigner"] + KEY + [path, "release"], check=True, capture_output=True)
    with open(path, "rb") as signed:
        return signed.read()


BASE = "Lumaro-VPN-Android-" + RELEASE["version"]
VARIANT = {abi: "%s-%s.apk" % (BASE, abi.replace("_", "-")) for abi in RELEASE["abis"]}
PACKAGES = {BASE + ".apk": package(RELEASE["abis"])}
PACKAGES.update({VARIANT[abi]: package([abi]) for abi in RELEASE["abis"]})
shutil.rmtree(WORK)
GITHUB = "/lumaro-dev/lumaro-vpn/releases/download/"


def asset(name):
    data = PACKAGES[name]
    return {"url": "https://github.com" + GITHUB + RELEASE["tag"] + "/" + name,
            "sha256": hashlib.sha256(data).hexdigest(), "size": len(data)}


def feed(legacy):
    offer = {"schema": 1, "platform": "android", "channel": RELEASE["channel"],
             "build": RELEASE["build"], "version": RELEASE["version"],
             "minSdk": 21 if legacy else RELEASE["minSdk"], "notes": RELEASE["notes"]}
    offer.update(asset(BASE + ".apk"))
    if not legacy:
        offer["variants"] = {abi: asset(VARIANT[abi]) for abi in RELEASE["abis"]}
    return offer


def next_refill(day, now):
    """Epoch seconds of the next 00:00 UTC on the given day of the month (clamped), 0 for none."""
    if not day:
        return 0
    year, month = time.gmtime(now)[:2]
    for _ in range(2):
        moment = calendar.timegm((year, month, min(day, calendar.monthrange(year, month)[1]),
                                  0, 0, 0))
        if moment > now:
            return moment
        year, month = (year + 1, 1) if month == 12 else (year, month + 1)
    return moment


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    context = None
    reports = None

    def setup(self):
        self.request.settimeout(30)
        self.request = self.context.wrap_socket(self.request, server_side=True)
        super().setup()

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (time.strftime("%H:%M:%S"), self.headers.get("Host")
                                         if hasattr(self, "headers") else "-", fmt % args))
        sys.stderr.flush()

    def reply(self, code, body=b"", kind=None, headers=()):
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        if kind:
            self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def json(self, value, code=200, headers=()):
        self.reply(code, json.dumps(value, ensure_ascii=False).encode(), "application/json",
                   headers)

    def do_GET(self):
        self.route(b"")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        if length > 1 << 20:
            self.close_connection = True
            return self.reply(413)
        self.route(self.rfile.read(length))

    def route(self, body):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        path, post = url.path, self.command == "POST"
        if host == "vpn-provider.example" or host.endswith(".vpn-provider.example"):
            return self.subscription(path.rstrip("/").rsplit("/", 1)[-1])
        if host == "sub.vpnvendor.example" and path == "/native/v1/status":
            return self.bypass_status()
        if host in ("download.catalog.example", "download.vpnapp.example") \
                and path == "/location-catalog-v2.json":
            with open(os.path.join(DATA, "location-catalog.json"), "rb") as catalogue:
                return self.reply(200, catalogue.read(), "application/json")
        feed_path = re.fullmatch(r"/(?:lumaro-vpn/|belsabex-vpn/)?updates/android(-legacy)?"
                                 r"-testing\.json", path)
        if host in ("download.lumaro.example", "pages.lumaro.example", "updates.example") \
                and feed_path:
            return self.json(feed(bool(feed_path.group(1))))
        if host == "download.lumaro.example" and path.startswith("/releases/"):
            return self.package(path[len("/releases/"):])
        if host == "github.com" and path.startswith(GITHUB):
            return self.reply(302, headers=[("Location", "https://release-assets.githubusercontent"
                                             ".com/lumaro-dev/lumaro-vpn/" + path[len(GITHUB):])])
        if host == "release-assets.githubusercontent.com" \
                and path.startswith("/lumaro-dev/lumaro-vpn/"):
            return self.package(path[len("/lumaro-dev/lumaro-vpn/"):])
        if host in ("cloudflare-dns.com", "1.1.1.1", "8.8.8.8", "dns.google") \
                and path in ("/dns-query", "/resolve"):
            return self.doh(parse_qs(url.query), body if post else None)
        if host in ("cp.cloudflare.com", "www.gstatic.com"):
            return self.reply(204)
        if host in ("reports.example", "sub.vendor.example") and post \
                and path == "/support/v1/reports":
            return self.report(body)
        self.reply(404)

    def subscription(self, token):
        account = SUBSCRIPTIONS.get(token) if not token.startswith("_") else None
        if account is None:
            return self.reply(404)
        now = int(time.time())
        expire = now + account["expireDays"] * 86400 if account["expireDays"] else 0
        headers = [("subscription-userinfo", "upload=%d; download=%d; total=%d; expire=%d" % (
            account["upload"], account["download"], account["total"], expire))]
        refill = next_refill(account["refillDay"], now)
        if refill:
            headers.append(("subscription-refill-date", str(refill)))
        state = "disabled" if account["access"] == "disabled" \
            else "expired" if expire and expire <= now \
            else "limited" if account["total"] and \
            account["upload"] + account["download"] >= account["total"] else None
        if state:
            return self.reply(403, headers=headers + [("X-BelsaBex-Access", state)])
        hwid = self.headers.get("X-HWID") or ""
        if account["maxDevices"]:
            if not re.fullmatch(r"[a-f0-9]{32}", hwid):
                return self.reply(403, headers=headers + [("x-hwid-not-supported", "true")])
            with LOCK:
                devices = DEVICES.setdefault(token, [])
                if hwid not in devices and len(devices) >= account["maxDevices"]:
                    return self.reply(403, headers=headers + [
                        ("x-hwid-max-devices-reached", "true")])
                if hwid not in devices:
                    devices.append(hwid)
        with open(os.path.join(DATA, "profiles", account["profiles"]), "rb") as profiles:
            body = profiles.read()
        if account["encoding"] == "base64":
            return self.reply(200, base64.b64encode(body), "text/plain; charset=utf-8", headers)
        self.reply(200, body, "application/json", headers)

    def bypass_status(self):
        minute = int(time.time()) // 60 % 1440
        maintenance = False
        for window in STATUS["maintenanceUtc"]:
            start, end = [int(part[:2]) * 60 + int(part[3:]) for part in window.split("-")]
            maintenance |= start <= minute < end if start <= end else minute >= start or minute < end
        self.json({"bypass": "maintenance" if maintenance else "available"}, headers=[
            ("X-BelsaBex-Bypass-State", "maintenance" if maintenance else "available")])

    def package(self, rest):
        tag, _, name = rest.partition("/")
        data = PACKAGES.get(name) if tag == RELEASE["tag"] else None
        if data is None:
            return self.reply(404)
        kind = "application/vnd.android.package-archive"
        wanted = re.fullmatch(r"bytes=([0-9]+)-", self.headers.get("Range") or "")
        if not wanted:
            return self.reply(200, data, kind)
        start = int(wanted.group(1))
        if start >= len(data):
            return self.reply(416, headers=[("Content-Range", "bytes */%d" % len(data))])
        self.reply(206, data[start:], kind,
                   [("Content-Range", "bytes %d-%d/%d" % (start, len(data) - 1, len(data)))])

    def doh(self, query, body):
        if body is not None or "dns" in query:
            try:
                wire = body if body is not None else base64.urlsafe_b64decode(
                    query["dns"][0] + "=" * (-len(query["dns"][0]) % 4))
                return self.reply(200, dns_reply(wire), "application/dns-message")
            except (IndexError, struct.error, UnicodeDecodeError, ValueError):
                return self.reply(400)
        name = query.get("name", [""])[0]
        kind = query.get("type", ["A"])[0].upper()
        qtype = {"A": 1, "AAAA": 28}.get(kind, int(kind) if kind.isdigit() else 0)
        rcode, answers = resolve(name, qtype)
        answer = {"Status": rcode, "TC": False, "RD": True, "RA": True, "AD": False, "CD": False,
                  "Question": [{"name": name.rstrip(".") + ".", "type": qtype}]}
        if answers:
            answer["Answer"] = [{"name": name.rstrip(".") + ".", "type": 1, "TTL": 60,
                                 "data": address} for address in answers]
        self.reply(200, json.dumps(answer).encode(), "application/dns-json")

    def report(self, body):
        try:
            value = json.loads(body)
            valid = value["schema"] == 1 and value["platform"] == "android" \
                and value["consent"] == "manual" and str(uuid.UUID(value["request_id"])) \
                == value["request_id"] and isinstance(value["version"], str) \
                and isinstance(value["log"], str) and value["log"].strip() != ""
        except (ValueError, KeyError, TypeError, AttributeError):
            valid = False
        if not valid or len(body) > 524288:
            return self.reply(400)
        receipt = "SV-" + hashlib.sha256(value["request_id"].encode()).hexdigest()[:20].upper()
        stored = os.path.join(self.reports, receipt + ".json")
        with LOCK:
            fresh = not os.path.exists(stored)
            now = time.time()
            RECENT_REPORTS[:] = [moment for moment in RECENT_REPORTS if moment > now - 60]
            if fresh and len(RECENT_REPORTS) >= 5:
                return self.reply(429, headers=[("Retry-After", "60")])
            if fresh:
                RECENT_REPORTS.append(now)
                with open(stored, "wb") as output:
                    output.write(body)
        self.json({"report_id": receipt, "retention_days": 7}, 201 if fresh else 200)


def serve(server):
    threading.Thread(target=server.serve_forever, daemon=True).start()


def main():
    state = sys.argv[sys.argv.index("--state") + 1]
    Handler.reports = os.path.join(state, "reports")
    os.makedirs(Handler.reports, exist_ok=True)
    Handler.context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    Handler.context.load_cert_chain(os.path.join(state, "server.pem"),
                                    os.path.join(state, "server.key"))
    for server in (socketserver.ThreadingUDPServer, socketserver.ThreadingTCPServer,
                   ThreadingHTTPServer):
        server.allow_reuse_address = server.daemon_threads = True
    for address in [LOCAL] + ADDRESSES:
        serve(socketserver.ThreadingUDPServer((address, 53), UdpDns))
    serve(socketserver.ThreadingTCPServer(("0.0.0.0", 53), TcpDns))
    https = ThreadingHTTPServer(("0.0.0.0", 443), Handler)
    sys.stderr.write("ready\n")
    sys.stderr.flush()
    https.serve_forever()


if __name__ == "__main__":
    main()
