"""Per-app file host part of the stand-in server (not the real file host).

Answers FileFetcher.refreshJsonFile ({server host}/<folder>/<appId>/<language>/<file>, such as
map_configurations/12/eng/mapupdate.json, tab_activities/..., livechat/.../index.html) and the map
downloads that a served mapupdate.json names in asset_url, from the files under files/ in --data:
  GET <path>   the file files/<path> as it is, or None (404 from the server) when it is absent
"""
import mimetypes
import os

import standin


def handle(req):
    if req.method != "GET":
        return None
    root = os.path.realpath(standin.data_file("files"))
    path = os.path.realpath(os.path.join(root, req.path.lstrip("/")))
    if not path.startswith(root + os.sep) or not os.path.isfile(path):
        return None
    with open(path, "rb") as f:
        body = f.read()
    return 200, body, mimetypes.guess_type(path)[0] or "application/octet-stream"
