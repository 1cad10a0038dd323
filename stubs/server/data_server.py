#!/usr/bin/env python3
"""Stand-in for the league data feed that the app's library fetches from `server_url` (season,
app update, live scores, game details, news, standings, stat leaders, draft); the real feed can't
be had here. Python 3 standard library only.

Every answer is computed per request from the bundled season (src/main/res/raw/league.json), the
small files in stubs/server/data/ and the clock (or --now). A game not final in the season file runs,
once started, on a play script (data/games/<id>.json, else one made up from the game id): 45 real
minutes a quarter, 15 for halftime, so it is live for at most 3.5 hours and then final.
Files are re-read when they change, so editing league.json changes the answers.

    python3 stubs/server/data_server.py [--port 8765] [--data DIR] [--now 2026-12-13T17:30:00-05:00]
"""
import argparse, json, os, random
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
SEASON_FILE = os.path.join(HERE, "..", "..", "src", "main", "res", "raw", "league.json")
FINALS = ("final", "final_ot")
DURATION = {"run": 38, "pass": 35, "inc": 6, "sack": 33, "int": 10, "fum": 20, "punt": 12, "fg": 5, "kneel": 40}
ORD = {1: "1st", 2: "2nd", 3: "3rd", 4: "4th"}
opts = None
_cache = {}


def load(path):
    """JSON of a file, re-read when it changes; None if it doesn't exist."""
    try:
        mtime = os.path.getmtime(path)
    except OSError:
        return None
    hit = _cache.get(path)
    if not hit or hit[0] != mtime:
        with open(path, encoding="utf-8") as f:
            hit = _cache[path] = (mtime, json.load(f))
    return hit[1]


def data(name):
    return load(os.path.join(opts.data, name))


def now():
    return opts.now or datetime.now(timezone.utc)


def eastern(t):
    """US Eastern time (the league's), DST from the second Sunday of March to the first of November."""
    y = t.astimezone(timezone.utc).year
    mar = datetime(y, 3, 8 + (6 - datetime(y, 3, 8).weekday()) % 7, 7, tzinfo=timezone.utc)
    nov = datetime(y, 11, 1 + (6 - datetime(y, 11, 1).weekday()) % 7, 6, tzinfo=timezone.utc)
    return t.astimezone(timezone(timedelta(hours=-4 if mar <= t < nov else -5)))


def iso(t):
    return eastern(t).isoformat(timespec="seconds")


def parse_time(s):
    t = datetime.fromisoformat(s.strip().replace("Z", "+00:00").replace(" ", "+"))
    return t if t.tzinfo else t.replace(tzinfo=timezone.utc)


# ---- players -------------------------------------------------------------------------------------

def players():
    p = data("players.json")
    out = {}
    for tid, rows in p["teams"].items():
        for slot, row in enumerate(rows, 1):
            pid = int(tid) * 100 + slot
            pos = p["slots"][slot - 1]
            out[pid] = {"id": pid, "name": row[0], "position": pos, "number": row[1], "teamId": int(tid),
                        "perGame": dict(zip(p["perGame"].get(pos, []), row[2:]))}
    return out


def player_json(pl):
    return {k: pl[k] for k in ("id", "name", "position", "number", "teamId")}


def short(pl):
    first, _, last = pl["name"].partition(" ")
    return first[0] + ". " + last


# ---- play engine: runs a script of plays and keeps down, distance, field position, clock, score --

def made_up_play(st, rnd):
    """The next play of a script made up from the game id, chosen from the situation."""
    t, d = st["off"], st["defense"]
    s = ((t * 37) % 11 - 5) / 5  # a team's strength, -1..1
    lead = st["score"][t] - st["score"][d]
    if st["q"] == 4 and st["clock"] < 110 and lead > 0:
        return ["kneel", t * 100 + 1]
    if st["down"] == 4 and not (st["dist"] <= 2 and st["pos"] >= 45):
        if st["pos"] >= 62:
            dist = 117 - st["pos"]
            return ["fg", t * 100 + 6, int(rnd.random() < (.97 if dist <= 35 else .88 if dist <= 45 else .72))]
        return ["punt", t * 100 + 7, round(rnd.gauss(45, 6))]
    if rnd.random() < .44:
        y = rnd.randint(15, 55) if rnd.random() < .04 else round(rnd.gauss(4.2 + s * .6, 4))
        return ["fum", t * 100 + 2, max(y, 0)] if rnd.random() < .012 else ["run", t * 100 + 2, max(y, -4)]
    x, qb = rnd.random(), t * 100 + 1
    if x < .06:
        return ["sack", qb, -rnd.randint(3, 10)]
    if x < .085:
        return ["int", qb, d * 100 + rnd.choice((8, 9)), rnd.randint(5, 25)]
    target = t * 100 + rnd.choices((3, 4, 5, 2), (35, 25, 22, 18))[0]
    if x < .705 + s * .03:
        y = rnd.randint(20, 65) if rnd.random() < .07 else max(-2, round(rnd.gauss(8.5 + s, 5.5)))
        return ["pass", qb, target, y]
    return ["inc", qb, target]


def simulate(g, script, pl):
    """Plays (each with its situation, text and score after it) and drives of a whole game."""
    home, away = g["homeId"], g["awayId"]
    other = lambda t: away if t == home else home
    name = lambda pid: short(pl[pid]) if pid in pl else "#%d" % pid
    code = {t: teams_by_id()[t]["shortName"] for t in (home, away)}
    rnd = random.Random(g["id"])
    first = script["firstPossession"] if script else (home if g["id"] % 2 else away)
    st = {"q": 1, "clock": 900, "off": first, "defense": other(first), "pos": 30, "down": 1, "dist": 10,
          "score": {home: 0, away: 0}}
    plays, drives, tokens = [], [], iter(script["plays"]) if script else None
    over = False

    def new_drive(team, pos):
        st.update(off=team, defense=other(team), pos=pos, down=1, dist=10)
        drives.append({"teamId": team, "quarter": st["q"], "start": st["clock"], "startPos": pos, "plays": [],
                       "result": None})

    def yard_line(team, pos):
        return "50" if pos == 50 else "%s %d" % (code[team], pos) if pos < 50 else "%s %d" % (code[other(team)], 100 - pos)

    new_drive(first, 30)
    while not over:
        tok = next(tokens, None) if tokens is not None else made_up_play(st, rnd)
        if tok is None:
            break
        kind, off, defense, pos = tok[0], st["off"], st["defense"], st["pos"]
        goal = pos + st["dist"] >= 100
        p = {"kind": kind, "q": st["q"], "clock": st["clock"], "off": off, "pos": pos, "down": st["down"],
             "dist": st["dist"], "downAndDistance": "%s & %s" % (ORD[st["down"]], "Goal" if goal else st["dist"]),
             "yardLine": yard_line(off, pos), "player": tok[1], "target": None, "yards": 0, "score": None,
             "firstDown": False, "turnover": False, "td": False}
        p["t"] = (st["q"] - 1) * 900 + (900 if st["q"] <= 4 else 600) - st["clock"]
        change, result = None, None  # change = (team, its pos) of the next drive
        if kind in ("run", "pass", "sack", "fum", "kneel"):
            y = -1 if kind == "kneel" else tok[3] if kind == "pass" else tok[2]
            y = min(y, 100 - pos)
            p["yards"], p["target"] = y, tok[2] if kind == "pass" else None
            who = name(tok[1])
            p["text"] = who + (" pass complete to " + name(tok[2]) if kind == "pass" else
                               {"run": " run", "sack": " sacked", "fum": " run", "kneel": " kneels"}[kind]) + (
                " for %d yard%s" % (y, "" if y == 1 else "s") if y > 0 else " for no gain" if y == 0 else
                " for a loss of %d yard%s" % (-y, "" if y == -1 else "s"))
            st["pos"] = pos + y
            if kind == "fum":
                p["text"] += ", FUMBLES, recovered by " + code[defense]
                p["turnover"], result, change = True, "Fumble", (defense, 100 - min(st["pos"], 99))
            elif st["pos"] >= 100:
                p["td"], p["score"], result = True, (off, 6 if st["q"] == 5 else 7), "Touchdown"
                p["text"] += ", TOUCHDOWN" + ("" if st["q"] == 5 else ". %s extra point is good" % name(off * 100 + 6))
                change = (defense, 30)
            elif st["pos"] <= 0:
                p["score"], result, change = (defense, 2), "Safety", (defense, 30)
                p["text"] += ", SAFETY"
            elif y >= st["dist"]:
                p["firstDown"] = True
                st.update(down=1, dist=min(10, 100 - st["pos"]))
            elif st["down"] == 4:
                result, change = "Downs", (defense, 100 - st["pos"])
            else:
                st.update(down=st["down"] + 1, dist=st["dist"] - y)
        elif kind == "inc":
            p["target"], p["text"] = tok[2], "%s pass incomplete intended for %s" % (name(tok[1]), name(tok[2]))
            if st["down"] == 4:
                result, change = "Downs", (defense, 100 - pos)
            else:
                st["down"] += 1
        elif kind == "int":
            p["text"], p["turnover"] = "%s pass intercepted by %s" % (name(tok[1]), name(tok[2])), True
            spot = pos + tok[3]
            result, change = "Interception", (defense, 20 if spot >= 100 else 100 - spot)
        elif kind == "punt":
            spot = pos + tok[2]
            p["text"] = "%s punts %d yards%s" % (name(tok[1]), tok[2], ", touchback" if spot >= 100 else "")
            result, change = "Punt", (defense, 20 if spot >= 100 else 100 - spot)
        elif kind == "fg":
            dist = 117 - pos
            p["text"] = "%s %d yard field goal is %s" % (name(tok[1]), dist, "GOOD" if tok[2] else "NO GOOD")
            if tok[2]:
                p["score"], result, change = (off, 3), "Field Goal", (defense, 30)
            else:
                result, change = "Missed FG", (defense, max(20, 100 - (pos - 7)))
        if p["score"]:
            st["score"][p["score"][0]] += p["score"][1]
        p["homeScore"], p["awayScore"] = st["score"][home], st["score"][away]
        drives[-1]["plays"].append(p)
        plays.append(p)
        st["clock"] -= DURATION[kind]
        p["te"] = p["t"] + DURATION[kind] + min(st["clock"], 0)
        if result:
            drives[-1]["result"] = result
        if st["q"] == 5 and p["score"]:
            over = True
        elif st["clock"] <= 0:
            q = st["q"]
            if q == 2:
                drives[-1]["result"] = drives[-1]["result"] or "End of Half"
                st.update(q=3, clock=900)
                change = (other(first), 30)
            elif q == 5 or (q == 4 and st["score"][home] != st["score"][away]):
                drives[-1]["result"] = drives[-1]["result"] or "End of Game"
                over = True
            else:
                st.update(q=q + 1, clock=600 if q == 4 else 900)
                if q == 4:
                    drives[-1]["result"] = drives[-1]["result"] or "End of Regulation"
                    change = (home, 30)
        if change and not over:
            new_drive(*change)
    if not drives[-1]["plays"]:
        drives.pop()
    return {"plays": plays, "drives": drives, "end_t": plays[-1]["te"] if plays else 0,
            "ot": any(p["q"] == 5 for p in plays)}


def game_seconds(minutes):
    """Game clock seconds played after this many real minutes since kick-off."""
    for m0, m1, t0, t1 in ((0, 45, 0, 900), (45, 90, 900, 1800), (90, 105, 1800, 1800), (105, 150, 1800, 2700),
                           (150, 195, 2700, 3600), (195, 210, 3600, 4200)):
        if minutes < m1:
            return t0 + (t1 - t0) * (minutes - m0) / (m1 - m0)
    return 4200


def real_minutes(t):
    return t / 20 if t <= 1800 else 15 + t / 20 if t <= 3600 else 195 + (t - 3600) / 40


# ---- the season as of now --------------------------------------------------------------------------

def season():
    return load(SEASON_FILE)


def teams_by_id():
    return {t["id"]: t for t in season()["teams"]}


_sims = {}


def sim_of(g):
    path = os.path.join(opts.data, "games", "%d.json" % g["id"])
    script = load(path)
    key = (g["id"], g["homeId"], g["awayId"], _cache.get(path, (0,))[0] if script else None)
    if key not in _sims:
        _sims[key] = simulate(g, script, players())
    return _sims[key]


def state(g, at):
    """(game fields as of `at`, simulation or None, game seconds played or None, end time or None)."""
    start = parse_time(g["start"])
    base = {k: v for k, v in g.items() if k not in ("live", "plays", "boxscore")}
    if g["status"] in ("postponed", "cancelled") or (g["status"] not in FINALS and at < start):
        return base, None, None, None
    scripted = os.path.exists(os.path.join(opts.data, "games", "%d.json" % g["id"]))
    sim = sim_of(g) if scripted or g["status"] not in FINALS else None
    if g["status"] in FINALS and (not sim or sim["plays"][-1]["homeScore"] != g["homeScore"]
                                  or sim["plays"][-1]["awayScore"] != g["awayScore"]):
        return base, None, None, start + timedelta(minutes=195)  # a final that its script doesn't reach
    end = start + timedelta(minutes=real_minutes(sim["end_t"]))
    t = sim["end_t"] if g["status"] in FINALS else game_seconds((at - start).total_seconds() / 60)
    last = [p for p in sim["plays"] if p["te"] <= t]
    base["homeScore"] = last[-1]["homeScore"] if last else 0
    base["awayScore"] = last[-1]["awayScore"] if last else 0
    if g["status"] in FINALS or at >= end:
        base["status"] = "final_ot" if sim["ot"] else "final"
        return base, sim, sim["end_t"], end
    base["status"] = "halftime" if 90 <= (at - start).total_seconds() / 60 < 105 else "in_progress"
    return base, sim, t, end


def live_of(g, base, sim, t):
    """FootballLive at game second t: the situation before the next snap."""
    nxt = next((p for p in sim["plays"] if p["te"] > t), None)
    done = [p for p in sim["plays"] if p["te"] <= t]
    last = done[-1] if done else None
    q = min(int(t // 900) + 1, 5)
    left = (900 if q <= 4 else 600) - (t - (q - 1) * 900)
    if base["status"] == "halftime":
        q, left = 2, 0
    if nxt is None:
        return None
    drive = next(d for d in sim["drives"] if nxt in d["plays"])
    first_of_drive = drive["plays"][0] is nxt
    half = 0 if q <= 2 else 1
    timeouts_left = lambda team: str(3 - min(3, int((t - half * 1800) / 1800 * (1 + (g["id"] + team) % 3) + .3)))
    line = "%s at %s" % (nxt["downAndDistance"], nxt["yardLine"])
    td = bool(last and last["td"])
    show = next(d for d in sim["drives"] if last in d["plays"]) if td else drive
    return {"quarter": q, "clock": "%d:%02d" % (int(left) // 60, int(left) % 60), "possessionId": nxt["off"],
            "down": nxt["down"], "distance": nxt["dist"], "yardLine": nxt["yardLine"],
            "ticker": last["text"] if last else "Kickoff", "statusLine1": "Halftime" if base["status"] == "halftime" else line,
            "timeOuts": {"home": timeouts_left(g["homeId"]), "away": timeouts_left(g["awayId"])},
            "fieldInfo": {"hideField": False, "possessionId": show["teamId"], "isTouchdown": td,
                          "yardsFromGoalStart": 100 - show["startPos"],
                          "yardsFromGoalEnd": 0 if td else 100 - (show["startPos"] if first_of_drive else nxt["pos"]),
                          "yardsToGo": nxt["dist"], "isAndGoal": nxt["pos"] + nxt["dist"] >= 100}}


def clock_text(s):
    return "%d:%02d" % (max(s, 0) // 60, max(s, 0) % 60)


def plays_of(sim, t):
    drives = []
    for d in sim["drives"]:
        ps = [p for p in d["plays"] if p["te"] <= t]
        if not ps:
            continue
        done = len(ps) == len(d["plays"])
        used = ps[-1]["te"] - ps[0]["t"]
        yards = (100 if ps[-1]["td"] else ps[-1]["pos"] + ps[-1]["yards"]) - d["startPos"]
        drives.append({"teamId": d["teamId"], "result": d["result"] if done else None,
                       "description": "%d plays, %d yards, %s" % (len(ps), yards, clock_text(used)),
                       "quarter": d["quarter"], "time": clock_text(d["start"]),
                       "plays": [{"quarter": p["q"], "time": clock_text(p["clock"]), "downAndDistance": p["downAndDistance"],
                                  "yardLine": p["yardLine"], "description": p["text"], "scoringPlay": bool(p["score"]),
                                  "teamId": p["off"], "homeScore": p["homeScore"], "awayScore": p["awayScore"]} for p in ps]})
    return {"drives": drives}


def comparison(label, h, a, higher_better=True, secondary=False, text=str):
    total = h + a
    return {"label": label, "values": {"home": text(h), "away": text(a)},
            "percents": {"home": round(h / total, 3) if total else .5, "away": round(a / total, 3) if total else .5},
            "homeAdvantage": (h > a) == higher_better if h != a else None, "isSecondaryRow": secondary}


def linescore(per_q, quarters, g):
    cols = []
    for q in range(1, quarters + 1):
        v = per_q.get(q)
        cols.append({"label": "OT" if q == 5 else str(q),
                     "values": {"home": str(v[0]) if v else None, "away": str(v[1]) if v else None}})
    cols.append({"label": "T", "values": {"home": str(g["homeScore"]), "away": str(g["awayScore"])}})
    return cols


def boxscore_of(g, sim, t, pl):
    ps = [p for p in sim["plays"] if p["te"] <= t]
    home, away = g["homeId"], g["awayId"]
    quarters = max([4] + [p["q"] for p in ps])
    reached = min(int(t // 900) + 1, quarters)
    per_q = {q: [0, 0] for q in range(1, reached + 1)}
    ts = {home: {}, away: {}}
    table = {}
    for p in ps:
        if p["score"]:
            per_q[p["q"]][0 if p["score"][0] == home else 1] += p["score"][1]
        s = ts[p["off"]]
        add = lambda k, v=1: s.__setitem__(k, s.get(k, 0) + v)
        add("top", min(DURATION[p["kind"]], p["te"] - p["t"]))
        if p["firstDown"] or p["td"]:
            add("fd")
        if p["down"] == 3 and p["kind"] not in ("punt", "fg"):
            add("3a")
            add("3c", int(p["firstDown"] or p["td"]))
        add("to", int(p["turnover"]))
        if p["kind"] == "sack":
            add("pass", p["yards"])
        elif p["kind"] in ("pass", "inc", "int"):
            add("pass", p["yards"])
            row = table.setdefault(("Passing", p["player"]), [0, 0, 0, 0, 0])
            row[0] += p["kind"] == "pass"
            row[1] += 1
            row[2] += p["yards"]
            row[3] += p["td"]
            row[4] += p["kind"] == "int"
            if p["kind"] == "pass":
                rec = table.setdefault(("Receiving", p["target"]), [0, 0, 0, 0])
                rec[0] += 1
                rec[1] += p["yards"]
                rec[2] += p["td"]
                rec[3] = max(rec[3], p["yards"])
        elif p["kind"] in ("run", "fum", "kneel"):
            add("rush", p["yards"])
            row = table.setdefault(("Rushing", p["player"]), [0, 0, 0, 0])
            row[0] += 1
            row[1] += p["yards"]
            row[2] += p["td"]
            row[3] = max(row[3], p["yards"])
    h, a = ts[home], ts[away]
    f = lambda s, k: s.get(k, 0)
    rows = [{"label": "Team Stats", "isHeaderRow": True},
            comparison("First Downs", f(h, "fd"), f(a, "fd")),
            comparison("Total Yards", f(h, "pass") + f(h, "rush"), f(a, "pass") + f(a, "rush")),
            comparison("Passing", f(h, "pass"), f(a, "pass"), secondary=True),
            comparison("Rushing", f(h, "rush"), f(a, "rush"), secondary=True),
            {"label": "3rd Down", "values": {"home": "%d-%d" % (f(h, "3c"), f(h, "3a")),
                                             "away": "%d-%d" % (f(a, "3c"), f(a, "3a"))}},
            comparison("Turnovers", f(h, "to"), f(a, "to"), higher_better=False),
            comparison("Possession", f(h, "top"), f(a, "top"), text=clock_text)]
    heads = {"Passing": ["C/ATT", "YDS", "TD", "INT"], "Rushing": ["CAR", "YDS", "AVG", "TD", "LNG"],
             "Receiving": ["REC", "YDS", "AVG", "TD", "LNG"]}

    def values(section, r):
        if section == "Passing":
            return ["%d/%d" % (r[0], r[1]), str(r[2]), str(r[3]), str(r[4])]
        return [str(r[0]), str(r[1]), "%.1f" % (r[1] / r[0]), str(r[2]), str(r[3])]

    def team_table(team):
        out = []
        for section in ("Passing", "Rushing", "Receiving"):
            mine = sorted(((pid, r) for (sec, pid), r in table.items() if sec == section and pid // 100 == team),
                          key=lambda x: (-(x[1][2] if section == "Passing" else x[1][1]), x[0]))
            if mine:
                out.append({"isHeader": True, "values": [section] + heads[section]})
                out += [{"values": values(section, r), "player": player_json(pl[pid])} for pid, r in mine if pid in pl]
        return out

    return {"linescore": linescore(per_q, quarters, g), "gameStats": rows,
            "hasPlayerStats": True, "homePlayerStats": team_table(home), "awayPlayerStats": team_table(away)}


def score_boxscore(g):
    """For a final without a play script: the score split into quarters, touchdowns and field goals."""
    rnd = random.Random(g["id"])
    ot = g["status"] == "final_ot"
    hs, as_ = g["homeScore"], g["awayScore"]
    extra = (abs(hs - as_), 0) if hs > as_ else (0, abs(hs - as_))
    split, counts = [], []
    for s, e in ((hs, extra[0] if ot else 0), (as_, extra[1] if ot else 0)):
        pts = s - e
        td = next(n for n in range(pts // 7, -1, -1) if (pts - 7 * n) % 3 == 0 or n == 0)
        units = [7] * td + [3] * ((pts - 7 * td) // 3) + ([(pts - 7 * td) % 3] if (pts - 7 * td) % 3 else [])
        q = [0, 0, 0, 0, e]
        for u in units:
            q[rnd.randrange(4)] += u
        split.append(q)
        counts.append((td + (e >= 6), (pts - 7 * td) // 3 + (e == 3)))
    per_q = {i + 1: (split[0][i], split[1][i]) for i in range(5 if ot else 4)}
    return {"linescore": linescore(per_q, 5 if ot else 4, g),
            "gameStats": [{"label": "Team Stats", "isHeaderRow": True},
                          comparison("Points", hs, as_), comparison("Touchdowns", counts[0][0], counts[1][0]),
                          comparison("Field Goals", counts[0][1], counts[1][1])],
            "hasPlayerStats": False, "homePlayerStats": None, "awayPlayerStats": None}


# ---- answers --------------------------------------------------------------------------------------

def games_now(at):
    return [(g,) + state(g, at) for g in season()["games"]]


def with_live(g, base, sim, t):
    if base["status"] in ("in_progress", "halftime"):
        base = dict(base, live=live_of(g, base, sim, t))
    return base


def records(at):
    rec = {t: [0, 0, 0, 0, 0] for t in teams_by_id()}  # W L T PF PA
    for g, base, *_ in games_now(at):
        if base["status"] in FINALS and g["seasonType"] == "regular":
            h, a, hs, as_ = g["homeId"], g["awayId"], base["homeScore"], base["awayScore"]
            rec[h][3] += hs; rec[h][4] += as_; rec[a][3] += as_; rec[a][4] += hs
            if hs == as_:
                rec[h][2] += 1; rec[a][2] += 1
            else:
                rec[h if hs > as_ else a][0] += 1; rec[a if hs > as_ else h][1] += 1
    return rec


def pct(r):
    n = r[0] + r[1] + r[2]
    v = (r[0] + r[2] / 2) / n if n else 0
    return "1.000" if v == 1 else ("%.3f" % v)[1:]


def standings(at):
    rec, teams, sea = records(at), teams_by_id(), season()
    order = lambda ids: sorted(ids, key=lambda t: (-float(pct(rec[t]) if rec[t][:3] != [0, 0, 0] else 0),
                                                   -(rec[t][3] - rec[t][4]), t))
    cols = ["W", "L", "T", "PCT", "PF", "PA"]
    row = lambda t, rank: {"conferenceId": teams[t]["conferenceId"], "teamId": t, "rank": rank,
                           "values": [str(rec[t][0]), str(rec[t][1]), str(rec[t][2]), pct(rec[t]), str(rec[t][3]), str(rec[t][4])]}

    def page(title, groups):
        rows = []
        for label, conf, ids in groups:
            rows.append({"isHeaderRow": True, "conferenceId": conf, "values": [label] + cols})
            rows += [row(t, i) for i, t in enumerate(order(ids), 1)]
        return {"title": title, "hasRanks": True, "rows": rows}

    return [page("Divisions", [(d["name"], d["conferenceId"], [t for t in teams if teams[t]["divisionId"] == d["id"]])
                               for d in sea["divisions"]]),
            page("Conferences", [(c["name"], c["id"], [t for t in teams if teams[t]["conferenceId"] == c["id"]])
                                 for c in sea["conferences"]]),
            page("League", [(sea["league"]["name"], None, list(teams))])]


def stat_category(name, headers, rows, sort_col, lower_better=()):
    rows.sort(key=lambda r: (float(r["values"][sort_col]) * (1 if headers[sort_col][0] in lower_better else -1),
                             r.get("teamId") or 0))
    for r in rows:
        r["category"] = name
        r["ranks"] = [1 + sum(1 for o in rows if (float(o["values"][i]) < float(r["values"][i])
                                                  if h[0] in lower_better else float(o["values"][i]) > float(r["values"][i])))
                      for i, h in enumerate(headers)]
    return {"category": name, "headers": [{"shortLabel": s, "longLabel": l} for s, l in headers], "rows": rows}


def stats(at):
    rec, pl = records(at), players()
    gp = {t: sum(r[:3]) for t, r in rec.items()}
    cats = {"QB": [], "RB": [], "REC": []}
    team_yds = {t: [0, 0] for t in gp}
    for p in pl.values():
        pg, n = p["perGame"], gp.get(p["teamId"], 0)
        if not pg or not n:
            continue
        tot = {k: round(v * n) for k, v in pg.items()}
        if p["position"] == "QB":
            team_yds[p["teamId"]][0] += tot["YDS"]
            v = [n, tot["CMP"], tot["ATT"], "%.1f" % (100 * tot["CMP"] / tot["ATT"]), tot["YDS"], tot["TD"], tot["INT"]]
        elif p["position"] == "RB":
            team_yds[p["teamId"]][1] += tot["YDS"]
            v = [n, tot["ATT"], tot["YDS"], "%.1f" % (tot["YDS"] / tot["ATT"]), tot["TD"]]
        else:
            v = [n, tot["REC"], tot["YDS"], "%.1f" % (tot["YDS"] / tot["REC"]), tot["TD"]]
        cats["REC" if p["position"] in ("WR", "TE") else p["position"]].append(
            {"values": [str(x) for x in v], "player": player_json(p), "teamId": p["teamId"]})
    player_cats = [stat_category("Passing", [("GP", "Games Played"), ("CMP", "Completions"), ("ATT", "Attempts"),
                                             ("PCT", "Completion Percentage"), ("YDS", "Passing Yards"),
                                             ("TD", "Passing Touchdowns"), ("INT", "Interceptions")], cats["QB"], 4, ("INT",)),
                   stat_category("Rushing", [("GP", "Games Played"), ("ATT", "Rushing Attempts"), ("YDS", "Rushing Yards"),
                                             ("AVG", "Yards per Carry"), ("TD", "Rushing Touchdowns")], cats["RB"], 2),
                   stat_category("Receiving", [("GP", "Games Played"), ("REC", "Receptions"), ("YDS", "Receiving Yards"),
                                               ("AVG", "Yards per Catch"), ("TD", "Receiving Touchdowns")], cats["REC"], 2)]
    per = lambda a, n: "%.1f" % (a / n if n else 0)
    off = [{"teamId": t, "values": [str(gp[t]), str(rec[t][3]), per(rec[t][3], gp[t]), str(team_yds[t][0]),
                                    str(team_yds[t][1]), per(sum(team_yds[t]), gp[t])]} for t in gp]
    dfn = [{"teamId": t, "values": [str(gp[t]), str(rec[t][4]), per(rec[t][4], gp[t]), str(rec[t][3] - rec[t][4])]}
           for t in gp]
    teams = [stat_category("Offense", [("GP", "Games Played"), ("PTS", "Points"), ("PPG", "Points per Game"),
                                       ("PYDS", "Passing Yards"), ("RYDS", "Rushing Yards"), ("YPG", "Yards per Game")], off, 2),
             stat_category("Defense", [("GP", "Games Played"), ("PA", "Points Allowed"), ("PAPG", "Points Allowed per Game"),
                                       ("DIFF", "Point Differential")], dfn, 2, ("PA", "PAPG"))]
    return {"players": player_cats, "teams": teams}


def draft(at):
    rec, teams, d = records(at), teams_by_id(), data("draft.json")
    order = sorted(teams, key=lambda t: (float(pct(rec[t])), rec[t][3] - rec[t][4], t))
    owner = {(r, orig): new for r, orig, new in d["trades"]}
    picks = []
    for round_no in (1, 2):
        for i, orig in enumerate(order, 1):
            n = (round_no - 1) * len(order) + i
            pro = d["prospects"][n - 1] if n <= len(d["prospects"]) else None
            team = owner.get((round_no, orig), orig)
            t = teams[team]
            pick = {"id": n, "round": round_no, "roundPick": i, "overallPick": n, "teamId": team,
                    "fromTeamId": orig if team != orig else None, "drafted": n <= d["made"]}
            if pro:
                pick.update(zip(("name", "position", "school", "height", "weight", "homeTown"), pro))
                r = rec[team]
                pick["info"] = {"pictureUrl": None,
                                "summary": d["summaries"].get(str(n - 1), "%s, %s lb %s from %s." % (pro[3], pro[4], pro[1], pro[2])),
                                "analysis": "%s the %s at No. %d%s; %s is %s-%s%s this season." % (
                                    "Taken by" if pick["drafted"] else "Projected to", t["name"], n,
                                    " (from %s)" % teams[orig]["location"] if team != orig else "", t["location"],
                                    r[0], r[1], "-%d" % r[2] if r[2] else "")}
            picks.append(pick)
    return picks


def news(at, team_ids):
    teams = teams_by_id()
    items = data("news.json")["items"]
    item = lambda i: {"id": i["id"], "title": i["title"], "date": iso(at - timedelta(hours=i["hoursAgo"])),
                      "img": None, "link": i["link"], "teamId": i["teamId"]}
    league = [item(i) for i in items if i["teamId"] is None]
    team = [item(i) for i in items if i["teamId"] in team_ids]
    done = [(end, g, base) for g, base, _, _, end in games_now(at) if base["status"] in FINALS and end and end <= at]
    for t in team_ids:
        mine = sorted((x for x in done if t in (x[1]["homeId"], x[1]["awayId"])), key=lambda x: x[0])
        if t in teams and mine:
            end, g, base = mine[-1]
            home = g["homeId"] == t
            us, them = (base["homeScore"], base["awayScore"]) if home else (base["awayScore"], base["homeScore"])
            opp = teams[g["awayId"] if home else g["homeId"]]
            verb = "beat" if us > them else "fall to" if us < them else "tie"
            team.append({"id": "recap-%d-%d" % (g["id"], t), "date": iso(end), "img": None, "teamId": t,
                         "title": "%s %s %s %d-%d%s" % (teams[t]["name"], verb, opp["name"], max(us, them), min(us, them),
                                                        " in overtime" if base["status"] == "final_ot" else ""),
                         "link": "https://example.com/news/recap-%d" % g["id"]})
    key = lambda i: parse_time(i["date"])
    return {"league": sorted(league, key=key, reverse=True), "team": sorted(team, key=key, reverse=True)}


def route(path, q):
    at = now()
    parts = path.strip("/").split("/")
    v = str(season()["league"]["id"])
    arg = lambda k: (q.get(k) or [""])[0]
    if parts == ["season", v] and arg("season") in ("", season()["league"]["season"]):
        sea = dict(season())
        sea["games"] = [base for _, base, *_ in games_now(at)]
        return dict(sea, serverTime=at.astimezone(timezone.utc).strftime("%Y-%m-%d %H:%M:%S"))
    if parts == ["app", v]:
        cfg = {k: val for k, val in data("app.json").items() if k != "about"}
        return dict(cfg, serverTime=at.astimezone(timezone.utc).strftime("%Y-%m-%d %H:%M:%S"))
    if parts == ["games", v, "live"]:
        since = parse_time(arg("since")) if arg("since") else None
        out = []
        for g, base, sim, t, end in games_now(at):
            start = parse_time(g["start"])
            changed = since and (since <= start <= at or (end and since <= end <= at))
            if base["status"] in ("in_progress", "halftime") or changed:
                out.append(with_live(g, base, sim, t))
        return out
    if len(parts) == 2 and parts[0] == "game" and parts[1].isdigit():
        g = next((g for g in season()["games"] if g["id"] == int(parts[1])), None)
        if g:
            base, sim, t, _ = state(g, at)
            base = with_live(g, base, sim, t)
            if sim:
                return dict(base, plays=plays_of(sim, t), boxscore=boxscore_of(base, sim, t, players()))
            return dict(base, plays=None, boxscore=score_boxscore(base) if base["status"] in FINALS else None)
    if parts == ["news", v]:
        return news(at, [int(x) for x in arg("teams").split(",") if x.strip().isdigit()])
    if parts == ["standings", v]:
        return standings(at)
    if parts == ["stats", v]:
        return stats(at)
    if parts == ["draft", v]:
        return draft(at)
    if len(parts) == 3 and parts[:2] == ["draft", v] and parts[2].isdigit():
        return next((p for p in draft(at) if p["id"] == int(parts[2])), None)
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        try:
            body, code = route(url.path, parse_qs(url.query)), 200
            if body is None:
                body, code = {"error": "not found: " + url.path}, 404
        except ValueError as e:
            body, code = {"error": "bad request: %s" % e}, 400
        except Exception as e:
            body, code = {"error": "server error: %r" % e}, 500
        raw = json.dumps(body, separators=(",", ":")).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def log_message(self, *args):
        pass


def main():
    global opts
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=os.path.join(HERE, "data"))
    ap.add_argument("--now", type=parse_time, help="pin the clock, e.g. 2026-12-13T17:30:00-05:00")
    opts = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    print("data server listening on http://localhost:%d/ (now %s)" % (server.server_port, iso(now())), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
