#!/usr/bin/env python3
# Stand-in for the MetaDB web API, which can't be had here: it serves the licenses in
# licenses.json beside it, answering the two requests that the app makes.
# Usage: python3 stubs/metadb.py [port]   (8080 when none is given; 0 picks a free one)
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "licenses.json")) as f:
    LICENSES = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        if url.path == "/json-ld/spdx/licenses":
            name = query.get("name", [""])[0].lower()
            graph = [l for l in LICENSES if name in l["spdx:name"].lower()]
        elif url.path == "/json-ld/spdx/license":
            graph = [l for l in LICENSES if l["spdx:licenseId"] == query.get("id", [""])[0]]
        else:
            return self.send_error(404)
        body = json.dumps({"@graph": graph}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
print("http://127.0.0.1:%d/" % server.server_port, flush=True)
server.serve_forever()
