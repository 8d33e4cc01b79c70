"""Festival API part of the stand-in server (not the real festival service).

Answers the calls FestApiClient and StartupTasks make under {server host}/api/Fest.svc/, from the
package files under --data: fest/packages/<appId>.json, one festival package per app id.
  GET  packages/<appId>?loc=, packages-v2/<appId>?token=&loc=  the package as text, or 404
  GET  <model>/<id>   the package item whose section name is <model> (any case) and whose
                      <Section>Id is <id>, or the literal null
  POST packet/post/   user data upload; kept for /standin/posted, answers 200
  POST registrationDevice   a device's push registration (JSON sent as text/plain: Tags,
                      Enabled, DeviceToken, Udid, Service, AppId); kept for /standin/posted,
                      answers 200, or 400 when the body is no JSON object with a DeviceToken
"""
import glob
import json
import os
import re

import standin

PREFIX = "/api/Fest.svc/"


def package_text(app_id):
    path = standin.data_file("fest", "packages", app_id + ".json")
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        return f.read()


def find_item(model, item_id):
    for path in sorted(glob.glob(standin.data_file("fest", "packages", "*.json"))):
        with open(path, encoding="utf-8") as f:
            package = json.load(f)
        for name, items in package.items():
            if name.lower() != model.lower() or not isinstance(items, list):
                continue
            for item in items:
                if str(item.get(name + "Id")) == item_id:
                    return item
    return None


def handle(req):
    if not req.path.startswith(PREFIX):
        return None
    path = req.path[len(PREFIX):]
    if req.method == "POST" and path.rstrip("/") == "packet/post":
        standin.record(req)
        return 200, ""
    if req.method == "POST" and path == "registrationDevice":
        try:
            registration = req.json()
        except ValueError:
            registration = None
        if not isinstance(registration, dict) or not registration.get("DeviceToken"):
            return 400, {"error": "no device token"}
        standin.record(req)
        return 200, ""
    if req.method != "GET":
        return None
    m = re.fullmatch(r"(packages|packages-v2)/(\d+)", path)
    if m:
        text = package_text(m.group(2))
        if text is None:
            return 404, {"error": "no package for app " + m.group(2)}
        return 200, text, "application/json; charset=utf-8"
    m = re.fullmatch(r"([A-Za-z]+)/(\d+)", path)
    if m:
        return 200, find_item(m.group(1), m.group(2))
    return None
