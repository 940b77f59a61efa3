#!/usr/bin/env python3
# Stand-in for the language server (http://downloads.example/android/copyscreentext/,
# pointed at 127.0.0.1 by stubs/hosts): serves languages.txt and the languages' zips
# from stubs/languageserver/ under /android/copyscreentext/ on 127.0.0.1:80, read from
# disk on each request. It sends them in small pieces with pauses, as a phone's slow
# connection would get them, so a download shows progress and can be cancelled.
import os
import time
from functools import partial
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "languageserver")
PREFIX = "/android/copyscreentext/"


class LanguageServer(SimpleHTTPRequestHandler):
    def translate_path(self, path):
        if not path.startswith(PREFIX):
            return os.path.join(ROOT, "missing")
        return super().translate_path("/" + path[len(PREFIX):])

    def copyfile(self, source, outputfile):
        piece = source.read(256)
        while piece:
            outputfile.write(piece)
            outputfile.flush()
            time.sleep(0.1)
            piece = source.read(256)


ThreadingHTTPServer(("127.0.0.1", 80), partial(LanguageServer, directory=ROOT)).serve_forever()
