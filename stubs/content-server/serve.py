#!/usr/bin/env python3
"""Stand-in for the app's content server (R.string.app_server = http://127.0.0.1:8321/cultures.json).

Zips cover1/ into cover1.zip (files at the zip's root; ignored by git) and serves this folder on
127.0.0.1:8321, the address that the feed's URLs name.

Usage: python3 serve.py
"""
import functools
import http.server
import os
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = 8321


def make_zip():
    folder = os.path.join(HERE, "cover1")
    with zipfile.ZipFile(os.path.join(HERE, "cover1.zip"), "w", zipfile.ZIP_DEFLATED) as archive:
        for name in sorted(os.listdir(folder)):
            archive.write(os.path.join(folder, name), name)


if __name__ == "__main__":
    make_zip()
    server = http.server.ThreadingHTTPServer(("127.0.0.1", PORT), functools.partial(http.server.SimpleHTTPRequestHandler, directory=HERE))
    print("Serving %s on http://127.0.0.1:%d/" % (HERE, PORT), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
