#!/usr/bin/env python3
# Stand-in for the phone's adbd switched to TCP (service.adb.tcp.port 6057): speaks adb's
# wire protocol on 127.0.0.1:6057 (CNXN, OPEN, OKAY, WRTE, CLSE) and serves "framebuffer:"
# the way adbd does: a version 1 header (bpp, size, width, height, channel offsets/lengths)
# and the pixels, RGBA 8888. The screen is the image file named by $SCREEN_IMAGE, read
# afresh for each request; when it is missing the stream is closed with no data.
import os
import socketserver
import struct
import subprocess

HOST, PORT = "127.0.0.1", 6057
SCREEN = os.environ.get("SCREEN_IMAGE", "/tmp/copyscreentext/screen.png")
CONVERT = "convert-im6.q16"
A_CNXN, A_OPEN, A_OKAY, A_CLSE, A_WRTE = 0x4e584e43, 0x4e45504f, 0x59414b4f, 0x45534c43, 0x45545257
A_VERSION, MAX_PAYLOAD = 0x01000000, 4096


def read_screen():
    """The screen as (width, height, RGBA bytes), or None when there is none."""
    if not os.path.isfile(SCREEN):
        return None
    size = subprocess.run([CONVERT, SCREEN, "-format", "%w %h", "info:"], capture_output=True)
    rgba = subprocess.run([CONVERT, SCREEN, "-depth", "8", "rgba:-"], capture_output=True)
    if size.returncode != 0 or rgba.returncode != 0:
        return None
    width, height = map(int, size.stdout.split())
    return width, height, rgba.stdout


def framebuffer():
    screen = read_screen()
    if screen is None:
        return None
    width, height, pixels = screen
    # version, bpp, size, width, height, red, blue, green, alpha (offset, length)
    header = struct.pack("<13I", 1, 32, len(pixels), width, height, 0, 8, 16, 8, 8, 8, 24, 8)
    return header + pixels


class AdbdHandler(socketserver.BaseRequestHandler):
    def recv_exact(self, n):
        data = b""
        while len(data) < n:
            chunk = self.request.recv(n - len(data))
            if not chunk:
                raise EOFError
            data += chunk
        return data

    def read_message(self):
        command, arg0, arg1, length, _check, magic = struct.unpack("<6I", self.recv_exact(24))
        if magic != command ^ 0xffffffff:
            raise EOFError
        return command, arg0, arg1, self.recv_exact(length)

    def send_message(self, command, arg0, arg1, data=b""):
        header = struct.pack("<6I", command, arg0, arg1, len(data), sum(data) & 0xffffffff,
                             command ^ 0xffffffff)
        self.request.sendall(header + data)

    def handle(self):
        max_payload = MAX_PAYLOAD
        next_id = 1
        try:
            while True:
                command, arg0, arg1, data = self.read_message()
                if command == A_CNXN:
                    max_payload = min(arg1, MAX_PAYLOAD) or MAX_PAYLOAD
                    self.send_message(A_CNXN, A_VERSION, MAX_PAYLOAD,
                                      b"device::ro.product.name=copyscreentext;\0")
                elif command == A_OPEN:
                    self.open_service(arg0, next_id, data.rstrip(b"\0"), max_payload)
                    next_id += 1
        except (EOFError, ConnectionError):
            pass

    def open_service(self, remote_id, local_id, service, max_payload):
        content = framebuffer() if service == b"framebuffer:" else None
        if content is None:
            self.send_message(A_CLSE, 0, remote_id)
            return
        self.send_message(A_OKAY, local_id, remote_id)
        for i in range(0, len(content), max_payload):
            self.send_message(A_WRTE, local_id, remote_id, content[i:i + max_payload])
            command, _arg0, _arg1, _data = self.read_message()
            while command != A_OKAY:
                if command == A_CLSE:
                    return
                command, _arg0, _arg1, _data = self.read_message()
        self.send_message(A_CLSE, local_id, remote_id)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    with Server((HOST, PORT), AdbdHandler) as server:
        server.serve_forever()
