#!/usr/bin/env bash
# Starts the stand-ins that the tests need, in the background, and waits until each listens:
# the phone's adbd (127.0.0.1:6057), the OCR web service (127.0.0.1:443, which also makes the
# trust store /tmp/copyscreentext/truststore.p12) and the language server (127.0.0.1:80).
# A stand-in already listening is left as it is. Logs go to /tmp/copyscreentext/.
cd "$(dirname "$0")"
mkdir -p /tmp/copyscreentext
export SCREEN_IMAGE=/tmp/copyscreentext/screen.png
for server in adbd.py:6057 ocrwebservice.py:443 languageserver.py:80; do
	script=${server%%:*}
	port=${server##*:}
	if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
		nohup python3 "$script" > "/tmp/copyscreentext/${script%.py}.log" 2>&1 &
	fi
	for i in $(seq 1 60); do
		(exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && continue 2
		sleep 0.5
	done
	echo "stand-in $script did not start: see /tmp/copyscreentext/${script%.py}.log" >&2
	exit 1
done
