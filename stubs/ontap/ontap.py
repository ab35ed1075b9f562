#!/usr/bin/env python3
"""Stand-in for the storage cluster that NCS drives; not part of NCS and not the real cluster software.

It keeps SVMs, volumes, CIFS servers, shares, share ACLs, CIFS local users and QoS policies in one
JSON state file, loaded from seed.json by stubs/start.sh, and acts on it for the REST routes and CLI
commands that NCS's services call, no more:
  ontap.py serve STATE ADDRESS PORT API_USER API_PASSWORD   REST API with Basic authentication
  ontap.py cli STATE                                        CLI, run by sshd as its ForceCommand
"""
import base64
import fcntl
import json
import os
import shlex
import sys
import uuid
from contextlib import contextmanager
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HIDDEN_SHARES = ["admin$", "c$", "ipc$"]
NO_ENTRIES = "There are no entries matching your query."


@contextmanager
def state(path, write=False):
    """Yields the state under a lock shared by the REST server and every CLI session."""
    with open(path + ".lock", "a") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX if write else fcntl.LOCK_SH)
        with open(path) as f:
            data = json.load(f)
        yield data
        if write:
            with open(path + ".tmp", "w") as f:
                json.dump(data, f, indent=1)
            os.replace(path + ".tmp", path)


def svm_by(data, key, value):
    return next((s for s in data["svms"] if s[key] == value), None)


# ---------------------------------------------------------------- REST API

class Api(BaseHTTPRequestHandler):
    state_path = None
    auth = None

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))

    def reply(self, status, body=None):
        raw = json.dumps(body if body is not None else {}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def error(self, status, message):
        self.reply(status, {"error": {"message": message, "code": str(status)}})

    def route(self):
        if self.headers.get("Authorization") != "Basic " + self.auth:
            return self.error(401, "not authorized")
        url = urlsplit(self.path)
        parts = [unquote(p) for p in url.path.split("/") if p]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}") if length else {}
        write = self.command != "GET"
        with state(self.state_path, write) as data:
            handler = {
                ("api", "storage", "volumes"): self.volumes,
                ("api", "storage", "qos", "policies"): self.policies,
                ("api", "protocols", "cifs", "shares"): self.shares,
                ("api", "svm", "svms"): self.svms,
            }
            for prefix, fn in handler.items():
                if tuple(parts[:len(prefix)]) == prefix:
                    return fn(data, parts[len(prefix):], query, body)
            self.error(404, "no such route")

    do_GET = do_POST = do_PATCH = do_DELETE = route

    @staticmethod
    def records(items, query):
        items = [i for i in items if all(str(i.get(k)) == v for k, v in query.items() if k in i)]
        return {"records": items, "num_records": len(items)}

    def volumes(self, data, rest, query, body):
        if not rest and self.command == "GET":
            svm_uuid = query.pop("svm.uuid", None)
            return self.reply(200, self.records([{"uuid": v["uuid"], "name": v["name"]} for v in data["volumes"]
                                                 if svm_uuid in (None, svm_by(data, "name", v["svm"])["uuid"])], query))
        volume = next((v for v in data["volumes"] if rest and v["uuid"] == rest[0]), None)
        if volume is None:
            return self.error(404, "volume not found")
        if self.command == "GET":
            svm = svm_by(data, "name", volume["svm"])
            policy = next((p for p in data["policies"] if p["uuid"] == volume["qos_policy"]), None)
            return self.reply(200, {
                "uuid": volume["uuid"], "name": volume["name"],
                "svm": {"uuid": svm["uuid"], "name": svm["name"]},
                "space": {k: volume[k] for k in ("size", "available", "used")},
                "guarantee": {"type": volume["space_guarantee"]},
                "qos": {"policy": {"uuid": policy["uuid"], "name": policy["name"]} if policy else {}}})
        if self.command == "PATCH":
            policy_uuid = body.get("qos", {}).get("policy", {}).get("uuid")
            if not any(p["uuid"] == policy_uuid for p in data["policies"]):
                return self.error(400, "QoS policy not found")
            volume["qos_policy"] = policy_uuid
            return self.reply(200)
        self.error(405, "method not allowed")

    def policies(self, data, rest, query, body):
        if not rest:
            if self.command == "GET":
                return self.reply(200, self.records([{"uuid": p["uuid"], "name": p["name"]}
                                                     for p in data["policies"]], query))
            if self.command == "POST":
                svm = svm_by(data, "uuid", body.get("svm", {}).get("uuid"))
                if svm is None:
                    return self.error(400, "SVM not found")
                if any(p["name"] == body.get("name") for p in data["policies"]):
                    return self.error(409, "duplicate entry")
                policy = {"uuid": str(uuid.uuid4()), "name": body.get("name"), "svm": svm["name"],
                          "fixed": {k: int(v) for k, v in body.get("fixed", {}).items()}}
                data["policies"].append(policy)
                return self.reply(201, {"num_records": 1, "records": [{"uuid": policy["uuid"], "name": policy["name"]}]})
            return self.error(405, "method not allowed")
        policy = next((p for p in data["policies"] if p["uuid"] == rest[0]), None)
        if policy is None:
            return self.error(404, "QoS policy not found")
        if self.command == "GET":
            svm = svm_by(data, "name", policy["svm"])
            return self.reply(200, {"uuid": policy["uuid"], "name": policy["name"],
                                    "svm": {"uuid": svm["uuid"], "name": svm["name"]}, "fixed": policy["fixed"]})
        if self.command == "PATCH":
            policy["fixed"].update({k: int(v) for k, v in body.get("fixed", {}).items()})
            return self.reply(200)
        if self.command == "DELETE":
            data["policies"].remove(policy)
            for volume in data["volumes"]:
                if volume["qos_policy"] == policy["uuid"]:
                    volume["qos_policy"] = None
            return self.reply(200)
        self.error(405, "method not allowed")

    def shares(self, data, rest, query, body):
        svm = svm_by(data, "uuid", rest[0]) if rest and self.command == "GET" else None
        if svm is None:
            return self.error(404, "SVM not found")
        if len(rest) == 1:
            return self.reply(200, self.records([{"svm": {"uuid": svm["uuid"], "name": svm["name"]}, "name": name}
                                                 for name in HIDDEN_SHARES + list(svm["shares"])], query))
        acl = svm["shares"].get(rest[1])
        if acl is None or rest[2:] != ["acls"]:
            return self.error(404, "share not found")
        return self.reply(200, self.records([dict(entry, type="windows") for entry in acl], query))

    def svms(self, data, rest, query, body):
        if rest or self.command != "GET":
            return self.error(404, "no such route")
        self.reply(200, self.records([{"uuid": s["uuid"], "name": s["name"]} for s in data["svms"]], query))


# ---------------------------------------------------------------- CLI

def say(*lines, end="\n"):
    sys.stdout.write("\n".join(lines) + end)
    sys.stdout.flush()


def ask(prompt):
    say(prompt, end="")
    return sys.stdin.readline().rstrip("\n")


def parse(line):
    words = shlex.split(line)
    if words[:2] == ["vserver", "cifs"]:
        words = words[1:]
    command = []
    while words and not words[0].startswith("-"):
        command.append(words.pop(0))
    options = {words[i][1:]: words[i + 1] for i in range(0, len(words) - 1, 2)}
    return " ".join(command), options


def run(path, line):
    command, opt = parse(line)
    write = command.endswith(("create", "delete", "modify", "set-password"))
    if command.endswith(("local-user create", "set-password")):
        password = ask("Enter the %spassword: " % ("new " if "set" in command else ""))
        confirm = ask("Confirm the %spassword: " % ("new " if "set" in command else ""))
        say("")
        opt["password"] = password if password == confirm else None
    with state(path, write) as data:
        svm = svm_by(data, "name", opt.get("vserver"))
        if "vserver" in opt and svm is None:
            return say('Error: command failed: Vserver "%s" does not exist.' % opt["vserver"])
        handler = COMMANDS.get(command)
        if handler is None:
            return say('Error: "%s" is not a recognized command' % command)
        handler(data, svm, dict(opt, command=command))


def cifs_create(data, svm, opt):
    if svm["cifs_server"]:
        return say('Error: command failed: A CIFS server already exists for Vserver "%s".' % svm["name"])
    svm["cifs_server"] = {"name": opt["cifs-server"].upper(), "workgroup": opt["workgroup"],
                          "status": opt.get("status-admin", "down")}


def cifs_show(data, svm, opt):
    if svm is None or not svm["cifs_server"]:
        return say('Error: show failed: CIFS server is not configured for Vserver "%s".' % opt.get("vserver"))
    server = svm["cifs_server"]
    say("", "                                          Vserver: %s" % svm["name"],
        "                         CIFS Server NetBIOS Name: %s" % server["name"],
        "                    NetBIOS Domain/Workgroup Name: %s" % server["workgroup"],
        "                        Authentication Style: workgroup",
        "                   CIFS Server Administrative Status: %s" % server["status"])


def user_create(data, svm, opt):
    name = opt["user-name"]
    if name in svm["users"]:
        return say('Error: command failed: Local user "%s" already exists for Vserver "%s".' % (name, svm["name"]))
    if opt["password"] is None:
        return say("Error: command failed: The passwords entered do not match.")
    svm["users"][name] = {"password": opt["password"], "disabled": opt.get("is-account-disabled") == "true"}


def user_set_password(data, svm, opt):
    name = opt["user-name"]
    if name not in svm["users"]:
        return say('Error: command failed: Local user "%s" does not exist for Vserver "%s".' % (name, svm["name"]))
    if opt["password"] is None:
        return say("Error: command failed: The passwords entered do not match.")
    svm["users"][name]["password"] = opt["password"]


def user_show(data, svm, opt):
    name = opt.get("user")
    if name not in svm["users"]:
        return say(NO_ENTRIES)
    say("Vserver      User Name                   Full Name  Description",
        "------------ --------------------------- ---------- -----------",
        "%-12s %-27s %-10s %s" % (svm["name"], name, "-", "-"))


def user_delete(data, svm, opt):
    query = opt["user-name"]
    before = len(svm["users"])
    if query == "*":
        deleted = list(svm["users"])
    elif query in svm["users"]:
        deleted = [query]
    else:
        return say('Error: command failed: Local user "%s" does not exist for Vserver "%s".' % (query, svm["name"]))
    for name in deleted:
        del svm["users"][name]
    if query == "*":
        say("Vserver: %s" % svm["name"], "User Name: %s" % query,
            "CIFS Server: %s" % (svm["cifs_server"] or {}).get("name", "-"),
            "Local Users Before: %d" % before, "Local Users Matched: %d" % len(deleted),
            "Local Users Deleted: %s" % (", ".join(deleted) or "-"),
            "Local Users Remaining: %d" % len(svm["users"]), "",
            "%d entr%s deleted." % (len(deleted), "y was" if len(deleted) == 1 else "ies were"))


def share_show(data, svm, opt):
    rows = [(s["name"], opt["share-name"]) for s in data["svms"] if opt["share-name"] in s["shares"]]
    if not rows:
        return say(NO_ENTRIES)
    say("Vserver        Share         Path              Properties", "-------------- ------------- ----------------- ----------")
    for vserver, share in rows:
        say("%-14s %-13s /%s" % (vserver, share, share))


def access_control(data, svm, opt):
    acl = svm["shares"].get(opt["share"])
    if acl is None:
        return say('Error: command failed: Share "%s" does not exist for Vserver "%s".' % (opt["share"], svm["name"]))
    entry = {"user_or_group": opt["user-or-group"], "permission": opt.get("permission", "Full_Control").lower()}
    present = [e for e in acl if e["user_or_group"] == entry["user_or_group"]]
    if opt["command"].endswith("create"):
        if present:
            return say("Error: command failed: duplicate entry for %s" % entry["user_or_group"])
        acl.append(entry)
    elif not present:
        return say("Error: command failed: no access-control entry for %s" % entry["user_or_group"])
    else:
        acl.remove(present[0])


def volume_of(data, svm, opt):
    return next((v for v in data["volumes"] if v["svm"] == svm["name"] and v["name"] == opt.get("volume")), None)


def missing_volume(svm, opt):
    say('Error: command failed: Volume "%s" in Vserver "%s" does not exist.' % (opt.get("volume"), svm["name"]))


def volume_show(data, svm, opt):
    volume = volume_of(data, svm, opt)
    if volume is None:
        return say(NO_ENTRIES)
    say("", "                                      Vserver Name: %s" % svm["name"],
        "                                       Volume Name: %s" % volume["name"],
        "                                       Volume Size: %d" % volume["size"],
        "                                   Available Size: %d" % volume["available"],
        "                                        Used Size: %d" % volume["used"],
        "                             Space Guarantee Style: %s" % volume["space_guarantee"])


def volume_modify(data, svm, opt):
    volume = volume_of(data, svm, opt)
    if volume is None:
        return missing_volume(svm, opt)
    if "space-guarantee" in opt:
        volume["space_guarantee"] = opt["space-guarantee"]
    say('Volume modify successful on volume %s of Vserver %s.' % (volume["name"], svm["name"]))


def efficiency_undo(data, svm, opt):
    if volume_of(data, svm, opt) is None:
        return missing_volume(svm, opt)


COMMANDS = {
    "cifs create": cifs_create,
    "cifs show": cifs_show,
    "cifs users-and-groups local-user create": user_create,
    "cifs users-and-groups local-user set-password": user_set_password,
    "cifs users-and-groups local-user show": user_show,
    "cifs users-and-groups local-user delete": user_delete,
    "cifs share show": share_show,
    "cifs share access-control create": access_control,
    "cifs share access-control delete": access_control,
    "volume show": volume_show,
    "volume modify": volume_modify,
    "volume efficiency undo": efficiency_undo,
}


def session(path):
    """An interactive session on stdin, as an ssh login without a command gets."""
    for line in sys.stdin:
        line = line.strip()
        if line == "exit":
            return
        if line == "set -privilege advanced":
            if ask("Warning: These advanced commands are potentially dangerous; use them only when directed to do so.\n"
                   "Do you want to continue? {y|n}: ").strip() != "y":
                say("")
        elif line:
            run(path, line)


if __name__ == "__main__":
    mode, path = sys.argv[1], sys.argv[2]
    if mode == "serve":
        Api.state_path = path
        Api.auth = base64.b64encode(("%s:%s" % (sys.argv[5], sys.argv[6])).encode()).decode()
        ThreadingHTTPServer((sys.argv[3], int(sys.argv[4])), Api).serve_forever()
    elif os.environ.get("SSH_ORIGINAL_COMMAND"):
        run(path, os.environ["SSH_ORIGINAL_COMMAND"])
    else:
        session(path)
