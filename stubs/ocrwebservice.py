#!/usr/bin/env python3
# Stand-in for the OCR web service (www.ocrwebservice.com, SOAP over HTTPS), which is a paid
# service that can't be had here. Answers the SOAP POST OCRWebServiceRecognize at
# /services/OCRWebService.asmx on 127.0.0.1:443: decodes the Base64 image in fileData, reads
# it with Debian's tesseract in the language(s) named in ocrLanguages and answers with the
# text in ocrText/ArrayOfString/string. A request it can't read (not its XML, no image, an
# image tesseract can't open, a language it hasn't) gets a SOAP fault with HTTP 500.
# At start it makes its certificate for www.ocrwebservice.com and a PKCS12 trust store
# (password changeit) holding it, so a JVM started with -Djavax.net.ssl.trustStore trusts it;
# the port is listening only once the trust store is in place.
import base64
import binascii
import os
import ssl
import subprocess
import tempfile
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

HOST, PORT = "127.0.0.1", 443
HOSTNAME = "www.ocrwebservice.com"
PATH = "/services/OCRWebService.asmx"
DIR = "/tmp/copyscreentext"
TRUSTSTORE = os.path.join(DIR, "truststore.p12")
LANGUAGES = {"ENGLISH": "eng", "GERMAN": "deu", "FRENCH": "fra"}
NS = "http://stockservice.contoso.com/wse/samples/2005/10"
ENVELOPE = ('<?xml version="1.0" encoding="utf-8"?>'
            '<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"'
            ' xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"'
            ' xmlns:xsd="http://www.w3.org/2001/XMLSchema"><soap:Body>%s</soap:Body></soap:Envelope>')


class Unreadable(Exception):
    pass


def field(root, name):
    """The text of the first element with this local name, namespace or not."""
    for element in root.iter():
        if element.tag == name or element.tag.endswith("}" + name):
            return (element.text or "").strip()
    raise Unreadable("no %s in the request" % name)


def recognize(body):
    try:
        root = ET.fromstring(body)
    except ET.ParseError as e:
        raise Unreadable("request is not XML: %s" % e)
    try:
        image = base64.b64decode(field(root, "fileData"), validate=True)
    except binascii.Error as e:
        raise Unreadable("fileData is not Base64: %s" % e)
    names = [n.strip() for n in field(root, "ocrLanguages").upper().split(",")]
    if not image or any(n not in LANGUAGES for n in names):
        raise Unreadable("no image or unknown language: %s" % ",".join(names))
    with tempfile.NamedTemporaryFile(suffix=".img") as f:
        f.write(image)
        f.flush()
        result = subprocess.run(["tesseract", f.name, "stdout", "-l", "+".join(LANGUAGES[n] for n in names)],
                                capture_output=True)
    if result.returncode != 0:
        raise Unreadable("tesseract can't read the image: %s" % result.stderr.decode(errors="replace").strip())
    # Drop tesseract's page separator (a form feed, not allowed in XML) and the trailing blank lines
    return result.stdout.decode("utf-8").replace("\f", "").rstrip()


class OCRWebServiceHandler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, xml):
        data = xml.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/xml; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path != PATH:
            self.answer(404, ENVELOPE % "")
            return
        try:
            text = recognize(body)
        except Unreadable as e:
            self.answer(500, ENVELOPE % ("<soap:Fault><faultcode>soap:Client</faultcode>"
                                         "<faultstring>%s</faultstring></soap:Fault>" % escape(str(e))))
            return
        self.answer(200, ENVELOPE % (
            '<OCRWebServiceRecognizeResponse xmlns="%s"><OCRWSResponse>'
            "<ocrText><ArrayOfString><string>%s</string></ArrayOfString></ocrText>"
            "<errorMessage /></OCRWSResponse></OCRWebServiceRecognizeResponse>" % (NS, escape(text))))


def make_certificate():
    """Makes the key, the certificate and, in place last, the trust store that holds it."""
    os.makedirs(DIR, exist_ok=True)
    key, cert = os.path.join(DIR, "ocrwebservice.key"), os.path.join(DIR, "ocrwebservice.crt")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                    "-keyout", key, "-out", cert, "-subj", "/CN=" + HOSTNAME,
                    "-addext", "subjectAltName=DNS:" + HOSTNAME], check=True, capture_output=True)
    store = TRUSTSTORE + ".new"
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", HOSTNAME, "-file", cert,
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
    os.replace(store, TRUSTSTORE)
    return key, cert


if __name__ == "__main__":
    server = ThreadingHTTPServer((HOST, PORT), OCRWebServiceHandler, bind_and_activate=False)
    server.server_bind()
    key, cert = make_certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.server_activate()
    server.serve_forever()
