"""Sharing part of the stand-in server: the sharing backend (a Parse server) and the Facebook
graph's friends list. It is neither of the real services.

Parse, under /parse/ (the app's Parse server setting points there): objects kept per class in
memory, starting from sharing/objects.json under --data ({"<Class>": [objects]}).
  POST   classes/<Class>        makes an object from the body, answers its objectId
  PUT    classes/<Class>/<id>   sets the body's fields
  DELETE classes/<Class>/<id>   removes it
  GET    classes/<Class>?where={"field": value, ...}&limit=N   the objects equal on each field
         (or POST with _method GET and the parameters in the body, as the SDK sends queries)
Every call needs the X-Parse-Application-Id header, else 401.

Graph: requests to the host graph.<name> (the Facebook SDK's domain setting, resolved to this
machine): GET <version>/me/friends answers sharing/friends.json ({"data": [{"id", "name"}]});
any other path answers {}.
"""
import datetime
import json
import re
import threading
import uuid

import standin

PREFIX = "/parse/classes/"
LOCK = threading.Lock()
CLASSES = None


def now():
    return datetime.datetime.utcnow().strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


def classes():
    global CLASSES
    if CLASSES is None:
        CLASSES = standin.load_json("sharing", "objects.json") or {}
    return CLASSES


def graph(req):
    if re.fullmatch(r"/v[\d.]+/me/friends", req.path):
        return 200, standin.load_json("sharing", "friends.json") or {"data": []}
    return 200, {}


def handle(req):
    if req.headers.get("Host", "").startswith("graph."):
        return graph(req)
    if not req.path.startswith(PREFIX):
        return None
    if not req.headers.get("X-Parse-Application-Id"):
        return 401, {"code": 401, "error": "unauthorized"}
    parts = req.path[len(PREFIX):].split("/")
    body = req.json() or {}
    method = body.pop("_method", req.method)  # the SDK posts its queries with _method GET
    with LOCK:
        objects = classes().setdefault(parts[0], [])
        if len(parts) == 1 and method == "POST":
            stamp = now()
            obj = dict(body, objectId=uuid.uuid4().hex[:10], createdAt=stamp, updatedAt=stamp)
            objects.append(obj)
            return 201, {"objectId": obj["objectId"], "createdAt": stamp}
        if len(parts) == 1 and method == "GET":
            params = dict(req.query, **body)
            where = params.get("where") or {}
            where = json.loads(where) if isinstance(where, str) else where
            found = [o for o in objects if all(o.get(k) == v for k, v in where.items())]
            return 200, {"results": found[:int(params.get("limit") or len(found))]}
        match = [o for o in objects if o["objectId"] == parts[1]] if len(parts) == 2 else []
        if not match:
            return 404, {"code": 101, "error": "object not found"}
        if method == "PUT":
            match[0].update(body, updatedAt=now())
            return 200, {"updatedAt": match[0]["updatedAt"]}
        if method == "DELETE":
            objects.remove(match[0])
            return 200, {}
    return 405, {"code": 107, "error": "not supported"}
