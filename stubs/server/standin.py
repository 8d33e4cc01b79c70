#!/usr/bin/env python3
"""Stand-in for the remote servers the app calls; it is not any of the real services.

One program on 127.0.0.1 answers the calls that the code makes, from the data files in --data
and from what was posted to it. Each API part is a module beside this file with a function
handle(req) that returns a response for the requests it knows, or None. The plain HTTP port
serves every part; --tls-port also serves them over TLS with a self-signed certificate for
127.0.0.1 (and graph.localhost, the Facebook graph host) made at start (openssl), which the
host trusts.

Usage: standin.py --data DIR [--port N] [--tls-port N]
Prints one JSON line on start: {"http": port, "https": port, "cert": "path of the PEM"}.
"""
import argparse
import glob
import http.server
import importlib
import json
import os
import ssl
import subprocess
import sys
import threading
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
PARTS = []
DATA = "."
POSTED = {}


class Request:
    def __init__(self, handler, body):
        url = urllib.parse.urlsplit(handler.path)
        self.method = handler.command
        self.path = urllib.parse.unquote(url.path)
        self.query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        self.headers = handler.headers
        self.body = body

    def json(self):
        return json.loads(self.body.decode("utf-8")) if self.body else None

    def form(self):
        return {k: v[0] for k, v in urllib.parse.parse_qs(self.body.decode("utf-8"), keep_blank_values=True).items()}


def data_file(*parts):
    """Path of a data file under --data."""
    return os.path.join(DATA, *parts)


def load_json(*parts):
    """A data file's JSON, or None when the file does not exist."""
    path = data_file(*parts)
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def save_json(value, *parts):
    path = data_file(*parts)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        json.dump(value, f)


def record(req):
    """Keeps a posted body; GET /standin/posted?path=P returns the bodies posted to P."""
    POSTED.setdefault(req.path, []).append(req.body.decode("utf-8"))


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                body += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    break
        req = Request(self, body)
        result = None
        if req.path == "/standin/posted":
            result = (200, POSTED.get(req.query.get("path"), []))
        for part in PARTS:
            if result is None:
                result = part.handle(req)
        if result is None:
            result = (404, {"error": "no stand-in for " + req.method + " " + req.path})
        status, body = result[0], result[1]
        ctype = result[2] if len(result) > 2 else None
        headers = result[3] if len(result) > 3 else {}  # (status, body, ctype, {header: value})
        if isinstance(body, (dict, list)) or (body is None and ctype is None):
            body, ctype = json.dumps(body), ctype or "application/json"
        if isinstance(body, str):
            body, ctype = body.encode("utf-8"), ctype or "text/plain; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype or "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers.items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("standin: " + (fmt % args) + "\n")


def certificate(folder):
    cert, key = os.path.join(folder, "standin-cert.pem"), os.path.join(folder, "standin-key.pem")
    if not os.path.isfile(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                        "-keyout", key, "-out", cert, "-subj", "/CN=127.0.0.1",
                        "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost,DNS:graph.localhost"],
                       check=True, capture_output=True)
    return cert, key


def serve(server):
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server.server_address[1]


def main():
    global DATA
    parser = argparse.ArgumentParser()
    parser.add_argument("--data", required=True)
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--tls-port", type=int)
    args = parser.parse_args()
    DATA = os.path.abspath(args.data)
    sys.path.insert(0, HERE)
    sys.modules["standin"] = sys.modules[__name__]  # modules that import standin share this one
    for path in sorted(glob.glob(os.path.join(HERE, "*.py"))):
        name = os.path.splitext(os.path.basename(path))[0]
        if name != "standin":
            PARTS.append(importlib.import_module(name))
    ready = {"http": serve(http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler))}
    if args.tls_port is not None:
        cert, key = certificate(DATA)
        tls = http.server.ThreadingHTTPServer(("127.0.0.1", args.tls_port), Handler)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(cert, key)
        tls.socket = context.wrap_socket(tls.socket, server_side=True)
        ready.update(https=serve(tls), cert=cert)
    print(json.dumps(ready), flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
