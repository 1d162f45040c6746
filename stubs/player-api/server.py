#!/usr/bin/env python3
"""Stand-in for the IPTV provider's player API server (player_api.php), which can't be had here.

Serves only GET /player_api.php?username=..&password=..&action=get_vod_categories and
action=get_vod_streams (optional category_id), from the catalogue and accounts in a JSON data
file (see sample-data.json). A wrong username or password gets 401 with a JSON error.
Usage: python3 server.py DATA_FILE PORT   (listens on 127.0.0.1; PORT 0 picks a free port;
prints the port it listens on as its first line).
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

with open(sys.argv[1]) as f:
    DATA = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path != "/player_api.php":
            return self.reply(404, {"error": "not found"})
        if {"username": q.get("username"), "password": q.get("password")} not in DATA["accounts"]:
            return self.reply(401, {"user_info": {"auth": 0}, "error": "invalid username or password"})
        action = q.get("action")
        if action == "get_vod_categories":
            return self.reply(200, DATA["categories"])
        if action == "get_vod_streams":
            cat = q.get("category_id")
            return self.reply(200, [s for s in DATA["streams"] if cat in (None, s["category_id"])])
        self.reply(400, {"error": "unknown action"})

    def reply(self, code, body):
        raw = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def log_message(self, *args):
        pass


server = HTTPServer(("127.0.0.1", int(sys.argv[2])), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
