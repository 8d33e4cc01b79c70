"""Tone API part of the stand-in server (not the real tone service), under /tone/api/v1/.

Answers the calls the tone SDK (com.garmevel.sdk) makes, from garmevel/data.json under --data,
read again on every call:
  {"apiKeys": [keys the API accepts], "app": the apps/me item, "rules": smart-listening rules,
   "contents": content items in the API's shape}
A call whose "Authorization: APIKEY <key>" names no key of apiKeys is answered 403.
  POST sessions/              a new session for the posted installId
  PUT  devices/<installId>    kept for /standin/posted
  GET  apps/me                the app
  GET  contents/?status=&audioTag=&preload=   the contents that match every given filter
  GET  smart-listens/         the rules
  PUT  broadcasts/, detections/   event uploads, kept for /standin/posted
  GET  /tone/media/<file>     the file garmevel/media/<file> under --data (content media)
"""
import os
import uuid

import standin

PREFIX = "/tone/api/v1/"


def answer(status, **data):
    return status, {"meta": {"statusCode": status}, "data": data}


def matches(content, query):
    tag = (content.get("audioTag") or {}).get("id")
    return (("status" not in query or content.get("status") == query["status"])
            and ("audioTag" not in query or str(tag) == query["audioTag"])
            and ("preload" not in query or bool(content.get("preload")) == (query["preload"] == "true")))


def handle(req):
    if req.method == "GET" and req.path.startswith("/tone/media/"):
        path = standin.data_file("garmevel", "media", os.path.basename(req.path))
        if os.path.isfile(path):
            with open(path, "rb") as f:
                return 200, f.read()
        return 404, {"error": "no media " + req.path}
    if not req.path.startswith(PREFIX):
        return None
    path = req.path[len(PREFIX):].rstrip("/")
    data = standin.load_json("garmevel", "data.json")
    if data is None:
        return 503, {"error": "no garmevel/data.json under --data"}
    if (req.headers.get("Authorization") or "")[len("APIKEY "):] not in data.get("apiKeys", []):
        return answer(403)
    if req.method == "POST" and path == "sessions":
        standin.record(req)
        form = req.form()
        return answer(201, sessions=[{"id": uuid.uuid4().hex, "object": "session", "installId": form.get("installId"),
                                      "startDate": form.get("startDate"), "accountStatus": "active",
                                      "session": uuid.uuid4().hex, "config": {"object": "config"}}])
    if req.method == "PUT" and (path.startswith("devices/") or path in ("broadcasts", "detections")):
        standin.record(req)
        return answer(200)
    if req.method == "GET" and path == "apps/me":
        return answer(200, apps=[data["app"]] if data.get("app") else [])
    if req.method == "GET" and path == "contents":
        found = [c for c in data.get("contents", []) if matches(c, req.query)]
        return 200, {"meta": {"statusCode": 200, "total": len(found), "previous": None, "next": None},
                     "data": {"contents": found}}
    if req.method == "GET" and path == "smart-listens":
        return answer(200, rules=data.get("rules", []))
    return None
