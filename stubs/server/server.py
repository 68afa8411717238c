#!/usr/bin/env python3
"""Stand-in for the internet radio stations (Shoutcast v1) and the YouTube channel feed.

The real stations and YouTube can't be reached from this machine, so this one small server (Python 3
standard library only) serves what the app asks of them, for local runs and tests, on 127.0.0.1:

main port 8765
  /files/<name>.wav               a short tone made with the wave module, tagged with a LIST/INFO chunk
                                  (INAM title, IART artist, IPRD album, ICRD year)  from data/files.json
  /playlists/<name>.m3u | .pls    remote playlists listing served streams and files from data/playlists.json
  /feeds/videos.xml?channel_id=ID YouTube-style Atom feed built from data/channels/<ID>.json
  /thumbs/<videoId>.png           a solid-colour PNG, the colour derived from the video id
one port per station (alpha 8766, beta 8767; data/stations.json)
  /stream                         endless WAV audio paced at the station's bitrate
  /7.html                         Shoutcast v1 status page computed from the open stream connections
                                  and the station's settings

Start: python3 stubs/server/server.py
"""
import hashlib
import io
import json
import math
import os
import struct
import threading
import time
import wave
import xml.etree.ElementTree as ET
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ATOM, YT, MEDIA = ("http://www.w3.org/2005/Atom", "http://www.youtube.com/xml/schemas/2015",
                   "http://search.yahoo.com/mrss/")
for _prefix, _uri in (("", ATOM), ("yt", YT), ("media", MEDIA)):
    ET.register_namespace(_prefix, _uri)
THUMB_SIZE = (120, 90)
SONG_SECONDS = 30  # how long each song title of a station stays current
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def load_json(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def tone_frequency(key):
    """A pleasant pitch between 220 and 880 Hz, fixed for a given name."""
    return 220 + int(hashlib.md5(key.encode()).hexdigest()[:4], 16) % 661


def riff_chunk(cid, payload):
    return cid + struct.pack("<I", len(payload)) + payload + (b"\0" if len(payload) % 2 else b"")


def make_wav(item):
    """Tone WAV (16-bit mono, 8 kHz) with a LIST/INFO chunk placed before the data chunk."""
    rate, seconds = 8000, float(item.get("seconds", 2))
    freq = item.get("frequency") or tone_frequency(item["name"])
    frames = b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * freq * i / rate)))
                      for i in range(int(rate * seconds)))
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(frames)
    raw = buf.getvalue()
    info = b"INFO" + b"".join(riff_chunk(cid, str(item[key]).encode("utf-8") + b"\0")
                              for cid, key in ((b"INAM", "title"), (b"IART", "artist"),
                                               (b"IPRD", "album"), (b"ICRD", "year")) if item.get(key))
    at = raw.index(b"data", 12)
    body = raw[12:at] + riff_chunk(b"LIST", info) + raw[at:]
    return b"RIFF" + struct.pack("<I", 4 + len(body)) + b"WAVE" + body


def make_png(key, width, height):
    r, g, b = hashlib.md5(key.encode()).digest()[:3]
    rows = b"".join(b"\0" + bytes((r, g, b)) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


class Station:
    """One Shoutcast v1 station: settings from data, listener counts from open connections."""

    def __init__(self, data, port):
        self.port, self.name = port, data["name"]
        self.bitrate, self.max_listeners = int(data["bitrate"]), int(data["max_listeners"])
        self.songs = data["songs"]
        self.started = time.time()
        self.lock = threading.Lock()
        self.current = self.peak = 0
        self.addresses = set()

    def song_index(self):
        return int((time.time() - self.started) // SONG_SECONDS) % len(self.songs)

    def connect(self, address):
        with self.lock:
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.addresses.add(address)

    def disconnect(self):
        with self.lock:
            self.current -= 1

    def status_line(self):
        with self.lock:
            counts = (self.current, 1, self.peak, self.max_listeners, len(self.addresses), self.bitrate)
        return ",".join(str(n) for n in counts) + "," + self.songs[self.song_index()]


class Handler(BaseHTTPRequestHandler):
    server_version = "StandIn/1.0"
    app = None  # set per server: the App
    station = None  # set on station ports

    def do_GET(self):
        url = urlsplit(self.path)
        route = self.station_route if self.station else self.main_route
        try:
            route(url.path, parse_qs(url.query))
        except (BrokenPipeError, ConnectionResetError):
            pass

    def reply(self, status, ctype, body):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def not_found(self, what="not found"):
        self.reply(404, "text/plain; charset=utf-8", (what + "\n").encode())

    def main_route(self, path, query):
        app, parts = self.app, path.strip("/").split("/")
        name, ext = os.path.splitext(parts[-1]) if len(parts) == 2 else ("", "")
        if path == "/":
            self.reply(200, "text/plain; charset=utf-8", app.index().encode())
        elif parts[0] == "files" and ext == ".wav" and name in app.files:
            self.reply(200, "audio/wav", make_wav(app.files[name]))
        elif parts[0] == "playlists" and ext in (".m3u", ".pls") and name in app.playlists:
            entries = app.playlist_entries(name)
            if ext == ".m3u":
                text = "#EXTM3U\n" + "".join("#EXTINF:%d,%s\n%s\n" % (n, t, u) for u, t, n in entries)
                self.reply(200, "audio/x-mpegurl", text.encode())
            else:
                lines = ["[playlist]"]
                for i, (u, t, n) in enumerate(entries, 1):
                    lines += ["File%d=%s" % (i, u), "Title%d=%s" % (i, t), "Length%d=%d" % (i, n)]
                lines += ["NumberOfEntries=%d" % len(entries), "Version=2"]
                self.reply(200, "audio/x-scpls", ("\n".join(lines) + "\n").encode())
        elif path == "/feeds/videos.xml":
            channel = query.get("channel_id", [""])[0]
            feed = app.feed(channel)
            if feed is None:
                return self.not_found("unknown channel " + channel)
            self.reply(200, "application/atom+xml; charset=UTF-8", feed)
        elif parts[0] == "thumbs" and ext == ".png" and name in app.video_ids():
            self.reply(200, "image/png", make_png(name, *THUMB_SIZE))
        else:
            self.not_found()

    def station_route(self, path, query):
        st = self.station
        if path == "/7.html":
            body = "<html><body>%s</body></html>" % st.status_line()
            self.reply(200, "text/html", body.encode())
        elif path == "/stream":
            self.stream(st)
        else:
            self.not_found()

    def stream(self, st):
        """Endless 8-bit mono WAV at the station's bitrate; the pitch follows the current song."""
        rate = st.bitrate * 1000 // 8
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.end_headers()
        st.connect(self.client_address[0])
        try:
            self.wfile.write(b"RIFF\xff\xff\xff\xffWAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
                             + b"data\xff\xff\xff\xff")
            sent, phase, begun = 0, 0.0, time.time()
            while True:  # runs only while this client stays connected
                due = int((time.time() - begun + 2) * rate)  # keep two seconds ahead
                if due > sent:
                    step = 2 * math.pi * tone_frequency(st.songs[st.song_index()]) / rate
                    chunk = bytearray(due - sent)
                    for i in range(len(chunk)):
                        chunk[i] = 128 + int(50 * math.sin(phase))
                        phase += step
                    phase %= 2 * math.pi
                    self.wfile.write(bytes(chunk))
                    self.wfile.flush()
                    sent = due
                time.sleep(0.25)
        finally:
            st.disconnect()

    def log_message(self, fmt, *args):
        pass  # quiet beside the start command's output


class App:
    def __init__(self):
        self.host, self.port = "127.0.0.1", 8765
        self.files = {f["name"]: f for f in load_json(os.path.join(DATA, "files.json"))}
        self.playlists = load_json(os.path.join(DATA, "playlists.json"))
        self.stations = {s["id"]: Station(s, s["port"])
                         for s in load_json(os.path.join(DATA, "stations.json"))}

    def channels(self):
        folder = os.path.join(DATA, "channels")
        return {f[:-5]: load_json(os.path.join(folder, f)) for f in sorted(os.listdir(folder))
                if f.endswith(".json")}

    def video_ids(self):
        return {e["video_id"] for c in self.channels().values() for e in c["entries"]}

    def base(self, port):
        return "http://%s:%d" % (self.host, port)

    def playlist_entries(self, name):
        """(url, title, length seconds or -1) for each entry: a station or a file."""
        out = []
        for e in self.playlists[name]["entries"]:
            if "station" in e:
                st = self.stations[e["station"]]
                out.append((self.base(st.port) + "/stream", st.name, -1))
            else:
                f = self.files[e["file"]]
                out.append((self.base(self.port) + "/files/%s.wav" % f["name"], f["artist"] + " - " + f["title"],
                            int(math.ceil(float(f.get("seconds", 2))))))
        return out

    def feed(self, channel_id):
        channel = self.channels().get(channel_id)
        if channel is None:
            return None
        a, y, m = ("{%s}" % ns for ns in (ATOM, YT, MEDIA))

        def sub(parent, tag, text=None, **attrs):
            el = ET.SubElement(parent, tag, {k: str(v) for k, v in attrs.items()})
            el.text = text
            return el
        root = ET.Element(a + "feed")
        sub(root, a + "title", channel["title"])
        for e in sorted(channel["entries"], key=lambda e: e["published"], reverse=True):
            vid = e["video_id"]
            entry = sub(root, a + "entry")
            sub(entry, y + "videoId", vid)
            sub(entry, a + "title", e["title"])
            sub(entry, a + "published", e["published"])
            group = sub(entry, m + "group")
            sub(group, m + "thumbnail", url=self.base(self.port) + "/thumbs/%s.png" % vid,
                width=THUMB_SIZE[0], height=THUMB_SIZE[1])
            sub(group, m + "description", e["description"])
        ET.indent(root)
        return b'<?xml version="1.0" encoding="UTF-8"?>\n' + ET.tostring(root, encoding="utf-8")

    def index(self):
        main = self.base(self.port)
        urls = [main + "/files/%s.wav" % n for n in self.files]
        urls += [main + "/playlists/%s.%s" % (n, x) for n in self.playlists for x in ("m3u", "pls")]
        urls += [main + "/feeds/videos.xml?channel_id=" + c for c in self.channels()]
        urls += [main + "/thumbs/%s.png" % v for v in sorted(self.video_ids())]
        for st in self.stations.values():
            urls += [self.base(st.port) + p for p in ("/stream", "/7.html")]
        return "\n".join(urls) + "\n"

    def serve(self):
        for port, station in [(self.port, None)] + [(s.port, s) for s in self.stations.values()]:
            handler = type("Handler%d" % port, (Handler,), {"app": self, "station": station})
            server = ThreadingHTTPServer((self.host, port), handler)
            server.daemon_threads = True
            threading.Thread(target=server.serve_forever, daemon=True).start()
            print("serving %s on %s" % (station.name if station else "files, playlists, feeds", self.base(port)),
                  flush=True)
        try:
            threading.Event().wait()
        except KeyboardInterrupt:
            pass


def main():
    App().serve()


if __name__ == "__main__":
    main()
