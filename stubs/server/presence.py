"""Presence API part of the stand-in server (not the real presence service).

Answers the calls ProximityClient makes under /presence/, where the package's
URLs.PresenceEndpoint points, from the data files under --data:
  presence/expositions/<expoId>.json  an exposition's configuration: rules, groups, reactions,
                                      time_windows, reactions_groups
  presence/messages.json              live message texts by reaction id,
                                      {"<id>": {"plain_message": ..., "rich_message": ...}}
  GET  expositions/<expoId>/configuration?lat=&lon=  the configuration with an ETag (a hash of
       its file), 304 when If-None-Match names that ETag, 404 when there is none
  GET  reactions/<id>/message     the reaction's live text, or 404
  POST expositions/<expoId>/logs  a trigger log; kept for /standin/posted, answers 200
Every call needs the Authorization header (the package's PresenceAPIToken), else 401.
"""
import hashlib
import os
import re

import standin

PREFIX = "/presence/"


def configuration(req, expo_id):
    path = standin.data_file("presence", "expositions", expo_id + ".json")
    if not os.path.isfile(path):
        return 404, {"error": "no exposition " + expo_id}
    with open(path, "rb") as f:
        text = f.read()
    etag = '"' + hashlib.sha1(text).hexdigest() + '"'
    if req.headers.get("If-None-Match") == etag:
        return 304, "", None, {"ETag": etag}
    return 200, text, "application/json; charset=utf-8", {"ETag": etag}


def handle(req):
    if not req.path.startswith(PREFIX):
        return None
    if not req.headers.get("Authorization"):
        return 401, {"error": "no token"}
    path = req.path[len(PREFIX):]
    m = re.fullmatch(r"expositions/(\d+)/logs", path)
    if m and req.method == "POST":
        standin.record(req)
        return 200, {}
    if req.method != "GET":
        return None
    m = re.fullmatch(r"expositions/(\d+)/configuration", path)
    if m:
        return configuration(req, m.group(1))
    m = re.fullmatch(r"reactions/(\d+)/message", path)
    if m:
        message = (standin.load_json("presence", "messages.json") or {}).get(m.group(1))
        return (200, message) if message else (404, {"error": "no live message for " + m.group(1)})
    return None
